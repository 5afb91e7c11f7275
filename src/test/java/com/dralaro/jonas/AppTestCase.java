package com.dralaro.jonas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaro.jonas.host.Host;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Each test runs the app from its start on the host, and acts as its user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final ZoneId PHONE_ZONE = ZoneId.of("Asia/Seoul");
    protected static final String SEOUL = "1132599:Seoul ,Seoul ,South Korea";
    protected Host host;
    private TimeZone zone;

    /** The phone is in Seoul, the place most tests save. */
    @Before
    public void startHost() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(PHONE_ZONE));
        host = new Host();
    }

    @After
    public void stopHost() {
        host.close();
        TimeZone.setDefault(zone);
    }

    /** Launches the app from the launcher and lets the 3 s intro pass. */
    protected Activity startApp() {
        host.launch();
        host.idleFor(Duration.ofSeconds(4));
        return host.top();
    }

    /**
     * Waits for background work (the weather service, alarm threads) while the phone's clock runs
     * on with the real one.
     */
    protected void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            host.idleFor(Duration.ofMillis(10));
        }
    }

    /** The places saved in an earlier run. */
    protected void savePlaces(String... places) {
        PreferenceManager.getInstance(host.app).setLocations(new ArrayList<>(Arrays.asList(places)));
    }

    /** Waits for the weather of every saved place, then for the pages' next look at it. */
    protected MainActivity awaitWeather() throws InterruptedException {
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        await("weather", () -> preferences.getLocations().stream()
                .allMatch(place -> preferences.getWeahter(place.split(":")[0]) != null));
        host.idleFor(Duration.ofSeconds(2));
        return (MainActivity) host.top();
    }

    protected void tap(View view) {
        assertTrue(view.performClick());
        host.settle();
    }

    protected void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    /** Types into the field and presses the keyboard's action key. */
    protected void type(EditText field, String text, int action) {
        field.setText(text);
        field.onEditorAction(action);
        host.settle();
    }

    /** On the place search screen: searches for the name and adds the first place found. */
    protected void addPlace(String name) throws InterruptedException {
        Activity search = host.top();
        type(search.findViewById(R.id.et_search_location), name, EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(R.id.lv_location);
        await("search results", () -> results.getAdapter().getCount() > 0);
        tapRow(results, 0);
    }

    protected static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    /** The message of the dialog on the screen. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    protected void answerDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }
}
