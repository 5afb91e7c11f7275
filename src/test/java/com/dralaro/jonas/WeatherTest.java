/*
 * Drives the app end to end through AppTestCase's host: each test starts it, taps and types into
 * real views, waits for asynchronous weather with await or awaitWeather, then checks both what the
 * screens show and what PreferenceManager has stored. Places are kept as strings of the form
 * woeid:city ,region ,country. They are seeded with savePlaces or added through the search screen.
 * Weather comes from the service at the address in the jonas.weather.url system property, which
 * two tests repoint so that requests fail. The temperature checks rest on Seoul's Fahrenheit
 * figures and on the app truncating when it converts to Celsius.
 */
package com.dralaro.jonas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.ui.AboutActivity;
import com.dralaro.jonas.ui.EditLocation;
import com.dralaro.jonas.ui.FindMyPhone;
import com.dralaro.jonas.ui.MainActivity;
import com.dralaro.jonas.ui.MyUmbrella;
import com.dralaro.jonas.ui.RainAlertSetting;
import com.dralaro.jonas.ui.SearchLocation;
import com.dralaro.jonas.ui.SettingPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Place search, the weather pages, the side menu, editing places, the unit and about (jobs 1-6, 17, 18).
 */
public class WeatherTest extends AppTestCase {
    /**
     * A stored place in the woeid:city ,region ,country form that
     * Location.getSaveDataForPreference builds and PreferenceManager.getLocations returns.
     */
    private static final String LONDON = "44418:London ,England ,United Kingdom";

    @Test
    public void searchAddsTheFoundPlace() throws InterruptedException {
        // No place is saved in this test, so the first screen is expected to be the search screen;
        // the cast fails otherwise.
        SearchLocation search = (SearchLocation) startApp();
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // no location fix: the settings prompt

        // There is no await before this check, unlike the query below: the no-result dialog for a
        // digits-only query must already be up when type returns.
        type(search.findViewById(R.id.et_search_location), "12345", EditorInfo.IME_ACTION_SEARCH);
        assertEquals("No result.", dialogMessage());
        // Dismissing the dialog matters for the await below, which tests the latest dialog's
        // isShowing and would pass at once on this one if it were still open.
        answerDialog();

        type(search.findViewById(R.id.et_search_location), "Atlantis", EditorInfo.IME_ACTION_SEARCH);
        await("no result", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("No result.", dialogMessage());
        answerDialog();

        // The spaces around the name must not stop the query from finding exactly one place.
        type(search.findViewById(R.id.et_search_location), "  New York ", EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(R.id.lv_location);
        await("results", () -> results.getAdapter().getCount() == 1);
        // The row shows only the name part of the stored string, without the woeid.
        assertEquals("New York ,NY ,United States", text(results.getAdapter().getView(0, null, results), android.R.id.text1).getText());
        tapRow(results, 0);

        // Picking the row stores just that place, in woeid:name form.
        assertEquals(Arrays.asList("2459115:New York ,NY ,United States"), PreferenceManager.getInstance(host.app).getLocations());
        assertTrue(host.top() instanceof MainActivity);
        // There is one pager page per stored place.
        assertEquals(1, ((ViewPager) host.top().findViewById(R.id.pager)).getAdapter().getCount());

        // The same place again, from the edit screen's add button.
        tap(host.top().findViewById(R.id.rl_edit_location));
        tap(host.top().findViewById(R.id.ib_add));
        // The name is in lower case on purpose: the duplicate is still caught, and the message
        // names the city with its stored capitals.
        addPlace("new york");
        assertEquals("New York is already in your places.", dialogMessage());
        answerDialog();
        // The refused duplicate leaves the single stored place as it was.
        assertEquals(1, PreferenceManager.getInstance(host.app).getLocations().size());
    }

    @Test
    public void backFromSearchWithNoPlaceLeavesTheApp() {
        SearchLocation search = (SearchLocation) startApp();
        host.pressBack();
        // Backing out of search with nothing to show ends the whole process, not just the
        // activity.
        assertTrue(search.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aPageShowsItsPlacesWeatherInTheChosenUnit() throws InterruptedException {
        startApp();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Seoul is added through the search screen here rather than seeded.
        addPlace("seoul");
        View page = awaitWeather().findViewById(R.id.rl_weather_main);

        // Seoul today: code 32 (sunny), high 41 F, low 27 F, now (41 + 27) / 2 = 34 F.
        assertEquals(R.drawable.weather_main_32, shadowOf(((ImageView) page.findViewById(R.id.iv_currently_weather_right)).getDrawable()).getCreatedFromResId());
        // The small icon and the background are both drawn from the same condition drawable.
        assertEquals(R.drawable.weather_main_32, shadowOf(page.findViewById(R.id.iv_currently_weather).getBackground()).getCreatedFromResId());
        assertEquals("Sunny", text(page, R.id.tv_currently_weather).getText().toString());
        // Before the unit is changed the figures are Celsius, converted and truncated: (34 - 32) x
        // 5 / 9 = 1.1 shows 1, (41 - 32) x 5 / 9 = 5, and (27 - 32) x 5 / 9 = -2.8 shows -2, cut
        // toward zero.
        assertEquals("1°", text(page, R.id.tv_current_temp).getText().toString());
        assertEquals("H 5°", text(page, R.id.tv_max_temp).getText().toString());
        assertEquals("L -2°", text(page, R.id.tv_min_temp).getText().toString());
        assertEquals("Jonas in Seoul: Sunny", text(page, R.id.tv_main_info).getText().toString());
        // Only the prefix is checked, since the time after it depends on when the answer arrived.
        assertTrue(text(page, R.id.tv_time).getText().toString().startsWith("Updated "));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());

        ListView forecast = page.findViewById(R.id.lv_forcast);
        // There are seven forecast rows, with row 1 being tomorrow.
        assertEquals(7, forecast.getAdapter().getCount());
        View tomorrow = forecast.getAdapter().getView(1, null, forecast);
        // Tomorrow is counted in PHONE_ZONE rather than in the default zone of the machine running
        // the test.
        assertEquals(LocalDate.now(PHONE_ZONE).plusDays(1).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US),
                text(tomorrow, R.id.tv_forecast_day).getText().toString());
        // Forecast rows use the weather_detail icons, while the page head uses the weather_main
        // ones.
        assertEquals(R.drawable.weather_detail_12, shadowOf(((ImageView) tomorrow.findViewById(R.id.iv_forecast_weather)).getDrawable()).getCreatedFromResId());
        // Tomorrow's high is 39 F, as checked below in Fahrenheit; (39 - 32) x 5 / 9 = 3.9 shows
        // as 3, so a rounding conversion would fail here.
        assertEquals("H 3°", text(tomorrow, R.id.tv_forecast_high).getText().toString());
        assertEquals("L 0°", text(tomorrow, R.id.tv_forecast_low).getText().toString());

        tap(host.top().findViewById(R.id.rl_preferences));
        assertTrue(host.top() instanceof SettingPreferences);
        tap(host.top().findViewById(R.id.btn_f));
        // Weather stored under 1132599 is removed before going back, so the page has to be drawn
        // from a new answer in the newly chosen unit.
        PreferenceManager.getInstance(host.app).removeWeather("1132599");
        tap(host.top().findViewById(R.id.ib_setting_temp_back));
        page = awaitWeather().findViewById(R.id.rl_weather_main);
        // In Fahrenheit the figures are the service's own: now, 34, is the mean of 41 and 27.
        assertEquals("34°", text(page, R.id.tv_current_temp).getText().toString());
        assertEquals("H 41°", text(page, R.id.tv_max_temp).getText().toString());
        assertEquals("L 27°", text(page, R.id.tv_min_temp).getText().toString());
        forecast = page.findViewById(R.id.lv_forcast);
        assertEquals("H 39°", text(forecast.getAdapter().getView(1, null, forecast), R.id.tv_forecast_high).getText().toString());
    }

    @Test
    public void theSideMenuLeadsToThePagesAndScreens() throws InterruptedException {
        // Seeded in this order, Seoul is page and menu row 0 and London is row 1.
        savePlaces(SEOUL, LONDON);
        startApp();
        MainActivity main = awaitWeather();

        ListView places = main.findViewById(R.id.lv_side_location);
        // Menu rows show only the city part of the stored name.
        assertEquals("London", text(places.getAdapter().getView(1, null, places), android.R.id.text1).getText().toString());
        tapRow(places, 1);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Version 1.0.0", ((TextView) main.findViewById(R.id.version)).getText().toString());

        CheckBox menuLostAlert = main.findViewById(R.id.cb_lost_alert);
        // The page's lost-alert box is taken from the first fragment whose view has a cb_alarm;
        // get fails the test if none has one.
        CheckBox pageLostAlert = main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getView() != null && fragment.getView().findViewById(R.id.cb_alarm) != null)
                .findFirst().get().getView().findViewById(R.id.cb_alarm);
        // The two boxes mirror each other both ways and write through to PreferenceManager; the
        // alert starts switched on, so this first click turns it off.
        menuLostAlert.performClick();
        assertFalse(pageLostAlert.isChecked());
        assertFalse(PreferenceManager.getInstance(host.app).getLostAlert());
        pageLostAlert.performClick();
        assertTrue(menuLostAlert.isChecked());
        assertTrue(PreferenceManager.getInstance(host.app).getLostAlert());

        // This count is taken before any screen opens, so every thread a screen's request queue
        // starts shows up as a surplus over it.
        long requestQueueThreads = volleyThreads();
        int[] rows = {R.id.rl_my_umbrella, R.id.rl_edit_location, R.id.rl_preferences, R.id.rl_rain_alert,
                R.id.rl_find_my_phone, R.id.rl_about};
        Class<?>[] screens = {MyUmbrella.class, EditLocation.class, SettingPreferences.class, RainAlertSetting.class,
                FindMyPhone.class, AboutActivity.class};
        // Each row opens its screen and back returns to main, except for About, the last, which is
        // closed with its own back button below.
        for (int i = 0; i < rows.length; i++) {
            tap(main.findViewById(rows[i]));
            assertEquals(screens[i], host.top().getClass());
            if (i < rows.length - 1) {
                host.pressBack();
                assertEquals(main, host.top());
            }
        }
        tap(host.top().findViewById(R.id.ib_about));
        assertEquals(main, host.top());
        // Each closed screen's request queue stops its threads.
        await("the closed screens' queues to stop", () -> volleyThreads() <= requestQueueThreads);
    }

    /**
     * Counts the live Volley network dispatcher threads across the whole JVM; each started request
     * queue adds its own, and they end once that queue is stopped.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /**
     * Finds the page view whose location name reads city. get throws NoSuchElementException when
     * no live page shows that city, for instance after the pager has dropped its view.
     */
    private View page(MainActivity main, String city) {
        return main.getSupportFragmentManager().getFragments().stream().map(Fragment::getView)
                .filter(view -> view != null && view.findViewById(R.id.tv_location_name) != null
                        && text(view, R.id.tv_location_name).getText().toString().equals(city))
                .findFirst().get();
    }

    @Test
    public void aPageLeftBeforeItsWeatherCameShowsItWhenComeBackTo() throws InterruptedException {
        // The address is saved so it can be put back; the /down path replaces /forecastrss, so no
        // request brings weather while the pages scroll.
        String service = System.getProperty("jonas.weather.url");
        System.setProperty("jonas.weather.url", service.replace("/forecastrss", "/down"));
        savePlaces(SEOUL, LONDON, "1118370:Tokyo ,Tokyo Prefecture ,Japan");
        MainActivity main = (MainActivity) startApp();
        ListView places = main.findViewById(R.id.lv_side_location);
        tapRow(places, 2);
        host.drawFor(Duration.ofSeconds(1)); // the pages scroll on; Seoul's, two pages away, goes

        // With the address restored, awaitWeather waits for a page to get weather; Seoul's page,
        // rebuilt on the way back, must then ask again on its own.
        System.setProperty("jonas.weather.url", service);
        awaitWeather();
        tapRow(places, 0);
        // Two idle seconds let the pager scroll back and Seoul's new request complete.
        host.idleFor(Duration.ofSeconds(2));
        assertEquals("Sunny", text(page(main, "Seoul"), R.id.tv_currently_weather).getText().toString());
    }

    /**
     * Counts every foreground-update broadcast sent since the app started, whichever activity sent
     * it.
     */
    private long refreshes() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(intent -> MainActivity.ACTION_UPDATE_WEATHER_FOREGROUND.equals(intent.getAction())).count();
    }

    @Test
    public void aTurnedMainScreenRefreshesOnceEveryTenMinutes() throws InterruptedException {
        savePlaces(SEOUL);
        startApp();
        awaitWeather();
        host.rotate();
        // The baseline is taken after the turn, so only refreshes by the time after it are
        // counted.
        long refreshes = refreshes();
        host.idleFor(Duration.ofMinutes(10));
        // Exactly one: a second refresh would mean the replaced screen's timer still fires.
        assertEquals(refreshes + 1, refreshes());
    }

    @Test
    public void aTurnedMainScreenLeavesTheRetriesOfFailedWeatherToTheNewOne() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port; the server counts each request and answers
        // every path with 503.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        System.setProperty("jonas.weather.url", "http://127.0.0.1:" + down.getAddress().getPort() + "/forecastrss");
        savePlaces(SEOUL);
        startApp();
        // Requests made before the turn are left out of the count.
        int before = asked.get();
        host.rotate();
        // Each step sleeps 10 ms of real time, so Volley's threads can run, and moves the UI clock
        // on by 20 ms; 250 steps make 5 seconds of app time.
        for (int step = 0; step < 250; step++) { // five seconds of retries
            Thread.sleep(10);
            host.idleFor(Duration.ofMillis(20));
        }
        // The new screen asks at most once a second, the old one at most once more (in flight).
        assertTrue(asked.get() - before + " requests", asked.get() - before <= 7);
        down.stop(0);
    }

    @Test
    public void editingPlacesDeletesThemWithTheirWeather() throws InterruptedException {
        // With five places saved, the add button is hidden.
        savePlaces(SEOUL, "2459115:New York ,NY ,United States", LONDON, "1118370:Tokyo ,Tokyo Prefecture ,Japan",
                "2488042:San Jose ,CA ,United States");
        startApp();
        awaitWeather();
        tap(host.top().findViewById(R.id.rl_edit_location));
        EditLocation edit = (EditLocation) host.top();
        ListView list = edit.findViewById(R.id.lv_edit_location);
        assertEquals(View.GONE, edit.findViewById(R.id.ib_add).getVisibility());

        // Deleting row 0 removes Seoul together with its weather under 1132599, while London's
        // weather under 44418 stays.
        tap(list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete));
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        assertEquals(4, preferences.getLocations().size());
        assertFalse(preferences.getLocations().contains(SEOUL));
        assertNull(preferences.getWeahter("1132599"));
        assertNotNull(preferences.getWeahter("44418"));
        // With four places left, the add button shows again.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ib_add).getVisibility());

        // The adapter shrinks with each delete, so deleting row 0 over and over ends with the list
        // empty.
        while (list.getAdapter().getCount() > 0) {
            tap(list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete));
        }
        assertTrue(preferences.getLocations().isEmpty());
        // Removing the last place opens the search screen on top.
        assertTrue(host.top() instanceof SearchLocation);

        // A place added from here returns to the same edit screen instance, with the one new row.
        addPlace("tokyo");
        assertEquals(edit, host.top());
        assertEquals(1, ((ListView) edit.findViewById(R.id.lv_edit_location)).getAdapter().getCount());
        host.pressBack();
        // Back on the main screen, the pager has a single page, for Tokyo.
        assertEquals(1, ((ViewPager) host.top().findViewById(R.id.pager)).getAdapter().getCount());
    }
}
