package com.dralaro.jonas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per saved place ("woeid:City ,Region ,Country"), showing its city name.
 */
public class LocationAdapter extends BaseAdapter {
    protected final Context mContext;
    protected ArrayList<String> mLocations;

    /**
     * Keeps a copy of the list, so the rows change only when the adapter is told.
     */
    public LocationAdapter(Context context, ArrayList<String> locations) {
        mContext = context;
        mLocations = locations == null ? new ArrayList<String>() : new ArrayList<String>(locations);
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLocations.size();
    }

    @Override
    public String getItem(int position) {
        return mLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        row.setText(getName(getItem(position)));
        return row;
    }

    /**
     * The city: after the colon, up to the first comma, e.g. "Seoul" for "1132599:Seoul ,Seoul ,South Korea".
     */
    protected String getName(String location) {
        return location.split(":")[1].split(",")[0].trim();
    }
}
