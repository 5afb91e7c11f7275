/*
 * Forwards the phone's SMS and call-state broadcasts to the KnBluetoothManager singleton. An
 * incoming SMS calls sendReceiveSms and stops there. Any other intent is read for its call state:
 * ringing calls sendIncommingCall and idle calls sendFinishCall.
 */
package com.dralaro.jonas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.dralaro.jonas.bluetooth.KnBluetoothManager;

/**
 * Tells the umbrella of the phone's calls and messages: ringing, a call ending, an SMS arriving.
 */
public class PhoneEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            KnBluetoothManager.getInstance().sendReceiveSms();
            return;
        }

        // Off-hook, or an intent with no state extra, matches neither branch, so nothing is sent.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            KnBluetoothManager.getInstance().sendIncommingCall();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            KnBluetoothManager.getInstance().sendFinishCall();
        }
    }
}
