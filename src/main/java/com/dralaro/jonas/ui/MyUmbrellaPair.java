/*
 * Pairing screen: while in the foreground it runs a Bluetooth LE scan and lists devices whose name
 * is exactly "JONAS". Tapping one stops the scan, drops a current connection, derives a nickname
 * from the row text, saves the address and nickname, and starts a connection. A
 * UI_ACTION_BLE_CONNECTED broadcast hides the progress bar and closes the screen. onResume starts
 * the scan and onPause stops it and clears the list, so the list holds only devices seen since the
 * last resume.
 */
package com.dralaro.jonas.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.adapter.LeDeviceListAdapter;
import com.dralaro.jonas.bluetooth.KnBluetoothLeService;
import com.dralaro.jonas.bluetooth.KnBluetoothManager;
import com.dralaro.jonas.common.KnDLog;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.HashMap;

public class MyUmbrellaPair extends BaseActivity implements View.OnClickListener {

	private ProgressBar progressBar;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private static final String TAG = "MyUmbrellaPair";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_umbrella_pair);

		ImageButton ib_my_umbrella_pair_back = (ImageButton) findViewById(R.id.ib_my_umbrella_pair_back);
		ib_my_umbrella_pair_back.setOnClickListener(this);

		TextView tv_edit_location_title = (TextView) findViewById(R.id.tv_edit_location_title);
		StringUtil.setSingleViewFontTypeFace(tv_edit_location_title, JonasApp.getTitleTypeFace());

		progressBar = (ProgressBar) findViewById(R.id.progress_ble);
		progressBar.setVisibility(View.GONE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(KnBluetoothManager.UI_ACTION_BLE_CONNECTED);
		// Registered before any tap can start a connection, so the connected broadcast that ends
		// this screen is not missed.
		registerReceiver(bleStatusReceiver, filter);

		ListView lv = (ListView) findViewById(R.id.lv_pair);
		mLeDeviceListAdapter = new LeDeviceListAdapter(this);

		lv.setAdapter(mLeDeviceListAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);

				KnDLog.d("device : " + device);
				// A tap on a row with no device does nothing, and the scan keeps running.
				if (device == null) {
					KnDLog.d("device  is null");
					return;
				}

				// The scan stops before disconnecting and connecting to the chosen device.
				KnBluetoothManager.getAdapter().stopLeScan(mLeScanCallback);

				if (KnBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
					// Broadcasting the disconnect first lets listeners such as MyUmbrella show
					// battery 0 before the old link drops.
					sendBroadcast(new Intent(KnBluetoothManager.UI_ACTION_BLE_DISCONNECTED));
					KnBluetoothManager.getInstance().disconnect();
				}

				// Maps each device address to its nickname; a new map is created when none is
				// saved.
				HashMap<String, String> deviceNickNames = PreferenceManager.getInstance(MyUmbrellaPair.this).getDeviceNickNames();
				if (deviceNickNames == null) {
					deviceNickNames = new HashMap<String, String>();
				}

				String str = ((TextView) view.findViewById(R.id.device_name)).getText().toString();
				String nickName = str;
				try {
					// The nickname is the text before the first "-", lowercased and capitalized,
					// plus the third space-separated word unless it is "1". "JONAS-X 1 2" gives
					// "Jonas 2", and "JONAS-X 1 1" gives "Jonas" after trim. If there are fewer
					// than three words, the exception is swallowed and the raw row text is kept.
					String split1[] = str.split("-");
					String split2[] = str.split(" ");

					nickName = capitalize(split1[0].toLowerCase()) + " " + (split2[2].equals("1") ? "" : split2[2]);

					nickName = nickName.trim();
				} catch (Exception e) {
				}

				// An earlier nickname for the same address is overwritten.
				deviceNickNames.put(device.getAddress(), nickName);

				PreferenceManager.getInstance(MyUmbrellaPair.this).setDeviceNickNames(deviceNickNames);
				PreferenceManager.getInstance(MyUmbrellaPair.this).setBluetoothAddress(device.getAddress());
				PreferenceManager.getInstance(MyUmbrellaPair.this).setBluetoothNickname(nickName);

				// Stays visible until the connected broadcast hides it.
				progressBar.setVisibility(View.VISIBLE);

				KnBluetoothManager.getInstance().tryConnect(device.getAddress());
			}
		});

		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled,
		// fire an intent to display a dialog asking the user to grant
		// permission to enable it.
		int REQUEST_ENABLE_BT = 1;
		if (!KnBluetoothManager.getAdapter().isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		// Any state other than connected is cleared before a new pairing.
		if (KnBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
			KnBluetoothManager.getInstance().disconnect();
		}

		KnDLog.d("Start startDiscovery");

	}

	/**
	 * "jonas" becomes "Jonas"; an empty string throws, which the caller's try block absorbs.
	 */
	private String capitalize(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);

	}

    private final BroadcastReceiver bleStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(KnBluetoothManager.UI_ACTION_BLE_CONNECTED)) {
            	progressBar.setVisibility(View.GONE);
        		// Closing returns to MyUmbrella, whose onResume rebuilds its row.
        		finish();
            }
        }
    };

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan callback can run off the UI thread, so the list adapter is updated on the
			// UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					String deviceName = device.getName();
					if (deviceName != null && deviceName.isEmpty() == false && deviceName.equals("JONAS")) {
						mLeDeviceListAdapter.refreshAdapter(device);
					}

				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The scan runs only between onResume and onPause, including when Bluetooth was just asked
		// to be enabled.
		KnBluetoothManager.getAdapter().startLeScan(mLeScanCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bleStatusReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		KnBluetoothManager.getAdapter().stopLeScan(mLeScanCallback);
		// Clearing here makes the next resume list only newly seen devices.
		mLeDeviceListAdapter.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ib_my_umbrella_pair_back:
			finish();
			break;
		}

	}
}
