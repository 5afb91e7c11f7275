// Stand-in for Google Play services' maps API (the map is drawn by Google Play services, which no
// machine here has): only what FindUmbrella calls, showing the marker and camera as text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps the marker and the camera it is given and writes them in the map fragment's view.
 */
public final class GoogleMap {
    private final TextView mView;
    private MarkerOptions mMarker;
    private CameraUpdate mCamera;

    GoogleMap(TextView view) {
        mView = view;
    }

    public void addMarker(MarkerOptions options) {
        mMarker = options;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        if (mMarker != null) {
            text.append("Marker ").append(mMarker.getPosition()).append(", icon ")
                    .append(mView.getResources().getResourceEntryName(mMarker.getIcon().resourceId)).append('\n');
        }
        if (mCamera != null) {
            text.append("Camera ").append(mCamera.target).append(", zoom ").append(mCamera.zoom);
        }
        mView.setText(text);
    }
}
