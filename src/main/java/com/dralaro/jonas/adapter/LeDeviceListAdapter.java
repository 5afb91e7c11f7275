package com.dralaro.jonas.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralaro.jonas.R;

import java.util.ArrayList;

/**
 * The umbrellas the LE scan found, each listed once, as "JONAS - n" with n counting from 1.
 */
public class LeDeviceListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

    public LeDeviceListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Adds the device unless one with its address is listed.
     */
    public void refreshAdapter(BluetoothDevice device) {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getDevice(int position) {
        return mDevices.get(position);
    }

    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(mContext).inflate(R.layout.row_device, parent, false);
        }
        row.setText(getDevice(position).getName() + " - " + (position + 1));
        return row;
    }
}
