/*
 * Shows where the umbrella was last seen on a map. onCreate fills in the nickname, prompts for
 * location settings if needed, resolves the coordinates to show, and starts loading the map
 * asynchronously. onMapReady later drops a marker there. Coordinates come first from the stored
 * lost position, then from the current GPS fix, then from fixed fallback values. The same
 * coordinates and the lost time, or the current time, are also printed as text.
 */
package com.dralaro.jonas.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.GPSManager;
import com.dralaro.jonas.manager.PreferenceManager;

import java.text.SimpleDateFormat;

/**
 * Displays find umbrella map view
 */
public class FindUmbrella extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {
   private final static String    TAG = "FindUmbrella";
   /**
    * Overwritten in onCreate with the resolved position, which onMapReady then reads.
    */
   private LatLng mLatlng = new LatLng(126.977969, 37.566535);

   SupportMapFragment mapFragment;
   private GPSManager mGps;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_find_umbrella);

      final TextView tv_find_title      = (TextView) findViewById(R.id.tv_find_title);
      final ImageButton ib_back         = (ImageButton) findViewById(R.id.ib_back);
      final TextView tv_address         = (TextView) findViewById(R.id.tv_address);
      final TextView tv_umbrella_name   = (TextView) findViewById(R.id.tv_umbrella_name);

      String nickName = PreferenceManager.getInstance(this).getBluetoothNickname();
      // Both a null and an empty nickname fall back to the default name resource.
      if (nickName == null || nickName.length() == 0) {
         nickName = getString(R.string.default_umrella_name);
      }

      tv_umbrella_name.setText(nickName);

      StringUtil.setSingleViewFontTypeFace(tv_find_title, JonasApp.getTitleTypeFace());

      mGps = new GPSManager(this);

      // Processing continues after the settings prompt, and the fallback chain below still yields
      // coordinates.
      if(mGps.isGetLocation() == false) {
         final String title = getString(R.string.alert_title);
         final String alert = getString(R.string.gps_enable_message);
         final String setting = getString(R.string.alert_setting);
         final String cancel = getString(R.string.alert_cancel);
         mGps.showSettingsAlert(title, alert, setting, cancel);
      }

      mapFragment = (SupportMapFragment) getSupportFragmentManager()
              .findFragmentById(R.id.map);

      // Loading is asynchronous. onMapReady uses mLatlng, which is assigned later in this method.
      mapFragment.getMapAsync(this);

      ib_back.setOnClickListener(this);

      float latitue = PreferenceManager.getInstance(this).getLostLatitue();
      float longitude = PreferenceManager.getInstance(this).getLostLongitude();
      // Coordinates of exactly 0,0 are treated as no stored position.
      if (latitue == 0 && longitude == 0) {
         Location l = mGps.getLocation();
         // With no GPS fix either, fixed fallback coordinates are used so the map and the text
         // always have a position.
         if (l == null) {
            // default location
            l = new Location("");
            l.setLatitude(37.422081);
            l.setLongitude(-122.08284);
         }

         latitue = (float)l.getLatitude();
         longitude = (float)l.getLongitude();
      }

      mLatlng = new LatLng(latitue, longitude);

      long lostTime = PreferenceManager.getInstance(this).getLostTime();
      // A stored time of zero or less means none was recorded, so the current time is shown.
      if(lostTime <= 0) {
         lostTime = System.currentTimeMillis();
      }

      // Same two-line layout as the disconnect popup: "<lat, lng>", then the time in the default
      // locale and time zone.
      String address =     "<" + latitue + ", " + longitude + ">"
              + "\n"
              + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss, z")).format(lostTime);

      tv_address.setText(address);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onClick(View v) {
      switch(v.getId()) {
         case R.id.ib_back:
               finish();
            break;
      }
   }

   @Override
   public void onMapReady(GoogleMap googleMap) {
      // Add a marker at the lost location and move the camera.
      googleMap.addMarker(new MarkerOptions()
              .position(mLatlng)
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.jonas_location_samll)));
      // Zoom level 15, centred on the marker.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatlng , 15));
   }
}
