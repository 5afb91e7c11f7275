package com.dralaro.jonas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralaro.jonas.ui.AlertPopupActivity;

/**
 * Receives the rain alarms that RainAlertManager sets and opens the rain popup for the alarm's
 * city.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent popup = new Intent(context, AlertPopupActivity.class);
        popup.setAction(AlertPopupActivity.POPUP_ACTION_RAIN_ALERT);
        popup.putExtra("city", intent.getStringExtra("city"));
        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(popup);
    }
}
