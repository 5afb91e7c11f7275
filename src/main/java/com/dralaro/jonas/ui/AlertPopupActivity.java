/*
 * Full-screen alert that turns the screen on and shows over the lock screen for one of three
 * intent actions: finding the phone, umbrella disconnection, or a rain warning. onCreate picks the
 * layout by action, and every branch ends in playSoundAndVibeate, which plays a bundled sound on
 * the activity's single MediaPlayer and vibrates for ten seconds. The disconnect view also shows
 * the stored lost position and time, and it can open the map screen. Sound and vibration are
 * stopped in onDestroy and before the map-unsupported dialog. A missing or unknown action closes
 * the activity at once.
 */
package com.dralaro.jonas.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.GPSManager;
import com.dralaro.jonas.manager.PreferenceManager;

import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Handles alert popups
 */
public class AlertPopupActivity extends Activity {
    public static final String TAG = "AlertPopupActivity";
    /**
     * The launcher must set one of these actions. onCreate compares the intent action against
     * exactly these strings and finishes for anything else.
     */
    public static final String POPUP_ACTION_DISCONNECT  = "com.dralaro.jonas.disconnect";
    public static final String POPUP_ACTION_FIND_PHONE  = "com.dralaro.jonas.findphone";
    public static final String POPUP_ACTION_RAIN_ALERT  = "com.dralaro.jonas.rainalert";

    /**
     * There is one player per activity instance. Each create method feeds it a data source once,
     * and onDestroy stops and releases it.
     */
    private MediaPlayer player = new MediaPlayer();
    /**
     * Assigned only after playback has started, so null means vibration was never begun and there
     * is nothing to cancel.
     */
    Vibrator viberator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Window win = getWindow();
        // The flags are added before super.onCreate and before any content is set. This lets the
        // popup wake the screen and appear above the keyguard when the device is locked.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // There is nothing to show without an action. Returning here also skips the title and
        // back-button lookups, which need a layout to have been set.
        if(action == null || action.isEmpty()){
            finish();
            return;
        }

        if(action.equals(POPUP_ACTION_FIND_PHONE)) {
            createFindMyPhoneView();
        } else if(action.equals(POPUP_ACTION_DISCONNECT)) {
            createDisconnectView();
        } else if(action.equals(POPUP_ACTION_RAIN_ALERT)) {
            String cityName = null;
            if (getIntent() != null && getIntent().getExtras() != null) {
                // The city extra is optional. A null value reaches createRainAlertView, which
                // substitutes its own fallback.
                cityName = getIntent().getExtras().getString("city");
            }
            createRainAlertView(cityName);
        } else {
            finish();
            return;
        }

        // These lookups run for every action, so all three popup layouts must contain alert_title
        // and ib_back.
        final TextView tv_title             = (TextView) findViewById(R.id.alert_title);
        StringUtil.setSingleViewFontTypeFace(tv_title, JonasApp.getTitleTypeFace());

        final View ib_back = findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Zero animation resources make the popup vanish without a transition.
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (player != null && player.isPlaying()){
            player.stop();
        }
        if (player != null) {
            player.release();
        }

        if(viberator != null){
            viberator.cancel();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            overridePendingTransition(0, 0);

            // super.onKeyDown is not called for back, so the exit always goes through finish with
            // no transition animation.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void createRainAlertView(String cityName) {
        setContentView(R.layout.activity_rain_popup);

        if (cityName == null) {
            // With no city extra, the rain_popup_text format receives "It" in place of the city
            // name.
            cityName = "It";
        }

        TextView tv_message = (TextView) findViewById(R.id.reain_alert_message);
        tv_message.setText(String.format(getString(R.string.rain_popup_text), cityName));

        playSoundAndVibeate();
    }

    private void createFindMyPhoneView() {
        setContentView(R.layout.activity_findphone_popup);

        playSoundAndVibeate();
    }

    private void createDisconnectView() {
        setContentView(R.layout.activity_disconnect_popup);

        final TextView tv_umbrella_name             = (TextView) findViewById(R.id.tv_umbrella_name);
        String nickName = PreferenceManager.getInstance(this).getBluetoothNickname();
        tv_umbrella_name.setText(nickName);

        StringUtil.setSingleViewFontTypeFace(tv_umbrella_name, JonasApp.getTitleTypeFace());

        TextView tv_address = (TextView)findViewById(R.id.tv_address);

        GPSManager gps = new GPSManager(this);

        // When no location is available, only the settings prompt is shown and the address view
        // keeps its layout text. The click listener and the sound below still run.
        if (gps.isGetLocation() == false) {
            final String title      = getString(R.string.alert_title);
            final String alert      = getString(R.string.gps_enable_message);
            final String setting    = getString(R.string.alert_setting);
            final String cancel     = getString(R.string.alert_cancel);
            gps.showSettingsAlert(title, alert, setting, cancel);
        } else {
            // Order - 1. read from preference, 2. location of current device, and the current time if no lost time is stored
            float latitue = PreferenceManager.getInstance(this).getLostLatitue();
            float longitude = PreferenceManager.getInstance(this).getLostLongitude();
            // Coordinates of exactly 0,0 are treated as nothing stored, so the current device
            // position is used instead.
            if (latitue == 0 && longitude == 0) {
                Location l = gps.getLocation();
                latitue = (float)l.getLatitude();
                longitude = (float)l.getLongitude();
            }

            long lostTime = PreferenceManager.getInstance(this).getLostTime();

            // A stored time of zero or less means no loss time was recorded, so the current time
            // is shown.
            if(lostTime <= 0) {
                lostTime = System.currentTimeMillis();
            }

            // The text has two lines: "<lat, lng>", then the time formatted in the default locale
            // and time zone, ending with the zone name.
            String address =   "<" + latitue + ", " + longitude + ">"
                                + "\n"
                                + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss, z")).format(lostTime);

            tv_address.setText(address);
        }

        findViewById(R.id.disconnect_popup_location_ditail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For any country other than "CN", this popup finishes first so it is not left
                // behind the map, then opens FindUmbrella. For "CN", sound and vibration are
                // stopped, a dialog is shown instead, and the popup stays open.
                if (!PreferenceManager.getInstance(getApplicationContext()).getCountry().equals("CN")) {
                    finish();

                    Intent findUmbrella = new Intent(AlertPopupActivity.this, FindUmbrella.class);
                    startActivity(findUmbrella);
                } else {
                    if (player != null && player.isPlaying()){
                        player.stop();
                    }

                    if(viberator != null){
                        viberator.cancel();
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(AlertPopupActivity.this);

                    // The OK button has a null listener, so it only dismisses the dialog.
                    // setCancelable(false) keeps back from closing it.
                    dialog.setTitle(getApplicationContext().getString(R.string.alert_title))
                            .setMessage(getApplicationContext().getString(R.string.not_support_map_in_china))
                            .setCancelable(false)
                            .setPositiveButton(getApplicationContext().getString(R.string.alert_ok), null);

                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }
        });
        playSoundAndVibeate();
    }

    private void playSoundAndVibeate(){
        // The asset's offset and length are passed so the player reads just that file's bytes from
        // its descriptor. setDataSource may only be called once on this player, which holds
        // because each popup path calls this method once. If opening or preparing throws
        // IOException, the exception is swallowed and vibration never starts, because it comes
        // after playback.
        try{
            AssetFileDescriptor afd = getAssets().openFd("audio/findphone.mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.start();

            // Vibrate for 10 seconds
            viberator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            viberator.vibrate(10000);
        }catch (IOException e){
        }
    }

}
