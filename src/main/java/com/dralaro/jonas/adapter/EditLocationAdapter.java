package com.dralaro.jonas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralaro.jonas.R;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.ArrayList;

/**
 * A row per saved place with its city name and a delete button, which drops the place and its
 * stored weather.
 */
public class EditLocationAdapter extends LocationAdapter {

    public EditLocationAdapter(Context context, ArrayList<String> locations) {
        super(context, locations);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.row_edit_location, parent, false);
        }
        ((TextView) row.findViewById(R.id.tv_edit_location_name)).setText(getName(getItem(position)));
        row.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String location = mLocations.remove(position);
                PreferenceManager.getInstance(mContext).setLocations(mLocations);
                PreferenceManager.getInstance(mContext).removeWeather(location.split(":")[0]);
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
