/*
 * Lists saved locations for editing, up to a cap of five. Each onResume reloads the list from
 * preferences and builds a new adapter, so additions made in SearchLocation appear on return. An
 * observer on the adapter keeps the add button hidden at the cap and opens SearchLocation once the
 * last entry is gone. Leaving by either the back button or the hardware back key calls
 * MainActivity.sendUpdateWeatherAction.
 */
package com.dralaro.jonas.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.adapter.EditLocationAdapter;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.ArrayList;

/**
 * Handles edit location
 */
public class EditLocation extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "EditLocation";
    private EditLocationAdapter mAdapter;
    private ImageButton ib_add;
    private ListView lv_edit_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_location);

        TextView tv_edit_location_title = (TextView) findViewById(R.id.tv_edit_location_title);
        StringUtil.setSingleViewFontTypeFace(tv_edit_location_title, JonasApp.getTitleTypeFace());

        ImageButton ib_edit_location_back = (ImageButton) findViewById(R.id.ib_edit_location_back);
        ib_add = (ImageButton) findViewById(R.id.ib_add);
        lv_edit_location = (ListView) findViewById(R.id.lv_edit_location);

        ib_edit_location_back.setOnClickListener(this);
        ib_add.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<String> locations = PreferenceManager.getInstance(this).getLocations();
        // With five or more saved locations the add button is hidden, so nothing more can be added
        // from this screen.
        if (locations.size() >= 5) {
            ib_add.setVisibility(View.GONE);
        } else {
            ib_add.setVisibility(View.VISIBLE);
        }

        // The adapter and its observer are rebuilt on every resume, so the list reflects changes
        // saved while this screen was hidden.
        mAdapter = new EditLocationAdapter(this, locations);
        mAdapter.refreshAdapter();
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // Applies the same cap as onResume, re-checked whenever the adapter reports a
                // change such as a deletion.
                if (mAdapter.getCount() >= 5) {
                    ib_add.setVisibility(View.GONE);
                } else {
                    ib_add.setVisibility(View.VISIBLE);
                }

                // An empty list sends the user straight to search so a location can be added. This
                // screen stays open beneath it.
                if (mAdapter.getCount() <= 0) {
                    Intent search = new Intent(EditLocation.this, SearchLocation.class);
                    startActivity(search);
                }
            }
        });

        lv_edit_location.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.ib_edit_location_back: {
                MainActivity.sendUpdateWeatherAction(this);
                finish();
            } break;
            case R.id.ib_add: {
                Intent search = new Intent(EditLocation.this, SearchLocation.class);
                startActivity(search);
            } break;
            default: break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The weather update is also sent for hardware back. The default handling then closes
            // the screen.
            MainActivity.sendUpdateWeatherAction(this);
        }

        return super.onKeyDown(keyCode, event);
    }
}
