package com.dralaro.jonas.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The places a search found, each row showing the whole place name; getItem gives the string that
 * SearchLocation saves ("woeid:City ,Region ,Country").
 */
public class SearchLocationAdapter extends LocationAdapter {

    public SearchLocationAdapter(Context context, ArrayList<String> locations) {
        super(context, locations);
    }

    /**
     * May be called from any thread; the rows change on the UI thread.
     */
    public void changeItem(final ArrayList<String> locations) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                clear();
                addAll(locations);
            }
        });
    }

    @Override
    protected String getName(String location) {
        return location.substring(location.indexOf(':') + 1);
    }
}
