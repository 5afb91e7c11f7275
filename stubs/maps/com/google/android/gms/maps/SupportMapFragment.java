// Stand-in for Google Play services' maps API (the map is drawn by Google Play services, which no
// machine here has): only what FindUmbrella calls, showing the marker and camera as text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The map's fragment: its view is a plain text view that its GoogleMap writes in.
 */
public class SupportMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(inflater.getContext());
    }

    /**
     * Hands the map over on the UI thread, after the caller has returned.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(new GoogleMap((TextView) getView()));
            }
        });
    }
}
