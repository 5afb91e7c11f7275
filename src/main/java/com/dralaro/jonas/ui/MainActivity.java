/*
 * Main screen that shows one weather page per saved location in a ViewPager and fetches each
 * location's weather, then calls KnBluetoothManager.sendTimeAndWeatherData once every location has
 * replied. onCreate shows the splash, sets up Bluetooth and the side menu, and starts the first
 * fetch. A handler then repeats the fetch every ten minutes by broadcasting
 * ACTION_UPDATE_WEATHER_FOREGROUND to this activity's own receiver; onNewIntent and the
 * add-location result also restart it. Each fetch resets its counters and requests every woeid;
 * each reply fills weatherHash and the preferences, counts toward the rain alert refresh, and is
 * retried every second on failure. onDestroy stops the loop, unregisters the receiver and
 * deinitializes Bluetooth.
 */
package com.dralaro.jonas.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.bluetooth.KnBluetoothManager;
import com.dralaro.jonas.common.KnDLog;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.manager.RainAlertManager;
import com.dralaro.jonas.yql.YQLManager;
import com.dralaro.jonas.yql.weather.Condition;
import com.dralaro.jonas.yql.weather.Forecast;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";
	/**
	 * Replaced with a new adapter each time updateLocationWeather runs with a non-empty list.
	 */
	PagerAdapter adapter;
	ViewPager pager;
	/**
	 * Keyed by woeid; each successful reply in getWeahter stores its response here and in the
	 * preferences.
	 */
	public HashMap<String, WeatherResponseObject> weatherHash = new HashMap<String, WeatherResponseObject>();
	/**
	 * Counts replies since the last rain alert refresh; updateLocationWeather and updateRainAlert
	 * both reset it to 0.
	 */
	private volatile int locationCount = 0;
	/**
	 * Counts replies since the last fetchWeatherData; each reply compares its own snapshot of this
	 * count with the number of locations.
	 */
	private volatile int receiveWeatherCount = 0;
	/** Ten minutes, in milliseconds as Handler.postDelayed expects. */
	final private long SCHEDULE_WEATHER_UPDATE_MILLIS = 10 * 60 * 1000;
	/** Runs the ten-minute refresh; onDestroy removes it. */
	private final Handler scheduleHandler = new Handler();

	public static final String ACTION_UPDATE_WEATHER = "com.jonas.update.weather";
	public static final String ACTION_ADD_LOCATION = "com.jonas.update.addLocation";
	public final static String ACTION_UPDATE_WEATHER_FOREGROUND = "com.jonas.update.weather_foreground";


	protected void onCreate(Bundle savedInstanceState) {

		// onCreate runs on the UI thread, so runOnUiThread runs this at once and IntroActivity is
		// started before the layout is even set.
		runOnUiThread(new Runnable() {
			public void run() {
				showSplash();
			}
		});

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		checkPermission();

		KnBluetoothManager.getInstance().initialize();

		pager = (ViewPager) findViewById(R.id.pager);
		// pager must be assigned first because this sets its adapter; with no saved locations the
		// pager gets no adapter here.
		updateLocationWeather();

		// The first refresh comes ten minutes after creation, and each run re-posts itself through
		// scheduleUpdateWeahter.
		scheduleHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleUpdateWeahter();
			}
		}, SCHEDULE_WEATHER_UPDATE_MILLIS);

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mSideMenuFragment = new SideMenuFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.side_menu, mSideMenuFragment);
		transaction.commit();

		// The adapter is null on a device without Bluetooth, which the check below handles.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		KnBluetoothManager.setAdapter(bluetoothManager.getAdapter());

		// Returning here skips receiver registration, so onDestroy unregisters it only when there
		// is an adapter.
		if (KnBluetoothManager.getAdapter() == null) {
			Toast.makeText(this, getString(R.string.bluetooth_not_supoorted), Toast.LENGTH_SHORT).show();
			return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_WEATHER_FOREGROUND);
		registerReceiver(updateWeatherForeground, filter);
	}

	/**
	 * REQUEST_ENABLE_BT is matched in onActivityResult; REQUEST_ADD_LOCATION is the request code
	 * for SearchLocation, started from onNewIntent.
	 */
	public final static int REQUEST_ENABLE_BT = 1;
	public static final int REQUEST_ADD_LOCATION = 225;

	private final int ALL_PERMISSIONS_RESULT = 300;

	private void checkPermission() {

		// A request is made only when neither permission of the pair is granted; if either one is
		// granted, nothing is asked. Location follows the same rule, with request codes 100 and
		// 101.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN)
				!= PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH }, 100);
		}

		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, 101);
		}
	}

	/**
	 * Refreshes by broadcast rather than a direct call, so updateWeatherForeground does the work;
	 * the loop runs until onDestroy removes it.
	 */
	private void scheduleUpdateWeahter() {
		sendBroadcast(new Intent(ACTION_UPDATE_WEATHER_FOREGROUND));
		scheduleHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleUpdateWeahter();
			}
		}, SCHEDULE_WEATHER_UPDATE_MILLIS);
	}

	private void showSplash() {
		Intent intent = new Intent(this, IntroActivity.class);
		startActivity(intent);
	}

	private boolean isEmptyLocationList() {
		ArrayList<String> locations = PreferenceManager.getInstance(this).getLocations();

		// A null list from the preferences counts as empty.
		if (locations == null || locations.size() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false without touching the pager when there are no locations, so a pager set up
	 * earlier keeps its old pages; callers here ignore the result.
	 */
	private boolean updateLocationWeather() {
		if (isEmptyLocationList()) {
			return false;
		} else {
			KnDLog.d("Will Fetch Weather !!");
			ArrayList<String> locations = PreferenceManager.getInstance(this).getLocations();
			// Restarts the rain alert count for this round of replies.
			locationCount = 0;
			// The requests are asynchronous, so the pages built next can exist before their
			// weather arrives.
			fetchWeatherData(locations);
			adapter = new PagerAdapter(getSupportFragmentManager(), locations);
			pager.setAdapter(adapter);
		}
		return true;
	}

	/**
	 * Each received weather bumps locationCount by one. The rain alert is refreshed once the count
	 * reaches the number of saved locations, then reset to 0.
	 */
	private synchronized void updateRainAlert() {
		// The location count is read again on each reply. With 3 locations and the alarm on,
		// replies bring the count to 1, 2, 3; at 3 the alert is refreshed and the count returns to
		// 0. With the alarm off the count never moves.
		int locations = PreferenceManager.getInstance(this).getLocations().size();
		boolean isAlarmOn = PreferenceManager.getInstance(this).getRainAlarm();
		if (isAlarmOn) {
			locationCount++;
			if (locationCount >= locations) {
				String alarmTime = PreferenceManager.getInstance(this).getRainAlarmTime();

				RainAlertManager.getInstance().updateRaintAlerm(alarmTime, JonasApp.getContext());
				locationCount = 0;
			}
		}
	}

	/**
	 * Requests weather for one woeid and retries every second, with no limit while this activity
	 * lives, on failure or on a reply without forecasts.
	 */
	private void getWeahter(final String woeid) {

		YQLManager.getInstance(this).getWeather(woeid, new YQLManager.OnYQLWeatherListener() {
			@Override
			public void onReceiveWeather(WeatherResponseObject weatherData) {

				// Here this is the listener object created for this one call, not the activity;
				// updateRainAlert itself is synchronized on the activity.
				synchronized (this) {
					Forecast[] forecast = weatherData.forecasts;
					if (forecast != null && forecast.length > 0) {
						Condition condition = weatherData.getCondition();
						// Today's forecast (index 0) takes the current condition's code and text.
						forecast[0].code = condition.code;
						forecast[0].text = condition.text;
						weatherHash.put(woeid, weatherData);
						PreferenceManager.getInstance(MainActivity.this).setWeather(woeid, weatherData);
						updateRainAlert();

						receiveWeatherCount++;
						// The snapshot lets the delayed check use the count as of this reply. With
						// 2 locations, the first reply holds 1 and sends nothing; the second holds
						// 2, and 1 s later 2 >= 2 triggers the send.
						final int recvWeatherCnt = receiveWeatherCount;
						// new Handler() binds to the looper of the thread running this callback.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								int locationsCount = PreferenceManager.getInstance(MainActivity.this).getLocations().size();
								if (recvWeatherCnt >= locationsCount) {
									KnBluetoothManager.getInstance().sendTimeAndWeatherData();
								}
							}
						}, 1000);

						return;
					} else {

						// A reply without forecasts is requested again after 1 s, unless the
						// activity has been destroyed by then.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isDestroyed()) {
									getWeahter(woeid);
								}
							}
						}, 1000);
					}
				}

			}

			@Override
			public void onReceiveFailWeather() {
				// Failed requests also retry after 1 s; these handlers are separate from
				// scheduleHandler, so onDestroy does not remove them and the isDestroyed check
				// ends the retries.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroyed()) {
							getWeahter(woeid);
						}
					}
				}, 1000);
			}
		});
	}

	private void fetchWeatherData(ArrayList<String> location) {

		// Resetting before the loop makes receiveWeatherCount count only this round's replies.
		receiveWeatherCount = 0;

		Iterator<String> it = location.iterator();
		while (it.hasNext()) {
			String dataSet = it.next();
			// Only the text before the first colon is requested: for "123:name" the woeid is
			// "123"; an entry without a colon is sent whole.
			String woeid = dataSet.split(":")[0];
			getWeahter(woeid);
		}
	}
	
	DrawerLayout mDrawer;
	private Fragment mSideMenuFragment;
	
	public void moveToPage(int pageNo){
		pager.setCurrentItem(pageNo);
		mDrawer.closeDrawers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		else if(requestCode == REQUEST_ADD_LOCATION){
			checkPermission();
			updateLocationWeather();
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<String> locations;

		public PagerAdapter(FragmentManager fm, ArrayList<String> locations) {
			super(fm);
			this.locations = locations;
		}

		@Override
		public Fragment getItem(int i) {
			if (locations != null) {
				// The whole stored entry, not only its woeid, goes to WeatherFragment.create.
				return WeatherFragment.create(locations.get(i));
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			if (locations != null) {
				return locations.size();
			} else {
				return 0;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removing everything on scheduleHandler ends the ten-minute loop.
		scheduleHandler.removeCallbacksAndMessages(null);
		// Matches onCreate, which registers the receiver only when an adapter exists.
		if (KnBluetoothManager.getAdapter() != null) {
			unregisterReceiver(updateWeatherForeground);
		}
		KnBluetoothManager.getInstance().deinitialize();
		super.onDestroy();
	}
	
	public void openSideMenu(){
		mDrawer.openDrawer(Gravity.LEFT);
	}

	/**
	 * Pushes the setting to the side menu and every WeatherFragment the support FragmentManager
	 * holds at the moment.
	 */
	public void updateLostAlarmSetting(boolean isChecked) {
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		
		for(Fragment fragment : fragments){
			if (fragment instanceof SideMenuFragment) {
				SideMenuFragment sideMenuFragment = (SideMenuFragment) fragment;
				sideMenuFragment.updateLostAlarm(isChecked);
			}else if(fragment instanceof WeatherFragment){
				WeatherFragment weatherFragment = (WeatherFragment) fragment;
				weatherFragment.updateLostAlarm(isChecked);
			}
		}
		
	}

	private final BroadcastReceiver updateWeatherForeground = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resets the static count in WeatherFragment before the new round of pages and
			// replies.
			WeatherFragment.locationCount = 0;
			updateLocationWeather();
		}
	};

	public static void sendUpdateWeatherAction(Context context) {
		Intent i = new Intent(context, MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, a running MainActivity is brought to the top and gets the
		// intent in onNewIntent instead of a new instance being created.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.setAction(ACTION_UPDATE_WEATHER);
		context.startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		KnDLog.d("New Intent: " + intent.getAction());

		if (intent.getAction().equals(ACTION_UPDATE_WEATHER)) {
			WeatherFragment.locationCount = 0;
			updateLocationWeather();
		} else if (intent.getAction().equals(ACTION_ADD_LOCATION)) {
			Intent in = new Intent(this, SearchLocation.class);
			// The result returns with REQUEST_ADD_LOCATION, where onActivityResult refetches the
			// weather.
			startActivityForResult(in, REQUEST_ADD_LOCATION);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open drawer; otherwise it opens the home screen instead of
		// finishing this activity, so the ten-minute refresh keeps running while it lives.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
				mDrawer.closeDrawer(Gravity.LEFT);
			} else {

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				JonasApp.getContext().startActivity(intent);

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
