package com.dralaro.jonas.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralaro.jonas.R;

/**
 * The umbrellas the LE scan found, each listed once, as "JONAS - n" with n counting from 1.
 */
public class LeDeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

    public LeDeviceListAdapter(Context context) {
        super(context, R.layout.row_device);
    }

    /**
     * Adds the device unless one with its address is listed.
     */
    public void refreshAdapter(BluetoothDevice device) {
        if (getPosition(device) < 0) {
            add(device);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getDevice(position).getName() + " - " + (position + 1));
        return row;
    }
}
