/*
 * A singleton links the app to a Bluetooth LE device through KnBluetoothLeService. initialize
 * binds that service and registers a receiver for its GATT broadcasts; once bound, it connects to
 * the saved address. On service discovery, searchGattServices picks out two characteristics,
 * mBattery and mAlert, and starts a retried battery request. Each data broadcast reads the first
 * byte of mBattery and passes it to receiveBatteryNotification. That method shows a find-phone
 * popup, sends time and weather, or stores a battery level. Both characteristics are null until
 * discovery and are cleared on disconnect, and every send method returns early while the one it
 * needs is missing.
 */
package com.dralaro.jonas.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.common.KnDLog;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.GPSManager;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.ui.AlertPopupActivity;
import com.dralaro.jonas.yql.weather.Forecast;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class KnBluetoothManager {
	private static final String TAG = "KnBluetoothManager";

	/**
	 * Built when the class loads, so the context field below reads JonasApp.getContext() at that
	 * moment and keeps it.
	 */
	private static KnBluetoothManager sharedInstance = new KnBluetoothManager();

	/**
	 * Sent by this class to the UI: the connected action only after the first battery reading
	 * arrives, the disconnected action on each GATT disconnect.
	 */
	public final static String UI_ACTION_BLE_CONNECTED = "com.thepusone.jonas.bleconnected.update.ui";
	public final static String UI_ACTION_BLE_DISCONNECTED = "com.thepusone.jonas.bledisconnected.update.ui";

	/**
	 * Set in onServiceConnected and cleared only if its initialize fails; while null, the connect,
	 * disconnect and close calls do nothing.
	 */
	private KnBluetoothLeService bleService;
	
	private BluetoothGattCharacteristic mBattery = null;
	private BluetoothGattCharacteristic mAlert = null;
	
	private Context context = JonasApp.getContext();

	/**
	 * Zero means no reading yet, because a real reading of 0 is stored as 1; the first-connect
	 * retry loop polls this value.
	 */
	private int lastestBatteryLevel = 0;
	/**
	 * Counters for the two retry loops, which are changed from delayed runnables.
	 */
	private volatile int retrySendTimeAndWeatherCount = 0;
	private volatile int retryBatteryRequestcount = 0;
	
	private BluetoothAdapter adapter = null;
	
	/**
	 * Set by readBatteryLevel so that the next battery reading is only stored and does not also
	 * send time and weather.
	 */
	private boolean readBatteryLevelBySelf = false;
	
	/**
	 * Result of the latest sendTimeAndWeatherData; a pending retry sees it true and gives up, so a
	 * later success cancels the retry.
	 */
	private volatile boolean threadResultSendData = false;

	private KnBluetoothManager() {
	}

	public static void setAdapter(BluetoothAdapter adapter) {
		sharedInstance.adapter = adapter;
	}

	public static BluetoothAdapter getAdapter() {
		return sharedInstance.adapter;
	}

	public static KnBluetoothManager getInstance() {
		return sharedInstance;
	}

	/**
	 * Binding is asynchronous; the connection attempt happens in onServiceConnected, not here.
	 */
	public void initialize() {
		Intent gattServiceIntent = new Intent(context,
				KnBluetoothLeService.class);
		context.bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		context.registerReceiver(mGattUpdateReceiver,
				makeGattUpdateIntentFilter());
	}

	/**
	 * Disconnect and close run before unbinding, while bleService is still set; unbindService and
	 * unregisterReceiver throw if initialize never ran.
	 */
	public void deinitialize() {
		disconnect();
		close();
		context.unbindService(mServiceConnection);
		context.unregisterReceiver(mGattUpdateReceiver);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			bleService = ((KnBluetoothLeService.LocalBinder) service)
					.getService();
			// A failed initialize clears bleService, so tryConnect and the other guarded calls
			// return early.
			if (bleService.initialize()) {
				tryConnect(null);
			} else {
				bleService = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			KnDLog.d("Service Disconnect");
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context ctx, Intent intent) {
			final String action = intent.getAction();
			KnDLog.d("Broadcast Action : " + action);
			// Connected is ignored here; the UI is told later, once a battery level arrives.
			if (KnBluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				
			} else if (KnBluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				
				
				// The current fix is saved as the place the device was lost; with no fix, the
				// previously stored values remain.
				Location loc = new GPSManager(ctx).getLocation();
				if (loc != null) {
					PreferenceManager.getInstance(ctx).setLostLatitue(
							(float) loc.getLatitude());
					PreferenceManager.getInstance(ctx).setLostLongitude(
							(float) loc.getLongitude());
					PreferenceManager.getInstance(ctx).setLostTime(loc.getTime());
				}

				ctx.sendBroadcast(new Intent(UI_ACTION_BLE_DISCONNECTED));
				
				// Clearing these blocks all sends until a new service discovery finds both
				// characteristics again.
				lastestBatteryLevel = 0;
				mBattery = mAlert = null;
				
				// The check runs 2 s later, at that time: if Bluetooth has since been turned off
				// or the lost-alert preference is off, no popup opens.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						boolean alert = PreferenceManager.getInstance(ctx).getLostAlert();
						if (KnBluetoothLeService.mBleState != BluetoothAdapter.STATE_OFF && alert) {
							Intent intent = new Intent(ctx, AlertPopupActivity.class);
							intent.setAction(AlertPopupActivity.POPUP_ACTION_DISCONNECT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							ctx.startActivity(intent);
						}
					}
				}, 2000L);
			} else if (KnBluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				if (bleService == null) {
					return;
				}
				searchGattServices(bleService.getSupportedGattServices());
			} else if (KnBluetoothLeService.ACTION_DATA_AVAILABLE
					.equals(action)) {
				// The value is always taken from mBattery and its first byte is sign-extended, so
				// 0xFF arrives as -1 and 0xEE as -18.
				byte[] data = mBattery.getValue();
				int value = data[0];
				receiveBatteryNotification(value);
			}
		}
	};

	/**
	 * These are the same four service actions that the receiver above tells apart.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(KnBluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(KnBluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(KnBluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(KnBluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * 연결 시도
	 * 
	 * @param bluetoothAddress
	 *            연결할 기기의 주소
	 */
	public void tryConnect(String bluetoothAddress) {
		// Calls made before the service is bound are dropped, not queued.
		if (bleService == null) {
			KnDLog.d("tryConnect false");
			return;
		}

		// 기기 주소가 유효하지 않으면 저장된 주소로 연결 시도
		if (bluetoothAddress == null || bluetoothAddress.isEmpty()) {
			bluetoothAddress = PreferenceManager.getInstance(context)
					.getBluetoothAddress();
		}
		KnDLog.d("tryConnect : " + bluetoothAddress);

		// 주소 유효성 검사
		if (bluetoothAddress != null && !bluetoothAddress.isEmpty()) {
			boolean result = bleService.connect(context, bluetoothAddress);
			KnDLog.d("Connection result : " + result);
		}
	}

	/**
	 * 마지막으로 받은 배터리 잔량을 반환한다. 연결되어 있지 않으면 0.
	 */
	public int getBatteryLevel() {
		// Any state but connected makes the reported level 0.
		if (KnBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
			lastestBatteryLevel = 0;
		}
		return lastestBatteryLevel;
	}

	/**
	 * 연결 해제 시도
	 */
	public void disconnect() {
		if (bleService == null) {
			return;
		}
		KnDLog.d("#### DISCONNECT");
		bleService.disconnect();
	}

	/**
	 * 블루투스 사용 종료
	 */
	public void close() {
		if (bleService == null) {
			return;
		}
		bleService.close();
	}

	/**
	 * Needs the adapter on, a connection that is not fully disconnected, and both characteristics.
	 * It turns notification off, blocks the calling thread for 500 ms, then turns it on again, the
	 * same sequence used on first connect; the flag marks the reading that follows.
	 */
	public void readBatteryLevel() {
		if (KnBluetoothLeService.mBleState == BluetoothAdapter.STATE_OFF) {
			return;
		}
		if (KnBluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
			return;
		}
		if (mBattery == null || mAlert == null) {
			return;
		}
		readBatteryLevelBySelf = true;
		bleService.setCharacteristicNotification(mBattery, false);
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		bleService.setCharacteristicNotification(mBattery, true);
	}

	/**
	 * Every characteristic of every service is checked, and a later match replaces an earlier one.
	 * Unless both are found, the battery request is skipped and sends stay blocked.
	 */
	private void searchGattServices(List<BluetoothGattService> gattServices) {
		KnDLog.d("Search Gatt");
		List<BluetoothGattCharacteristic> characteristics = null;
		if (gattServices == null) {
			KnDLog.d("gattServices is nul");
			return;
		}
		
		mBattery = null;
		mAlert = null;
		
		for (BluetoothGattService gattService : gattServices) {
			characteristics = gattService.getCharacteristics();

			for (BluetoothGattCharacteristic characteristic : characteristics) {
				registerService(characteristic);
			}
		}
		if(mBattery == null) {
			KnDLog.d("### Battery Service is null");
			return;
		}
		
		if(mAlert == null) {
			KnDLog.d("### Alert Service is null");
			return;
		}
		//마지막 배터리 정보 초기화
		lastestBatteryLevel = 0;
		// Each discovery starts the retry budget over.
		retryBatteryRequestcount = 0;
		requestBatteryLevelWhenFirstConnected();
	}

	/**
	 * Each round toggles notification and checks after 2 s. While the level is still 0, it calls
	 * itself and then increments the count. Because the call reads the count before the increment,
	 * rounds run with counts 0, 0, 1, 2, 3, 4, and the next call sees 5 and stops. If no level
	 * ever arrives, the connected broadcast is never sent.
	 */
	private void requestBatteryLevelWhenFirstConnected() {
		
		if (retryBatteryRequestcount == 5) {
			return;
		}
		
		KnDLog.d("Request Battery");
		bleService.setCharacteristicNotification(mBattery, false);
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		bleService.setCharacteristicNotification(mBattery, true);
		
		//2초 후에 리턴이 없으면 다시 리퀘스트
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(lastestBatteryLevel == 0) {
					KnDLog.d("Request Battery retry");
					requestBatteryLevelWhenFirstConnected();
					retryBatteryRequestcount += 1;
				} else {
					//리턴되면 UI 업데이트
					context.sendBroadcast(new Intent(UI_ACTION_BLE_CONNECTED));
				}
			}
		}, 2000);
	}

	/**
	 * Only the two exact UUID strings below are kept; all other characteristics are ignored.
	 */
	private void registerService(BluetoothGattCharacteristic characteristic) {
		int properities = characteristic.getProperties();
		String uuid = characteristic.getUuid().toString();

		if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
			if ((properities | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
				KnDLog.d("Register Battery : " + characteristic.toString());
				mBattery = characteristic;
			}
		} else if (uuid.equals("00002a06-0000-1000-8000-00805f9b34fb")) {
			if ((properities | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
				KnDLog.d("Register Alert : " + characteristic.toString());
				mAlert = characteristic;
			}
		} 
	}

	/**
	 * 시간과 오늘 날씨 데이터를 전송한다.
	 */
	public synchronized void sendTimeAndWeatherData() {
		boolean isConnectionStateOk = KnBluetoothLeService.mConnectionState != BluetoothProfile.STATE_DISCONNECTED;
		boolean isDisconnectingState = KnBluetoothLeService.mBleState == BluetoothAdapter.STATE_OFF;
		if (!isConnectionStateOk || isDisconnectingState) {
			return;
		}
		if (mBattery == null || mAlert == null) {
			return;
		}

		GregorianCalendar cal = new GregorianCalendar();

		int weatherBit = 0;
		boolean isSendHour = false, isSendMinute = false, isSendWeather = false;
		boolean isSendResult = false;

		// Hour is 0 to 23.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
		}
		isSendHour = bleService.writeCharacteristic(mAlert, hour);
		KnDLog.d("Send Hour : " + isSendHour);

		try {
			Thread.sleep(50);
		} catch (Exception ex) {
		}
		// The minute is written in the form that StringUtil.convertBitToMin returns, not as raw 0
		// to 59.
		int min = StringUtil.convertBitToMin(cal.get(Calendar.MINUTE));
		isSendMinute = bleService.writeCharacteristic(mAlert, min);
		KnDLog.d("Send Min : " + isSendMinute);

		try {
			Thread.sleep(50);
		} catch (Exception ex) {
		}
		weatherBit = getWeatherBitForBle();
		isSendWeather = bleService.writeCharacteristic(mAlert, weatherBit);
		KnDLog.d("Send Weather : " + isSendWeather);

		KnDLog.d("Send Data : " + hour + ", " + min + ", " + weatherBit);

		if (isSendHour && isSendMinute && isSendWeather) {
			isSendResult = true;
			retrySendTimeAndWeatherCount = 0;
		} else {
			isSendResult = false;
		}

		if (isSendResult == false) {
			if (retrySendTimeAndWeatherCount > 10) {
				retrySendTimeAndWeatherCount = 0;
				return;
			} else {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (threadResultSendData) {
							retrySendTimeAndWeatherCount = 0;
						} else {
							KnDLog.d("Fail to send data. retry.... : "
									+ retrySendTimeAndWeatherCount);
							sendTimeAndWeatherData();
						}
					}
				}, 1000);
				retrySendTimeAndWeatherCount++;
			}
		}

		threadResultSendData = isSendResult;
	}

	/**
	 * 배터리 정보에 대한 변화를 받았을 때 호출된다.
	 * 
	 * @param level
	 *            배터리 정보
	 */
	public synchronized void receiveBatteryNotification(int level) {
		KnDLog.d("Receive Battery Level : " + level);
		
		if (level == -1) {//FindPhone Call
			boolean alert = PreferenceManager.getInstance(context)
					.getFindPhoneAlert();
			if (alert) {
				Intent intent = new Intent(context, AlertPopupActivity.class);
				intent.setAction(AlertPopupActivity.POPUP_ACTION_FIND_PHONE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
			return;
		} else if (level == -18) {//웨더 요청
			sendTimeAndWeatherData();
			return;
		} else if (level < 0 || level > 100) {//배터리 범위 밖의 값은 무시
			return;
		}

		lastestBatteryLevel = level == 0 ? 1 : level;

		// A reading that readBatteryLevel asked for updates the level only; an unrequested one
		// also pushes time and weather.
		if (readBatteryLevelBySelf) {
			readBatteryLevelBySelf = false;
			return;
		}
		sendTimeAndWeatherData();
	}

	public boolean sendIncommingCall() {
		if (KnBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
			return false;
		}

		if (mAlert == null) {
			return false;
		}

		// The caller gets only this first attempt's result; the outcome of the scheduled retries
		// is never reported.
		boolean result = bleService.writeCharacteristic(mAlert, (byte) 0xC2);
		KnDLog.d("Send Imconmming Call : " + result);

		// A failed write reschedules itself every second with no limit, for as long as the
		// connection stays connected.
		if (!result) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					sendIncommingCall();
				}
			}, 1000);
		}
		return result;
	}

	/**
	 * Same pattern as sendIncommingCall with byte 0xC3: an unlimited 1 s retry while connected and
	 * mAlert is set.
	 */
	public boolean sendFinishCall() {
		if (KnBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
			return false;
		}

		if (mAlert == null) {
			return false;
		}

		boolean result = bleService.writeCharacteristic(mAlert, (byte) 0xC3);
		KnDLog.d("Send Finish Call : " + result);
		if (!result) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					sendFinishCall();
				}
			}, 1000);
		}
		return result;
	}

	/**
	 * Same pattern with byte 0xC1, with no logging.
	 */
	public boolean sendReceiveSms() {
		if (KnBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
			return false;
		}
		if (mAlert == null) {
			return false;
		}

		boolean result = bleService.writeCharacteristic(mAlert, (byte) 0xC1);
		if (!result) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					sendReceiveSms();
				}
			}, 1000);
		}
		return result;
	}

	/**
	 * Builds a day key such as "05 03" followed by the four-digit year, to match forecast date
	 * strings. Bit 0 is rain today, and each later forecast in list order takes the next bit. The
	 * result is cut to bits 0 to 4, then bit 5 holds the lost-alert setting and bit 7 is always
	 * set. Example: rain today, dry tomorrow, rain the day after, alert on gives 0x01|0x04 = 0x05,
	 * then 0x25, then 0xA5.
	 */
	private int getWeatherBitForBle() {
		Calendar cal = Calendar.getInstance();
		int weatherBit = 0;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		String dateTime = String.format("%02d %02d %04d", day, month, year);

		for (String value : PreferenceManager.getInstance(context)
				.getLocations()) {
			// The location key is the text before the first colon; results from all locations are
			// ORed together.
			String locationKey = value.split(":")[0];
			WeatherResponseObject res = PreferenceManager.getInstance(context)
					.getWeahter(locationKey);
			// 날씨 정보가 없으면 중단
			if (res.forecasts == null) {
				// The first location with no forecasts ends the scan, so later locations are not
				// read.
				break;
			}

			int bitLoc = 0;
			boolean isStart = false;

			for (Forecast forecast : res.forecasts) {
				if (dateTime.equals(forecast.getDateString())) {
					if (forecast.isRainyDay()) {
						weatherBit |= 0x01;
					}

					isStart = true;
					bitLoc = 1;

				} else if (isStart) {
					if (forecast.isRainyDay()) {
						weatherBit |= (0x01 << bitLoc);
						bitLoc++;
					} else {
						bitLoc++;
					}
				}
			}
		}

		weatherBit &= 0x1F;

		// 알림 설정 활성
		boolean enableAlert = PreferenceManager.getInstance(context)
				.getLostAlert();
		if (enableAlert) {
			weatherBit |= 0x20;
		} else {
			// 0x5F clears bit 5, which leaves the alert flag off.
			weatherBit &= 0x5F;
		}

		// 날씨 활성 플래그
		weatherBit |= 0x80;

		return weatherBit;
	}

	/**
	 * Maps a three-letter English month abbreviation, in any case, to 1 to 12; any other text
	 * gives 1.
	 */
	private int getMonthNumber(String month) {
		int mon = 1;
		month = month.toLowerCase();
		if (month.equals("jan")) {
			mon = 1;
		} else if (month.equals("feb")) {
			mon = 2;
		} else if (month.equals("mar")) {
			mon = 3;
		} else if (month.equals("apr")) {
			mon = 4;
		} else if (month.equals("may")) {
			mon = 5;
		} else if (month.equals("jun")) {
			mon = 6;
		} else if (month.equals("jul")) {
			mon = 7;
		} else if (month.equals("aug")) {
			mon = 8;
		} else if (month.equals("sep")) {
			mon = 9;
		} else if (month.equals("oct")) {
			mon = 10;
		} else if (month.equals("nov")) {
			mon = 11;
		} else if (month.equals("dec")) {
			mon = 12;
		}
		return mon;
	}
}
