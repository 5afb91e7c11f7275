/*
 * Persists app settings in one private SharedPreferences file through a lazily created,
 * process-wide instance. Simple values use typed put calls, while lists, maps and weather
 * responses are stored as Gson JSON strings. Every setter opens its own editor and calls commit,
 * which writes synchronously on the calling thread, and every getter supplies a default for a
 * missing key. Weather entries are keyed by the raw woeid, so they share one key space with the
 * fixed setting keys.
 */
package com.dralaro.jonas.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dralaro.jonas.common.KnDLog;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PreferenceManager {
	private static final String TAG = "PreferenceManager";
	
	private SharedPreferences pref = null;
	private Context context = null;
	/**
	 * volatile lets the double-checked locking in getInstance see a fully built instance without
	 * taking the lock on every call.
	 */
	private static volatile PreferenceManager sharedInstance = null;
	
	// preference key
	private static final String PREF_KEY_TEMP_DISPLAY_TYPE = "temp_display_type";
	private static final String PREF_KEY_LATITUDE = "latitude";
	private static final String PREF_KEY_LONGITUDE = "longitude";
	private static final String PREF_KEY_LOST_TIME = "lost_time";
	
	private static final String PREF_KEY_BLE_ADDRESS = "ble_address";
	private static final String PREF_KEY_BLE_NICKNAME = "ble_nicknamne";
	private static final String PREF_KEY_LOCATIONS = "locations";
	
	private static final String PREF_KEY_FIND_FHONE_ALERT = "find_phone_alert";
	private static final String PREF_KEY_LOST_ALERT = "lost_alert";
	
	private static final String PREF_KEY_DEVICE_NICKNAMES = "device_nicknames";
	
	private static final String PREF_KEY_RAIN_ALARM = "rain_alarm_setting";
	private static final String PREF_KEY_RAIN_ALARM_ID = "rain_alerm_id";
	private static final String PREF_KEY_RAIN_ALARM_TIME = "rain_alarm_time";
		
	/**
	 * The Context is kept for the life of the process and is used later for version and locale
	 * lookups.
	 */
	private PreferenceManager(Context ctx) {
		context = ctx;
		pref = context.getSharedPreferences( "con.dralaro.jonas", Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the Context from the first call is used; once the instance exists, later arguments are
	 * ignored.
	 */
	public static PreferenceManager getInstance(Context ctx) {
		if (sharedInstance == null) {
			synchronized (PreferenceManager.class) {
				if (sharedInstance == null) {
					sharedInstance = new PreferenceManager(ctx);
				}
			}
		}
		return sharedInstance;
	}
	
	/**
	 * Stored as a JSON array of strings. RainAlertManager reads each entry as a woeid, a colon,
	 * and then a comma-separated place name.
	 */
	public void setLocations(ArrayList<String> locations) {
		Editor edit = pref.edit();
		
		Gson gson = new Gson();
		String json = gson.toJson(locations);
		
		edit.putString(PREF_KEY_LOCATIONS, json);
		edit.commit();
	}
	
	/**
	 * Returns null when nothing has been saved; otherwise it returns a new, mutable list rebuilt
	 * from the JSON array.
	 */
	public ArrayList<String> getLocations() {
		String json = pref.getString(PREF_KEY_LOCATIONS, null);
		
		if (json == null) {
			return null;
		}
		
		Gson gson = new Gson();
		String[] result = gson.fromJson(json, String[].class);
				
		return new ArrayList<String>(Arrays.asList(result));
	}
	
	/**
	 * Reads the JSON stored directly under the woeid key and returns null when that key is absent.
	 */
	public WeatherResponseObject getWeahter(String woeid) {
		String json = pref.getString(woeid, null);
		
		if (json == null) {
			return null;
		}
		Gson gson = new Gson();
		WeatherResponseObject result = gson.fromJson(json, WeatherResponseObject.class);
		return result;
	}
	
	public void setWeather(String woeid, WeatherResponseObject weather) {
		Editor edit = pref.edit();
		
		Gson gson = new Gson();
		String json = gson.toJson(weather);
		edit.putString(woeid, json);
		edit.commit();
	}
	
	public void removeWeather(String woeid) {
		Editor edit = pref.edit();
		edit.remove(woeid);
		edit.commit();
	}
	
	public void setTempDisplayType(String type) {
		Editor edit = pref.edit();
		edit.putString(PREF_KEY_TEMP_DISPLAY_TYPE, type);
		edit.commit();
	}
	
	/**
	 * Reads "C" when no type has been set.
	 */
	public String getTempDisplayType() {
		return pref.getString(PREF_KEY_TEMP_DISPLAY_TYPE, "C");	
	}
		
	public void setLostLatitue(float latitude) {
		Editor edit = pref.edit();
		edit.putFloat(PREF_KEY_LATITUDE, latitude);
		edit.commit();
	}
	
	/**
	 * Latitude and longitude are stored as floats, and each reads as 0.0 when it was never saved.
	 */
	public float getLostLatitue() {
		return pref.getFloat(PREF_KEY_LATITUDE, 0.0f);
	}
	
	public void setLostLongitude(float longitude) {
		Editor edit = pref.edit();
		edit.putFloat(PREF_KEY_LONGITUDE, longitude);
		edit.commit();
	}
	
	public float getLostLongitude() {
		return pref.getFloat(PREF_KEY_LONGITUDE, 0.0f);
	}
	
	public void setLostTime(long time) {
		Editor edit = pref.edit();
		edit.putLong(PREF_KEY_LOST_TIME, time);
		edit.commit();
	}
	
	/**
	 * Reads 0 when no time has been stored.
	 */
	public long getLostTime() {
		return pref.getLong(PREF_KEY_LOST_TIME, 0);
	}
	
	public void setBluetoothAddress(String address) {
		Editor edit = pref.edit();
		edit.putString(PREF_KEY_BLE_ADDRESS, address);
		edit.commit();
	}
	
	public String getBluetoothAddress() {
		return pref.getString(PREF_KEY_BLE_ADDRESS, null);
	}
	
	public void setBluetoothNickname(String nickname) {
		Editor edit = pref.edit();
		edit.putString(PREF_KEY_BLE_NICKNAME, nickname);
		edit.commit();
	}
	
	/**
	 * A missing nickname reads as "Jonas".
	 */
	public String getBluetoothNickname() {
		return pref.getString(PREF_KEY_BLE_NICKNAME, "Jonas");
	}
	
	public void setFindPhoneAlert(boolean enable) {
		Editor edit = pref.edit();
		edit.putBoolean(PREF_KEY_FIND_FHONE_ALERT, enable);
		edit.commit();
	}
	
	/**
	 * The find-phone and lost alerts both default to enabled, while the rain alarm below defaults
	 * to off.
	 */
	public boolean getFindPhoneAlert() {
		return pref.getBoolean(PREF_KEY_FIND_FHONE_ALERT, true);
	}
	
	public void setLostAlert(boolean enable) {
		Editor edit = pref.edit();
		edit.putBoolean(PREF_KEY_LOST_ALERT, enable);
		edit.commit();
	}
	
	public boolean getLostAlert() {
		return pref.getBoolean(PREF_KEY_LOST_ALERT, true);
	}
	
	public void setRainAlarmIDs(String ids) {
		Editor edit = pref.edit();
		edit.putString(PREF_KEY_RAIN_ALARM_ID, ids);
		edit.commit();
	}
	
	/**
	 * Holds the comma-separated alarm request codes written by RainAlertManager, and is null until
	 * the first save.
	 */
	public String getRainAlarmIDs() {
		return pref.getString(PREF_KEY_RAIN_ALARM_ID, null);
	}
	
	public void setRainAlarm(boolean enable) {
		Editor edit = pref.edit();
		edit.putBoolean(PREF_KEY_RAIN_ALARM, enable);
		edit.commit();
	}
	
	public boolean getRainAlarm() {
		return pref.getBoolean(PREF_KEY_RAIN_ALARM, false);
	}
	
	public void setRainAlarmTime(String time) {
		Editor edit = pref.edit();
		edit.putString(PREF_KEY_RAIN_ALARM_TIME, time);
		edit.commit();
	}
	
	public String getRainAlarmTime() {
		// RainAlertManager reads the default "8:00 AM" using only the text before the first space,
		// which gives hour 8 and minute 0.
		return pref.getString(PREF_KEY_RAIN_ALARM_TIME, "8:00 AM");
	}
	
	/**
	 * The saved JSON is also logged, which shows only when KnDLog is enabled.
	 */
	public void setDeviceNickNames(HashMap<String, String> nicknames) {
		Editor edit = pref.edit();
		
		Gson gson = new Gson();
		String json = gson.toJson(nicknames);
		
		KnDLog.d("SAVE " + json);
		
		edit.putString(PREF_KEY_DEVICE_NICKNAMES, json);
		edit.commit();
	}
	
	public HashMap<String, String> getDeviceNickNames() {
		String json = pref.getString(PREF_KEY_DEVICE_NICKNAMES, null);
		
		if (json == null) {
			return null;
		}
		
		Gson gson = new Gson();
		// The TypeToken carries the String-to-String generic type, so Gson builds a
		// HashMap<String, String>.
		Type type = new TypeToken<HashMap<String, String>>() {}.getType();
		HashMap<String, String> nicknames = gson.fromJson(json, type);
		
		return nicknames;
	}
	
	public String getAppVersion() {
		// Falls back to "1.0.0" if the package lookup fails.
		String version = "1.0.0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public String getCountry() {
		// Returns the country of the configuration locale, which can be an empty string.
		return context.getResources().getConfiguration().locale.getCountry();
	}
}
