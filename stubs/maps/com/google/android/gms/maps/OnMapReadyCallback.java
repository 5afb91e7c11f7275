// Stand-in for Google Play services' maps API (the map is drawn by Google Play services, which no
// machine here has): only what FindUmbrella calls, showing the marker and camera as text.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
