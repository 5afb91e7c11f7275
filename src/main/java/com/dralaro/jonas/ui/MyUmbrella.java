/*
 * Screen that lists the saved umbrella with its nickname, connection state and battery level, with
 * a back button and a button that opens MyUmbrellaPair. updateAdapter rebuilds the list in
 * onCreate, in onResume and on every connect or disconnect broadcast, and a disconnect shows a
 * battery level of 0. onCreate also asks KnBluetoothManager to read the battery level again, and
 * onDestroy unregisters the receiver.
 */
package com.dralaro.jonas.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.adapter.MyUmbrellaAdapter;
import com.dralaro.jonas.bluetooth.KnBluetoothLeService;
import com.dralaro.jonas.bluetooth.KnBluetoothManager;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.item.BluetoothItem;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.ArrayList;

public class MyUmbrella extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MyUmbrella";
    private ListView lv_my_unbrella;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_umbrella);
        
        ImageButton ib_my_umbrella_back = (ImageButton) findViewById(R.id.ib_my_umbrella_back);
        Button btn_pair_umbrella = (Button) findViewById(R.id.btn_pair_umbrella);
		TextView tv_edit_location_title = (TextView) findViewById(R.id.tv_edit_location_title);
		StringUtil.setSingleViewFontTypeFace(tv_edit_location_title, JonasApp.getTitleTypeFace());
        lv_my_unbrella = (ListView) findViewById(R.id.lv_my_unbrella);

        ib_my_umbrella_back.setOnClickListener(this);
        btn_pair_umbrella.setOnClickListener(this);
        
    	// Shows the level KnBluetoothManager already holds; a fresh read is requested at the end
    	// of onCreate.
    	int batteryLevel = KnBluetoothManager.getInstance().getBatteryLevel();
    	updateAdapter(batteryLevel);
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(KnBluetoothManager.UI_ACTION_BLE_CONNECTED);
    	filter.addAction(KnBluetoothManager.UI_ACTION_BLE_DISCONNECTED);
    	// The receiver is registered before readBatteryLevel is called.
    	registerReceiver(bleStatusReceiver, filter);
    	
    	KnBluetoothManager.getInstance().readBatteryLevel();
    	
    }
    
	/**
	 * Builds zero or one row: none when no Bluetooth address is saved. A new adapter is set on
	 * each call.
	 */
	private synchronized void updateAdapter(int battery) {
		ArrayList<BluetoothItem> items = new ArrayList<BluetoothItem>();

		String address = PreferenceManager.getInstance(this).getBluetoothAddress();
		if (address != null) {
			String nickName = PreferenceManager.getInstance(this).getBluetoothNickname();
			String factoryNickName = getString(R.string.default_ble_name);
			// The connection state comes from a static field in KnBluetoothLeService and is read
			// only when the row is built.
			BluetoothItem item = new BluetoothItem(nickName, factoryNickName, KnBluetoothLeService.mConnectionState, battery);
			items.add(item);
		}

		MyUmbrellaAdapter adapter = new MyUmbrellaAdapter(this, items);
		lv_my_unbrella.setAdapter(adapter);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	int batteryLevel = KnBluetoothManager.getInstance().getBatteryLevel();
    	// Rebuilds on return, for example after MyUmbrellaPair saves a new device and closes.
    	updateAdapter(batteryLevel);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pair_umbrella:
                Intent intent = new Intent(this, MyUmbrellaPair.class);
                startActivity(intent);
                break;

            case R.id.ib_my_umbrella_back:
                finish();
                break;

        }
    }


    private final BroadcastReceiver bleStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(KnBluetoothManager.UI_ACTION_BLE_CONNECTED)) {
                int batteryLevel = KnBluetoothManager.getInstance().getBatteryLevel();
            	updateAdapter(batteryLevel);
            }else if (action.equals(KnBluetoothManager.UI_ACTION_BLE_DISCONNECTED)) {
            	// After a disconnect the row shows 0 rather than the last known level.
            	updateAdapter(0);
            }
        }
    };
    
    
    @Override
    protected void onDestroy() {

    	unregisterReceiver(bleStatusReceiver);
    	super.onDestroy();
    }
}
