// Stand-in for Google Play services' maps API (the map is drawn by Google Play services, which no
// machine here has): only what FindUmbrella calls, showing the marker and camera as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera position: where it looks and how near.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
