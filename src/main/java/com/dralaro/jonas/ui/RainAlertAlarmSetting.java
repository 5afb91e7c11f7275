/*
 * Screen for the rain alert that shows the saved alarm time and the saved locations and lets the
 * user pick a new time in a TimePickerDialog, which is stored as text. Back returns RESULT_OK with
 * an empty intent. In onDestroy the alarms are cancelled when the rain alarm is off, or
 * rescheduled through RainAlertManager with the stored time when it is on.
 */
package com.dralaro.jonas.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.adapter.AlertLocationAdapter;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.manager.RainAlertManager;

import java.util.ArrayList;
import java.util.Calendar;

public class RainAlertAlarmSetting extends BaseActivity implements View.OnClickListener {
	private TextView tv_time_setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rain_alert_alarm_setting);

		ImageButton ib_alarm_back = (ImageButton) findViewById(R.id.ib_alarm_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time_setting = (TextView) findViewById(R.id.tv_time_setting);
		StringUtil.setSingleViewFontTypeFace(tv_title, JonasApp.getTitleTypeFace());
		ListView lv_location = (ListView) findViewById(R.id.lv_location);

		tv_title.setText(getString(R.string.default_alert_name));
		String time = PreferenceManager.getInstance(this).getRainAlarmTime();
		// With no saved time, the text from the layout stays.
		if (time != null) {
			tv_time_setting.setText(time);
		}

		tv_time_setting.setOnClickListener(this);

		ib_alarm_back.setOnClickListener(this);
		ArrayList<String> locations = PreferenceManager.getInstance(this).getLocations();
		// AlertLocationAdapter gets the same location list that MainActivity reads.
		lv_location.setAdapter(new AlertLocationAdapter(this, locations));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_alarm_back:
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;

		case R.id.tv_time_setting:
			final Calendar c = Calendar.getInstance();
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);

			// The dialog starts at the current time in 12-hour mode (the last argument is
			// is24HourView).
			TimePickerDialog dialog = new TimePickerDialog(this, listener, mHour, mMinute, false);

			dialog.show();

			break;
		}

	}

	private TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			String amPM = "";
			if(hourOfDay >= 12){
				amPM = getString(R.string.PM);
			} else {
				amPM = getString(R.string.AM);
			}
			// The hour stays in 0-23 and only the suffix changes: 14:05 gives "14:05 " plus the PM
			// string, and 9:07 gives "09:07 " plus the AM string. This exact text is what
			// RainAlertManager later receives.
			String time = String.format("%02d:%02d %s", hourOfDay, minute, amPM);
			tv_time_setting.setText(time);
			PreferenceManager.getInstance(RainAlertAlarmSetting.this).setRainAlarmTime(time);

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every exit, so a time picked here is applied even if the alarm switch was not
		// touched on this screen.
		if(!PreferenceManager.getInstance(this).getRainAlarm()){
			RainAlertManager.getInstance().cancelAllRainAlarms(this);
		}else{
			String alarmTime = PreferenceManager.getInstance(this).getRainAlarmTime();
			RainAlertManager.getInstance().updateRaintAlerm(alarmTime, getApplicationContext());
		}
	}
}
