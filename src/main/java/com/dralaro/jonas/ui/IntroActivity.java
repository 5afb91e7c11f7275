/*
 * Splash screen that waits three seconds. If no location is saved, it then opens MainActivity with
 * the add-location action. It finishes itself either way.
 */
package com.dralaro.jonas.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dralaro.jonas.R;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.ArrayList;

/**
 * Displays intro activity view
 */
public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Open the add-location screen when no location is saved
                if (isEmptyLocationList()) {
                    Intent i = new Intent(IntroActivity.this, MainActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the
                    // task and delivers the addLocation action to it, instead of creating a second
                    // copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setAction(MainActivity.ACTION_ADD_LOCATION);
                    startActivity(i);
                }

                // When locations exist, nothing is started here and the intro only closes.
                finish();
            }
        }, 3000);
    }

    private boolean isEmptyLocationList() {
        ArrayList<String> locations = PreferenceManager.getInstance(this).getLocations();

        // A null list counts as empty, the same as a list with no entries.
        if (locations == null || locations.size() <= 0) {
            return true;
        }

        return false;
    }
}
