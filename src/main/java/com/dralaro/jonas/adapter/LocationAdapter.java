package com.dralaro.jonas.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per saved place ("woeid:City ,Region ,Country"), showing its city name.
 */
public class LocationAdapter extends ArrayAdapter<String> {
    private final int mNameId;

    public LocationAdapter(Context context, ArrayList<String> locations) {
        this(context, android.R.layout.simple_list_item_1, android.R.id.text1, locations);
    }

    /**
     * Rows of the given layout, the name in its nameId view. The adapter keeps a copy of the list,
     * so its rows change only when it is told.
     */
    protected LocationAdapter(Context context, int row, int nameId, ArrayList<String> locations) {
        super(context, row, nameId, locations == null ? new ArrayList<String>() : new ArrayList<String>(locations));
        mNameId = nameId;
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(mNameId)).setText(getName(getItem(position)));
        return row;
    }

    /**
     * The city: after the colon, up to the first comma, e.g. "Seoul" for "1132599:Seoul ,Seoul ,South Korea".
     */
    protected String getName(String location) {
        return location.split(":")[1].split(",")[0].trim();
    }
}
