package com.dralaro.jonas.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The phone's position as its enabled location providers last knew it, read once when this is
 * made, and the prompt that sends the user to the location settings when there is none.
 */
public class GPSManager {
    private final Context mContext;
    private Location mLocation = null;

    public GPSManager(Context context) {
        mContext = context;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The newest fix of all providers wins.
            if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
                mLocation = location;
            }
        }
    }

    /**
     * Null when no enabled provider knows a position.
     */
    public Location getLocation() {
        return mLocation;
    }

    public boolean isGetLocation() {
        return mLocation != null;
    }

    public void showSettingsAlert(String title, String message, String setting, String cancel) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
