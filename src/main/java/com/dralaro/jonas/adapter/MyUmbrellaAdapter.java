/*
 * Builds the row for a paired umbrella from its BluetoothItem. The row shows two name fields, a
 * connection label and the battery level. Tapping anywhere on the row opens RenameUmbrella, which
 * gets no extras saying which item was tapped.
 */
package com.dralaro.jonas.adapter;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralaro.jonas.R;
import com.dralaro.jonas.item.BluetoothItem;
import com.dralaro.jonas.ui.RenameUmbrella;

import java.util.ArrayList;

/**
 * The paired umbrella's row: nickname, factory name, connection state and battery; a tap opens
 * the rename screen.
 */
public class MyUmbrellaAdapter extends ArrayAdapter<BluetoothItem> {

    public MyUmbrellaAdapter(Context context, ArrayList<BluetoothItem> items) {
        super(context, R.layout.row_my_umbrella, R.id.tv_umbrella_nickname, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or recycles row_my_umbrella and puts the item's toString in
        // the nickname view. The lines below replace it.
        View row = super.getView(position, convertView, parent);
        BluetoothItem item = getItem(position);

        ((TextView) row.findViewById(R.id.tv_umbrella_nickname)).setText(item.getDeviceName());
        ((TextView) row.findViewById(R.id.tv_umbrella_factory_name)).setText(item.getDeviceNick());
        ((TextView) row.findViewById(R.id.tv_umbrella_state)).setText(
                item.getState() == BluetoothProfile.STATE_CONNECTED ? R.string.connected : R.string.disconnected);
        ((TextView) row.findViewById(R.id.tv_umbrella_battery)).setText(item.getBatteryValue() + "%");

        // The listener is set again on each getView, so recycled rows stay correct.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), RenameUmbrella.class));
            }
        });
        return row;
    }
}
