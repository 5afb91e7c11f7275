/*
 * Side menu fragment hosted by MainActivity that lists the saved locations and links to the
 * settings screens. When its view is created, it reads the lost-alert flag and the app version
 * from PreferenceManager. It rebuilds the location list from PreferenceManager on every resume.
 * The lost-alert checkbox saves its state and notifies MainActivity, and MainActivity can set the
 * checkbox back through updateLostAlarm. Each menu row starts its own activity.
 */
package com.dralaro.jonas.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.adapter.LocationAdapter;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.ArrayList;

public class SideMenuFragment extends Fragment implements View.OnClickListener {
    ListView lv_side_location;
    LocationAdapter mAdapter;
    String mWoeid;
    MainActivity mActivity;
    CheckBox cb_lost_alert;
    ToggleButton tbtn_rain_test;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws ClassCastException. The reference is
        // kept for use by the listeners and onResume.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_side_menu, container, false);

        // The title typeface is applied across the whole inflated layout first; the calls further
        // down apply it again to some of its parts.
        StringUtil.setLayoutFontTypeFace(v, JonasApp.getTitleTypeFace());

        lv_side_location = (ListView) v.findViewById(R.id.lv_side_location);

        RelativeLayout rl_my_umbrella = (RelativeLayout) v.findViewById(R.id.rl_my_umbrella);
        RelativeLayout rl_edit_location = (RelativeLayout) v.findViewById(R.id.rl_edit_location);
        RelativeLayout rl_preferences = (RelativeLayout) v.findViewById(R.id.rl_preferences);
        RelativeLayout rl_rain_alert = (RelativeLayout) v.findViewById(R.id.rl_rain_alert);
        RelativeLayout rl_find_my_phone = (RelativeLayout) v.findViewById(R.id.rl_find_my_phone);
        RelativeLayout rl_about = (RelativeLayout) v.findViewById(R.id.rl_about);

        TextView tv_title = (TextView) v.findViewById(R.id.tv_setting_title);


        // Lost Alarm
        boolean isLostAlarm = PreferenceManager.getInstance(mActivity).getLostAlert();
        cb_lost_alert = (CheckBox) v.findViewById(R.id.cb_lost_alert);
        // The saved state is applied before the listener is attached, so building the view neither
        // writes the preference nor calls updateLostAlarmSetting.
        cb_lost_alert.setChecked(isLostAlarm);
        cb_lost_alert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceManager.getInstance(mActivity).setLostAlert(b);
                mActivity.updateLostAlarmSetting(b);
            }
        });

        StringUtil.setLayoutFontTypeFace(rl_my_umbrella, JonasApp.getTitleTypeFace());
        StringUtil.setLayoutFontTypeFace(rl_edit_location, JonasApp.getTitleTypeFace());
        StringUtil.setSingleViewFontTypeFace(tv_title, JonasApp.getTitleTypeFace());

        rl_my_umbrella.setOnClickListener(this);
        rl_edit_location.setOnClickListener(this);
        rl_preferences.setOnClickListener(this);
        rl_rain_alert.setOnClickListener(this);
        rl_find_my_phone.setOnClickListener(this);
        rl_about.setOnClickListener(this);

        //Display current app version at setting menu
        TextView versionTextView = (TextView) v.findViewById(R.id.version);
        // The label is the version string resource, a space, and then the stored app version.
        String version = PreferenceManager.getInstance(getActivity()).getAppVersion();
        versionTextView.setText(getString(R.string.version) + " " + version);

        tbtn_rain_test = (ToggleButton) v.findViewById(R.id.tbtn_rain_test);
        // The rain test toggle stays in the layout but is hidden as soon as the view is created.
        tbtn_rain_test.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter and the click listener are rebuilt on every resume, so locations added or
        // removed on other screens appear when the menu comes back.
        ArrayList<String> locations = PreferenceManager.getInstance(mActivity).getLocations();
        mAdapter = new LocationAdapter(mActivity, locations);
        lv_side_location.setAdapter(mAdapter);
        lv_side_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row position is passed as the page index to moveToPage.
                mActivity.moveToPage(i);
            }
        });
        mAdapter.refreshAdapter();
    }

    /**
     * setChecked fires the checkbox listener only when the state actually changes, and that
     * listener saves the value and calls updateLostAlarmSetting on MainActivity again.
     */
    public void updateLostAlarm(boolean b) {
        cb_lost_alert.setChecked(b);
    }

    @Override
    public void onClick(View view) {
        // Each row starts one screen with an explicit Intent built on the host activity, and no
        // extras are passed.
        switch (view.getId()) {
            case R.id.rl_my_umbrella: {
                Intent intent = new Intent(mActivity, MyUmbrella.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_edit_location: {
                Intent intent = new Intent(mActivity, EditLocation.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_preferences: {
                Intent intent = new Intent(mActivity, SettingPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_rain_alert: {
                Intent intent = new Intent(mActivity, RainAlertSetting.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_find_my_phone: {
                Intent intent = new Intent(mActivity, FindMyPhone.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_about: {
                Intent intent = new Intent(mActivity, AboutActivity.class);
                startActivity(intent);
                break;
            }
        }
    }
}
