package com.dralaro.jonas.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralaro.jonas.R;
import com.dralaro.jonas.item.BluetoothItem;
import com.dralaro.jonas.ui.RenameUmbrella;

import java.util.ArrayList;

/**
 * The paired umbrella's row: nickname, factory name, connection state and battery; a tap opens
 * the rename screen.
 */
public class MyUmbrellaAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<BluetoothItem> mItems;

    public MyUmbrellaAdapter(Context context, ArrayList<BluetoothItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public BluetoothItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.row_my_umbrella, parent, false);
        }
        BluetoothItem item = getItem(position);

        ((TextView) row.findViewById(R.id.tv_umbrella_nickname)).setText(item.getDeviceName());
        ((TextView) row.findViewById(R.id.tv_umbrella_factory_name)).setText(item.getDeviceNick());
        // State 2 is connected.
        ((TextView) row.findViewById(R.id.tv_umbrella_state)).setText(
                item.getState() == 2 ? R.string.connected : R.string.disconnected);
        ((TextView) row.findViewById(R.id.tv_umbrella_battery)).setText(item.getBatteryValue() + "%");

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, RenameUmbrella.class));
            }
        });
        return row;
    }
}
