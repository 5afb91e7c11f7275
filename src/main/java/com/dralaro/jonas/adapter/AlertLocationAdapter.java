package com.dralaro.jonas.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * The places that rain alerts cover, a row each with its city name.
 */
public class AlertLocationAdapter extends LocationAdapter {

    public AlertLocationAdapter(Context context, ArrayList<String> locations) {
        super(context, locations);
    }
}
