/*
 * Shows one city's current weather, its forecast list, the umbrella's display name and the
 * Bluetooth connection state. The city arrives as a "woeid:city, region" argument that onCreate
 * splits; onCreate also registers a receiver for connect and disconnect broadcasts, which
 * onDestroy unregisters. onCreateView binds the views and wires the buttons. onActivityCreated
 * then polls the activity's weatherHash until a response for this woeid appears and renders it
 * with updateWeather. Fields set by that first render (conditionCode, conditionText) decide
 * whether onResume and the receiver may rewrite the main info line, and isDettach stops late
 * renders once the view is gone.
 */
package com.dralaro.jonas.ui;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.adapter.ForcastAdapter;
import com.dralaro.jonas.bluetooth.KnBluetoothLeService;
import com.dralaro.jonas.bluetooth.KnBluetoothManager;
import com.dralaro.jonas.common.KnDLog;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.common.WeatherDataTable;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.yql.weather.Condition;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

public class WeatherFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "WeatherFragment";
    String woeid;
    String location;
    String cityName;
    MainActivity mActivity;
    public static volatile int locationCount = 0;
    RelativeLayout rl_currently_view;

    TextView tv_time;
    TextView tv_main_info;
    CheckBox cb_alarm;
    Button btn_connect_unbrella;
    TextView tv_currently_weather;
    TextView tv_current_temp;
    TextView tv_min_temp;
    TextView tv_max_temp;
    TextView tv_connection_state;

    ImageView iv_currently_weather;
    ImageView iv_currently_weather_right;
    ListView lv_forcast;

    /**
     * Stays null until updateWeather has rendered a condition; onResume and the connected
     * broadcast test it so they never format the main info line before conditionText has a value.
     */
    String conditionCode = null;
    String conditionText = null;


    ProgressBar spinner;
    /**
     * Set in onDestroyView and cleared in onCreateView. A delayed poll that fires after the view is
     * destroyed stops there, leaving the weather for the next view, and touches no views.
     */
    private volatile boolean isDettach = false;

    /**
     * The argument must hold a colon and, after it, the city name before any comma: "12345:Paris,
     * France" gives woeid "12345" and cityName "Paris".
     */
    public static Fragment create(String location) {
        Fragment fragment = new WeatherFragment();
        Bundle bundle = new Bundle();
        bundle.putString("location", location);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = getArguments().getString("location");
        // A location with no colon makes split[1] throw ArrayIndexOutOfBoundsException here.
        String[] split = location.split(":");
        woeid = split[0];
        cityName = split[1].split(",")[0].trim();
        // The host must be a MainActivity, or this cast throws; weatherHash, the side menu and the
        // alarm callback are all reached through it.
        mActivity = (MainActivity) getActivity();

        // 연결 중, 해제 메시지를 받을 수 있도록 브로드캐스트 리시버 설정
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KnBluetoothManager.UI_ACTION_BLE_CONNECTED);
        intentFilter.addAction(KnBluetoothManager.UI_ACTION_BLE_DISCONNECTED);
        // Registered on the activity, so it receives broadcasts even while the view is not shown;
        // it must be unregistered with the same receiver object in onDestroy.
        getActivity().registerReceiver(bleStatusReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(bleStatusReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        isDettach = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Polling starts here rather than in onCreate because it renders into views that
        // onCreateView has already bound.
        fetchWeatherFromActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (conditionCode != null) {
            updateUsername();
        }
    }

    /*
    UI 업데이트 전용 리스너
     */
    private final BroadcastReceiver bleStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // On connect, refresh the name from preferences (only once weather is shown), then
            // swap the connect button for the connection-state text.
            if (action.equals(KnBluetoothManager.UI_ACTION_BLE_CONNECTED)) {
                if (conditionCode != null) {
                    updateUsername();
                }

                btn_connect_unbrella.setVisibility(View.GONE);
                tv_connection_state.setVisibility(View.VISIBLE);
            } else if (action.equals(KnBluetoothManager.UI_ACTION_BLE_DISCONNECTED)) {
                // On disconnect the saved nickname is ignored and the default umbrella name is
                // always shown.
                String result = getString(R.string.default_umrella_name);
                if (conditionCode != null) {
                    tv_main_info.setText(mActivity.getString(R.string.city_main_info, result, cityName, conditionText));
                }

                btn_connect_unbrella.setVisibility(View.VISIBLE);
                tv_connection_state.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Takes the saved Bluetooth nickname, falls back to the default name when it is null or empty
     * or when the service is not connected, and rebuilds the main info line from that name, cityName
     * and the last conditionText.
     */
    private void updateUsername() {
        KnDLog.d("OnResume");
        String result = PreferenceManager.getInstance(mActivity).getBluetoothNickname();

        if (result == null || result.length() == 0)
            result = getString(R.string.default_umrella_name);

        KnDLog.d("name : " + result + ", " + KnBluetoothLeService.mConnectionState);

        if (KnBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            result = getString(R.string.default_umrella_name);
        }

        tv_main_info.setText(mActivity.getString(R.string.city_main_info, result, cityName, conditionText));
    }


    private void fetchWeatherFromActivity() {
        if (isDettach) {
            return;
        }
        WeatherResponseObject weather;
        // Retries every 1500 ms through a Handler on the calling (main) thread until the activity
        // has stored a response for this woeid, or the view is gone. For example, data stored 2 s
        // after the first check misses the checks at 0 s and 1.5 s and is rendered at 3 s. After
        // rendering, the entry is set to null, so a later call waits for a fresh response instead
        // of showing the old one again.
        weather = mActivity.weatherHash.get(woeid);
        if (weather == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchWeatherFromActivity();
                }
            }, 1500);
        } else {
            updateWeather(weather);
            mActivity.weatherHash.put(woeid, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        isDettach = false;
        View rootView = inflater.inflate(R.layout.fragment_weather, container, false);
        // The regular typeface goes on the whole tree first; the title and temperature views are
        // then overridden one by one, so this call must stay before them.
        StringUtil.setLayoutFontTypeFace((ViewGroup) rootView, JonasApp.getRegularTypeFace());

        TextView textViewTitle = (TextView) rootView.findViewById(R.id.tv_forcast_title);
        textViewTitle.setText(R.string.forecast);
        StringUtil.setSingleViewFontTypeFace(textViewTitle, JonasApp.getTitleTypeFace());

        RelativeLayout rl_weather_main = (RelativeLayout) rootView.findViewById(R.id.rl_weather_main);
        ImageButton ib_menu = (ImageButton) rootView.findViewById(R.id.ib_menu);
        boolean alarmChecked = PreferenceManager.getInstance(mActivity).getLostAlert();

        cb_alarm = (CheckBox) rootView.findViewById(R.id.cb_alarm);
        cb_alarm.setChecked(alarmChecked);

        // Each toggle saves the lost-alert preference and tells the activity, so the stored value
        // and the activity's alarm stay in step.
        cb_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getInstance(mActivity).setLostAlert(isChecked);
                mActivity.updateLostAlarmSetting(isChecked);
            }
        });
        btn_connect_unbrella = (Button) rootView.findViewById(R.id.btn_connect_unbrella);

        TextView tv_location_name = (TextView) rootView.findViewById(R.id.tv_location_name);
        tv_time = (TextView) rootView.findViewById(R.id.tv_time);
        tv_main_info = (TextView) rootView.findViewById(R.id.tv_main_info);


        tv_location_name.setText(cityName);
        // 현재 날씨 관련 텍스트뷰 텍스트 설정
        tv_currently_weather = (TextView) rootView.findViewById(R.id.tv_currently_weather);
        iv_currently_weather = (ImageView) rootView.findViewById(R.id.iv_currently_weather);
        iv_currently_weather_right = (ImageView) rootView.findViewById(R.id.iv_currently_weather_right);
        tv_max_temp = (TextView) rootView.findViewById(R.id.tv_max_temp);
        tv_min_temp = (TextView) rootView.findViewById(R.id.tv_min_temp);
        tv_current_temp = (TextView) rootView.findViewById(R.id.tv_current_temp);
        tv_connection_state =  (TextView) rootView.findViewById(R.id.tv_connection_state);
        lv_forcast = (ListView) rootView.findViewById(R.id.lv_forcast);
        rl_currently_view = (RelativeLayout) rootView.findViewById(R.id.rl_currently_view);
        spinner = (ProgressBar) rootView.findViewById(R.id.progressBar);


        StringUtil.setSingleViewFontTypeFace(tv_current_temp, JonasApp.getUltimaTypeFace());
        StringUtil.setSingleViewFontTypeFace(tv_min_temp, JonasApp.getUltimaTypeFace());
        StringUtil.setSingleViewFontTypeFace(tv_max_temp, JonasApp.getUltimaTypeFace());

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;


        // Screen height minus 48 dp converted to pixels: with density 3.0 on a 1920 px screen,
        // 1920 - 144 = 1776.
        rl_weather_main.getLayoutParams().height = (int) (heightPixels - 48*metrics.density);


        // 버튼 클릭 리스너 설정
        ib_menu.setOnClickListener(this);
        btn_connect_unbrella.setOnClickListener(this);


        // Initial visibility follows the static service state when the view is built; after that
        // the broadcast receiver keeps it updated.
        if (KnBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            btn_connect_unbrella.setVisibility(View.GONE);
            tv_connection_state.setVisibility(View.VISIBLE);

        } else {
            btn_connect_unbrella.setVisibility(View.VISIBLE);
            tv_connection_state.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Returns early if the view is destroyed or the response has no condition; in both cases the
     * spinner stays visible and conditionCode is left unchanged.
     */
    public void updateWeather(WeatherResponseObject weather) {
        if (isDettach) {
            return;
        }
        Condition condition = weather.getCondition();
        if (condition == null) {
            return;
        }

        /*
        업데이트 시간 동적으로 설정
         */
        String timeString = weather.timeString();
        tv_time.setText(String.format(getString(R.string.last_updated_time), timeString));

        /*
         현재 아이콘 표시
         code에 따라서 아이콘 변경
         */
        Drawable currentDraw = ContextCompat.getDrawable(getActivity(),
                WeatherDataTable.MainWeatherTable[Integer.parseInt(condition.code)]);
        // condition.code is parsed to an int index into MainWeatherTable, so a non-numeric or
        // out-of-range code throws. Two getDrawable calls give each view its own Drawable
        // instance.
        Drawable currentImageViewDraw = ContextCompat.getDrawable(getActivity(),
                WeatherDataTable.MainWeatherTable[Integer.parseInt(condition.code)]);

        iv_currently_weather.setBackground(currentDraw);
        iv_currently_weather_right.setImageDrawable(currentImageViewDraw);


        /*
        최고, 최저, 현재 온도 업데이트
         */
        String type = PreferenceManager.getInstance(mActivity).getTempDisplayType();
        // High and low come from the first forecast entry; the strings are parsed as floats and
        // converted by StringUtil.convertToC according to the saved display type.
        tv_max_temp.setText(mActivity.getString(R.string.tv_max_temp, StringUtil.convertToC(type, Float.parseFloat(weather.forecasts[0].high))));
        tv_min_temp.setText(mActivity.getString(R.string.tv_min_temp, StringUtil.convertToC(type, Float.parseFloat(weather.forecasts[0].low))));
        tv_current_temp.setText(mActivity.getString(
                R.string.tv_currently_temp, StringUtil.convertToC(type, Float.parseFloat(condition.temp))));


        // 텍스트 표시
        String username = PreferenceManager.getInstance(mActivity).getBluetoothNickname();

        // An empty nickname falls back to the default umbrella name.
        if (username.isEmpty()) {
            username = getString(R.string.default_umrella_name);
        }

        // Kept for updateUsername, which reuses conditionText when the name changes later without
        // new weather data.
        conditionCode = condition.code;
        conditionText = getString(WeatherDataTable.WeatherCodeTextTable[Integer.parseInt(condition.code)]);

        tv_main_info.setText(mActivity.getString(R.string.city_main_info, username, cityName, conditionText));
        tv_currently_weather.setText(conditionText);

        // Condition texts of 10 or more characters shrink both this label and the connection-state
        // label to 12 sp.
        if (tv_currently_weather.getText().length() >= 10) {
            tv_currently_weather.setTextSize(12);
            tv_connection_state.setTextSize(12);
        }


        //日割り
        lv_forcast.setFocusable(false);
        // A new adapter is built on every render, so the list always shows the forecasts array of
        // the latest response.
        lv_forcast.setAdapter(new ForcastAdapter(mActivity, weather.forecasts));

        // spinner off
        spinner.setVisibility(View.GONE);
    }


    /**
     * setChecked fires the checkbox listener when the state changes, which saves the preference
     * and calls mActivity.updateLostAlarmSetting again; cb_alarm is only set after onCreateView.
     */
    public void updateLostAlarm(boolean isChecked) {
        cb_alarm.setChecked(isChecked);
    }

    /*
    일반 클릭 리스너
     */
    @Override
    public void onClick(View v) {

        // Dispatches on view id: the menu button opens the activity's side menu, and the connect
        // button starts the MyUmbrellaPair activity.
        switch (v.getId()) {
            case R.id.ib_menu:
                mActivity.openSideMenu();
                break;
            case R.id.btn_connect_unbrella:
                Intent intent = new Intent(mActivity, MyUmbrellaPair.class);
                startActivity(intent);
                break;
        }

    }


}
