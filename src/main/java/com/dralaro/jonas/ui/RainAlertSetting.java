/*
 * Screen that turns rain alerts on or off and shows the saved alert time together with the number
 * of saved locations. The checkbox writes the flag to PreferenceManager. Turning it off cancels
 * every rain alarm through RainAlertManager, and turning it on reschedules them from the stored
 * alarm time. The time button opens RainAlertAlarmSetting. The label is rebuilt in onResume, so a
 * time chosen there shows when this screen comes back.
 */
package com.dralaro.jonas.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.common.KnDLog;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.manager.RainAlertManager;

import java.util.ArrayList;

public class RainAlertSetting extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RainAlertSetting.class.getSimpleName();
    private Button btn_setting_morning;
    private CheckBox cb_rain_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rain_alert_setting);
        StringUtil.setSingleViewFontTypeFace((TextView) findViewById(R.id.tv_edit_location_title), JonasApp.getTitleTypeFace());

        btn_setting_morning = (Button) findViewById(R.id.btn_setting_morning);
        cb_rain_setting = (CheckBox) findViewById(R.id.cb_rain_setting);
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_rain_back);

        btn_setting_morning.setOnClickListener(this);
        ib_back.setOnClickListener(this);

        // The stored flag is applied before the listener below is attached, so showing the saved
        // state neither saves it again nor reschedules alarms.
        boolean isRainAlarm = PreferenceManager.getInstance(this).getRainAlarm();
        cb_rain_setting.setChecked(isRainAlarm);

        cb_rain_setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceManager.getInstance(RainAlertSetting.this).setRainAlarm(b);
                KnDLog.d("Save Rain Alarm : " + b);
                // Turning the alert off cancels all alarms and returns at once; turning it on
                // schedules them again with whatever time is stored at that moment.
                if (!b) {
                    RainAlertManager.getInstance().cancelAllRainAlarms(getApplicationContext());
                    return;
                }

                // start alarm all locations//
                RainAlertManager.getInstance().updateRaintAlerm(PreferenceManager.getInstance(RainAlertSetting.this).getRainAlarmTime(), getApplicationContext());
            }
        });
    }

    private void updateAlarmText() {
        ArrayList<String> locations = PreferenceManager.getInstance(this).getLocations();
        String time = PreferenceManager.getInstance(RainAlertSetting.this).getRainAlarmTime();
        // With no stored time, the button keeps its layout text. Otherwise a time of "07:30" with
        // two saved locations gives "07:30, 2 " followed by the location string resource.
        if (time != null) {
            time += ", " + locations.size() + " " + getString(R.string.location);
            btn_setting_morning.setText(time);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_setting_morning:
                startActivity(new Intent(this, RainAlertAlarmSetting.class));
                break;
            case R.id.ib_rain_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only the first, so the label always reflects
        // the current preferences.
        updateAlarmText();
    }
}
