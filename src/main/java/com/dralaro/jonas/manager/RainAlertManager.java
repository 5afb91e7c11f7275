/*
 * Schedules a wake-up alarm for each rainy forecast day of each saved location, at the user's
 * chosen time of day, after cancelling the alarms from the previous run. A single-thread executor
 * runs updates and cancels in the order they are submitted. A static counter supplies request
 * codes and is reset to 0 on each cancel. The codes in use are saved through PreferenceManager, so
 * a later run can rebuild the matching PendingIntents and cancel them.
 */
package com.dralaro.jonas.manager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dralaro.jonas.AlarmReceiver;
import com.dralaro.jonas.common.KnDLog;
import com.dralaro.jonas.yql.weather.Forecast;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RainAlertManager {
	private static final String TAG = "RainAlertManager";
	
	private static final RainAlertManager sharedInstance = new RainAlertManager();	
	/**
	 * Next free request code. It is read and changed only inside worker tasks.
	 */
	private static int alarmRequestCode = 0;	// base request code
	private ArrayList<String> rainyDays = null;	
	private NotificationManager notificationManager = null;
	/** Runs the updates and cancels one at a time, in the order they were asked for. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static RainAlertManager getInstance() {
		return sharedInstance;
	}
	
	private RainAlertManager() {
		
	}
	
	/**
	 * Work runs on the worker thread, which cancels the stored alarms before it registers new ones.
	 */
	public synchronized void updateRaintAlerm(final String alarmtime, final Context ctx) {
		// synchronized covers only the handing of the task to the executor; the work itself runs
		// later on the worker thread.
		worker.execute(new Runnable() {
			public void run() {
				// Cancelling first resets the counter to 0, so the new alarms reuse codes from 0
				// upward.
				cancelRainAlarms(ctx);
				
				rainyDays = getRainyDays(ctx);
				
				// When there are no rainy days, or below when there is no alarm time, the task
				// ends before the ID list is rewritten.
				if (rainyDays == null || rainyDays.isEmpty()) {
					return;
				}
				
				if (rainyDays.size() > 0) {
					if (alarmtime == null || alarmtime.isEmpty()) {		
						return;
					}
					
					// Only the text before the first space is split on ':', which yields the hour
					// and the minute.
					String[] s1 = alarmtime.split(" ");
					String[] time = s1[0].split(":");
					
					int hour = Integer.parseInt(time[0]);
					int min = Integer.parseInt(time[1]);
					
					StringBuffer sb = new StringBuffer();
					
					// set Alarms
					for(String rainydayinfo : rainyDays) {
						String[] rainyday = rainydayinfo.split(":");
						String city = rainyday[0];
						String daystr = rainyday[1];
						
						// split "dd MMM yyyy" into its parts
						String[] day = daystr.split(" ");
						
						String dd = day[0];
						String monthstr = day[1];
						String yyyy = day[2];
						
						
						// Rebuilds the moment in digits: at 8:00 the entry "City:dd Jun yyyy"
						// becomes "8 0 00 dd 6 yyyy", which the pattern below parses in the
						// default time zone.
						String alarmStringTime = hour + " " + min + " " + "00" + " " + dd + " " + getMonthNumber(monthstr) + " " + yyyy;
						
						try {
							Date date = new SimpleDateFormat("HH mm ss dd MM yyyy").parse(alarmStringTime);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							
							Calendar curCal = Calendar.getInstance();
							long diff = cal.getTimeInMillis() - curCal.getTimeInMillis();
							
							// Days whose alarm moment is at most one second ahead, including past
							// ones, are skipped.
							if (diff > 1000) {
								// Set Alarm if diff > 1sec
								rigisterRainAlarm(ctx, cal, city);
								// store the request code that was just used
								sb.append((alarmRequestCode - 1) + ",");
							}							
							
						} catch (ParseException e) {
							
						}
						
						// Logs every built time, whether or not an alarm was set.
						KnDLog.e("Rain Alarm : " + alarmStringTime);
					}
					
					// Replaces the stored list with only the codes set in this run.
					PreferenceManager.getInstance(ctx).setRainAlarmIDs(sb.toString());
				}
			}
		});
	}
	
	// Cancel All Registers Rain Alarms
	public void cancelAllRainAlarms(final Context ctx) {
		worker.execute(new Runnable() {
			public void run() {
				cancelRainAlarms(ctx);
			}
		});
	}

	private void cancelRainAlarms(Context ctx) {
		String ids = PreferenceManager.getInstance(ctx).getRainAlarmIDs();
		if (ids == null || ids.isEmpty()) {
			alarmRequestCode = 0;	// reset 
			return;
		}
		
		// String.split drops the trailing empty piece left by the final comma, so "0,1," yields
		// two codes.
		String[] arrays = ids.split(",");
		
		int[] reqCodes = new int[arrays.length];
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		for (int i = 0; i < arrays.length; i++) {
			reqCodes[i] = Integer.parseInt(arrays[i]);
			Intent intent = new Intent(ctx, AlarmReceiver.class);
			// An Intent for the same receiver with the same request code matches the PendingIntent
			// made at registration, because extras are not part of the match.
			PendingIntent sender = PendingIntent.getBroadcast(ctx, reqCodes[i],intent,0);
			am.cancel(sender);
			sender.cancel();
			
			KnDLog.d("Remove Rain Alarms : " + reqCodes[i]);
		}
		
		alarmRequestCode = 0;	// reset 
	}
	
	private void rigisterRainAlarm(Context ctx, Calendar cal, String city) {
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("city", city);
		// The post-increment gives this alarm the current code and then advances the counter,
		// which is why the caller records code minus one.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, alarmRequestCode++, intent, 0);

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

	}
	
	private int getMonthNumber(String month) {
		// An unrecognised name yields 1. Input comes from a Locale.US "MMM" format, so
		// three-letter English names are expected.
		int num = 1;
		
		month = month.toLowerCase();
		
		if (month.equals("jan")) {
			num = 1;
		} else if (month.equals("feb")) {
			num = 2;
		} else if (month.equals("mar")) {
			num = 3;
		} else if (month.equals("apr")) {
			num = 4;
		} else if (month.equals("may")) {
			num = 5;
		} else if (month.equals("jun")) {
			num = 6;
		} else if (month.equals("jul")) {
			num = 7;
		} else if (month.equals("aug")) {
			num = 8;
		} else if (month.equals("sep")) {
			num = 9;
		} else if (month.equals("oct")) {
			num = 10;
		} else if (month.equals("nov")) {
			num = 11;
		} else if (month.equals("dec")) {
			num = 12;
		}
		
		return num;
	}
	
	private ArrayList<String> getRainyDays(Context ctx) {
		ArrayList<String> result = new ArrayList<String>();
		
		ArrayList<String> locations = PreferenceManager.getInstance(ctx).getLocations();
		
		if (locations == null) {
			return result;
		}
		
		for (String location : locations) {
			// Each entry reads as "woeid:Name, rest", and the trimmed text before the first comma
			// is taken as the city.
			String[] ss = location.split(":");
			String woeid = ss[0];
			String locationName = ss[1];
			
			String[] sss = locationName.split(",");
			String cityName = sss[0].trim();
			
			WeatherResponseObject weather = PreferenceManager.getInstance(ctx).getWeahter(woeid);
			
			if (weather != null) {
				Forecast[] forecasts = weather.forecasts;
				for (Forecast forecast : forecasts) {
					if (forecast.isRainyDay()) {
						// forecast.date is read as epoch seconds, scaled to milliseconds and
						// formatted in the default time zone. A location without cached weather
						// adds nothing.
						Date date = new Date(Long.parseLong(forecast.date) * 1000);
						SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.US);
						String info = format.format(date);
						result.add(cityName + ":" + info);
					}
				}				
			}			
		}
		
		return result;
	}
}
