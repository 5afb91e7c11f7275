/*
 * Screen for finding a place by name and adding it to the saved locations list. A search from the
 * keyboard is lower-cased and sent to YQLManager.getWoeid. The location in the result is turned
 * into its preference string and shown in the list. Tapping a row appends that string to
 * PreferenceManager's locations unless it is already there. Each search and each duplicate warning
 * replaces the result list and the adapter with fresh ones. Leaving while no location is saved
 * ends the app process.
 */
package com.dralaro.jonas.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.adapter.SearchLocationAdapter;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.GPSManager;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.yql.YQLManager;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import java.util.ArrayList;

public class SearchLocation extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SearchLocation.class.getSimpleName();

    private EditText et_search_location;
    private ListView lv_location;
    private SearchLocationAdapter adapter;
    private ArrayList<String> searchResultLocations;
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        spinner = (ProgressBar) findViewById(R.id.progress);

        StringUtil.setSingleViewFontTypeFace((TextView) findViewById(R.id.tv_edit_location_title), JonasApp.getTitleTypeFace());

        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_search_location_back);

        et_search_location = (EditText) findViewById(R.id.et_search_location);

        lv_location = (ListView) findViewById(R.id.lv_location);
        // The list and the adapter are always replaced together, which keeps the adapter bound to
        // the same list the search callback adds to.
        searchResultLocations = new ArrayList<String>();
        adapter = new SearchLocationAdapter(this, searchResultLocations);
        lv_location.setAdapter(adapter);
        lv_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String location = adapter.getItem(i);

                // A null stored list is treated as empty, so the first location can still be
                // added.
                ArrayList<String> locations = PreferenceManager.getInstance(SearchLocation.this).getLocations();
                if (locations == null) {
                    locations = new ArrayList<String>();
                }

                // Duplicates are matched on the whole stored string. The display name is the text
                // after the first colon, cut at the first comma and trimmed, so an entry like
                // "a:Seoul, KR" shows "Seoul". Entries must contain a colon for this split to
                // work.
                if (locations.contains(location)) {
                    String tmpLocString = location.split(":")[1];
                    String[] gsonLocArr = tmpLocString.split(",");
                    String gsonLocName = gsonLocArr[0].trim();
                    String alert_message = String.format(getString(R.string.already_added_location), gsonLocName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchLocation.this);
                    builder.setTitle(getString(R.string.alert_title))
                            .setMessage(alert_message)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    et_search_location.setText("");
                                    // Dismissing the dialog clears both the query and the results,
                                    // so the same row cannot be tapped again.
                                    searchResultLocations = new ArrayList<String>();
                                    adapter = new SearchLocationAdapter(SearchLocation.this, searchResultLocations);
                                    lv_location.setAdapter(adapter);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    //add location
                    locations.add(location);
                    // The whole list is written back with the new entry at the end, and then the
                    // screen closes.
                    PreferenceManager.getInstance(SearchLocation.this).setLocations(locations);
                    SearchLocation.this.finish();
                }
            }
        });

        et_search_location.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Search action runs a query. The text is trimmed and lower-cased first,
                // so "  Seoul " is sent as "seoul".
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    String query = et_search_location.getText().toString().trim();
                    query = query.toLowerCase();
                    searchLocation(query);
                }
                return false;
            }
        });

        ib_back.setOnClickListener(this);

        // If GPSManager reports that no location is available, a dialog with settings and cancel
        // buttons is shown; nothing else on the screen depends on its answer.
        GPSManager gps = new GPSManager(this);
        if (!gps.isGetLocation()) {
            gps.showSettingsAlert(getString(R.string.alert_title),
                    getString(R.string.gps_enable_message),
                    getString(R.string.alert_setting),
                    getString(R.string.alert_cancel));
        }
    }

    /**
     * Matches only strings of one or more ASCII digits: "12345" gives true, while "" and "12a"
     * give false.
     */
    public static boolean isIntegerRegex(String str) {
        String reg = "^[0-9]+$";
        return str.matches(reg);
    }

    private void searchLocation(String query) {
        // A digits-only query is rejected with the no-result dialog, and YQLManager is never
        // contacted.
        if (isIntegerRegex(query)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SearchLocation.this);
            builder.setTitle(getString(R.string.alert_title))
                    .setMessage(getString(R.string.no_result))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            et_search_location.setText("");
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // clear list view
            searchResultLocations = new ArrayList<String>();
            adapter = new SearchLocationAdapter(this, searchResultLocations);
            lv_location.setAdapter(adapter);
            spinner.setVisibility(View.VISIBLE);

            // The spinner stays visible until either callback arrives, and both of them hide it.
            YQLManager.getInstance(this).getWoeid(query, new YQLManager.OnYQLWeatherListener() {
                @Override
                public void onReceiveWeather(WeatherResponseObject weather) {
                    spinner.setVisibility(View.GONE);
                    // A null result is shown as no result, in the same way as the digits-only
                    // case.
                    if (weather == null) {
                        //failed
                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchLocation.this);
                        builder.setTitle(getString(R.string.alert_title))
                                .setMessage(getString(R.string.no_result))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        et_search_location.setText("");
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // Each result adds one entry built by getSaveDataForPreference, which is
                        // the same string format the row click stores and compares.
                        searchResultLocations.add(weather.location.getSaveDataForPreference());
                        runThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.changeItem(searchResultLocations);
                            }
                        });
                    }
                }

                @Override
                public void onReceiveFailWeather() {
                    spinner.setVisibility(View.GONE);
                    //fail or cancel
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.ib_search_location_back:
                // canExit always returns false after calling finish itself, so this branch always
                // runs and calls finish a second time.
                if (!canExit()) {
                    finish();
                }
                break;
        }
    }

    /**
     * With at least one saved location, the screen is simply finished. With none, or with a null
     * list, the task is moved to the back, the activity is finished and the app process is killed.
     * Both paths return false.
     */
    private boolean canExit() {
        boolean isExit = true;
        ArrayList<String> locationList = PreferenceManager.getInstance(this).getLocations();
        if (locationList != null && locationList.size() > 0) {
            isExit = false;
        }

        if (isExit) {
            this.moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            isExit = false;
        } else {
            finish();
        }

        return isExit;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through canExit, and its false result means the key event is reported as
        // not handled.
        if ((KeyEvent.KEYCODE_BACK == keyCode)) {
            return canExit();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
