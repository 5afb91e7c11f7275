/*
 * Rows of saved places, each with a delete button. A delete removes the place from the stored
 * list, from its stored weather and from this adapter's own copy of the list.
 */
package com.dralaro.jonas.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dralaro.jonas.R;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.ArrayList;

/**
 * A row per saved place with its city name and a delete button, which drops the place and its
 * stored weather.
 */
public class EditLocationAdapter extends LocationAdapter {

    public EditLocationAdapter(Context context, ArrayList<String> locations) {
        super(context, R.layout.row_edit_location, R.id.tv_edit_location_name, locations);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // Each getView call sets a new listener, so a recycled row never keeps the listener of the
        // place it showed before.
        row.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The place is looked up on click, not when the row is drawn.
                String location = getItem(position);
                PreferenceManager preferences = PreferenceManager.getInstance(getContext());
                ArrayList<String> locations = preferences.getLocations();
                locations.remove(location);
                // The adapter holds a copy of the list, so the preferences and the adapter each
                // need their own remove.
                preferences.setLocations(locations);
                // Weather is keyed by the part before the colon, e.g. "1132599" for "1132599:Seoul
                // ,Seoul ,South Korea".
                preferences.removeWeather(location.split(":")[0]);
                remove(location);
            }
        });
        return row;
    }
}
