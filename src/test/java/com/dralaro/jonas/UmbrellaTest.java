/*
 * Runs the phone against the played umbrella. Most tests save Seoul and a paired address, start
 * the app, wait for the weather and bring the link up with a battery value, then act on the
 * umbrella or on the screens. The link's answers are read from the bytes the umbrella received:
 * three bytes of time and weather for each battery value, and single codes for calls and messages.
 * Other tests cover the lost popup and map, the my-umbrella list, renaming, pairing and the limits
 * on battery values.
 */
package com.dralaro.jonas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaro.jonas.bluetooth.KnBluetoothManager;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.ui.AlertPopupActivity;
import com.dralaro.jonas.ui.FindUmbrella;
import com.dralaro.jonas.ui.MainActivity;
import com.dralaro.jonas.ui.MyUmbrella;
import com.dralaro.jonas.ui.MyUmbrellaPair;
import com.dralaro.jonas.ui.RenameUmbrella;
import com.dralaro.jonas.yql.weather.Forecast;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The umbrella link and what rests on it (jobs 9-16).
 */
public class UmbrellaTest extends AppTestCase {
    private Umbrella umbrella;

    /** Seoul saved, an umbrella paired as it was named, the app started and its weather in. */
    private MainActivity startPaired(String nickname) throws InterruptedException {
        savePlaces(SEOUL);
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        // The address and nickname are stored as if paired in an earlier run, and the nickname is
        // also kept in the per-address map.
        preferences.setBluetoothAddress(Umbrella.ADDRESS);
        preferences.setBluetoothNickname(nickname);
        preferences.setDeviceNickNames(new HashMap<>(Collections.singletonMap(Umbrella.ADDRESS, nickname)));
        umbrella = new Umbrella(host.app, "JONAS");
        startApp();
        return awaitWeather();
    }

    /** The umbrella's link comes up and it answers the battery request. */
    private void link(int battery) {
        // settle lets the phone react to the link before the battery value is sent. The two
        // seconds afterwards let delayed work scheduled after the first value run.
        umbrella.connect();
        host.settle();
        umbrella.notifyBattery(battery);
        host.idleFor(Duration.ofSeconds(2));
    }

    /** Lets the umbrella send a value, and returns the bytes the phone wrote back. */
    private List<Integer> answerTo(int battery) {
        // The list is cleared first, so it holds only the bytes written in answer to this value;
        // the umbrella's own list is returned.
        umbrella.received.clear();
        umbrella.notifyBattery(battery);
        host.settle();
        return umbrella.received;
    }

    /** The bytes are the hour, the minute | 0x40 and the weather byte, now or a moment ago. */
    private static void assertTimeAndWeather(int weather, LocalDateTime before, List<Integer> bytes) {
        LocalDateTime after = LocalDateTime.now();
        // (int)(byte) turns the weather value into the signed form that received keeps, so 0xAA
        // becomes -86. The minute carries 0x40, so 9:05 gives 9, 69, -86.
        List<Integer> sentBefore = Arrays.asList(before.getHour(), 0x40 | before.getMinute(), (int) (byte) weather);
        List<Integer> sentAfter = Arrays.asList(after.getHour(), 0x40 | after.getMinute(), (int) (byte) weather);
        // Either the time captured before or the time now is accepted, so a minute turning over
        // between the two does not fail the test.
        assertTrue(bytes.toString(), bytes.equals(sentBefore) || bytes.equals(sentAfter));
    }

    @Test
    public void theLinkAnswersBatteryValuesWithTimeAndWeather() throws InterruptedException {
        startPaired("Jonas");
        umbrella.connect();
        host.settle();
        // Once connected, the phone has turned on notifications in the battery characteristic's
        // descriptor.
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                umbrella.battery.getDescriptors().get(0).getValue()));

        // Seoul: rain tomorrow and in 3 days (bits 1 and 3), the lost alert on (0x20), weather flag 0x80.
        LocalDateTime now = LocalDateTime.now();
        // 0xAA is 0x80 plus 0x20 plus bits 1 and 3 (0x0A).
        assertTimeAndWeather(0xAA, now, answerTo(80));
        assertEquals(80, KnBluetoothManager.getInstance().getBatteryLevel());
        // A negative value is answered the same way, with time and weather.
        assertTimeAndWeather(0xAA, now, answerTo(-18));

        // Ten minutes on, the weather is fetched again and sent when it is in.
        umbrella.received.clear();
        // Ten minutes of phone time pass. The new weather arrives from background work, so the
        // test then waits until three bytes are in.
        host.idleFor(Duration.ofMinutes(10));
        await("the weather sent", () -> umbrella.received.size() == 3);
        assertTimeAndWeather(0xAA, now, umbrella.received);
    }

    @Test
    public void theUmbrellaFindsThePhoneWhileThatIsOn() throws InterruptedException {
        MainActivity main = startPaired("Jonas");
        link(80);

        // -1 from the umbrella raises the find-phone popup with its sound playing.
        answerTo(-1);
        AlertPopupActivity popup = (AlertPopupActivity) host.top();
        assertEquals(AlertPopupActivity.POPUP_ACTION_FIND_PHONE, popup.getIntent().getAction());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(popup, "player")).isPlaying());
        host.pressBack();
        assertEquals(main, host.top());

        tap(main.findViewById(R.id.rl_find_my_phone));
        ((CheckBox) host.top().findViewById(R.id.cb_find_setting)).performClick();
        host.pressBack();
        // With the find setting unticked, -1 gets no bytes back and the main screen stays on top.
        assertTrue(answerTo(-1).isEmpty());
        assertEquals(main, host.top());
    }

    /** The phone's GPS knows this position. */
    private void fix(double latitude, double longitude, long time) {
        // The fix is stored as the GPS provider's last known location, the position the lost tests
        // expect to be used.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private String mapText(Activity findUmbrella) {
        // Here the map fragment's view is a TextView, so the map's marker and camera are read back
        // as text.
        return ((TextView) ((FindUmbrella) findUmbrella).getSupportFragmentManager().findFragmentById(R.id.map).getView())
                .getText().toString();
    }

    private static String at(float latitude, float longitude) {
        // The expected text widens floats to double, because the lost position is stored as
        // floats; a plain double literal would print different digits.
        return "<" + (double) latitude + ", " + (double) longitude + ">";
    }

    @Test
    public void aLostUmbrellaIsReportedWithWhereAndWhenAndShownOnTheMap() throws InterruptedException {
        MainActivity main = startPaired("Jonas 2");
        link(80);
        View page = main.findViewById(R.id.rl_weather_main);
        // While linked, the main page names the umbrella by its stored nickname and hides the
        // connect button.
        assertEquals("Jonas 2 in Seoul: Sunny", text(page, R.id.tv_main_info).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.btn_connect_unbrella).getVisibility());

        // The fix is set before the umbrella leaves, so the saved lost position and time are this
        // fix's.
        fix(37.5665, 126.978, 1_700_000_000_000L);
        umbrella.leave();
        host.settle();
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        assertEquals(37.5665f, preferences.getLostLatitue(), 0f);
        assertEquals(126.978f, preferences.getLostLongitude(), 0f);
        assertEquals(1_700_000_000_000L, preferences.getLostTime());
        // After the link drops, the line shows Jonas instead of Jonas 2 and the connect button
        // returns.
        assertEquals("Jonas in Seoul: Sunny", text(page, R.id.tv_main_info).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_connect_unbrella).getVisibility());

        // The lost popup appears only after a delay; two seconds are enough here.
        host.idleFor(Duration.ofSeconds(2));
        AlertPopupActivity popup = (AlertPopupActivity) host.top();
        assertEquals("Jonas 2", text(popup.getWindow().getDecorView(), R.id.tv_umbrella_name).getText().toString());
        // The address shows the position, then the fix time formatted in the phone's zone.
        assertEquals("<37.5665, 126.978>\n2023-11-15 07:13:20, KST",
                text(popup.getWindow().getDecorView(), R.id.tv_address).getText().toString());

        // The detail button opens the map at the lost position with zoom 15 and closes the popup.
        tap(popup.findViewById(R.id.disconnect_popup_location_ditail));
        Activity map = host.top();
        assertTrue(map instanceof FindUmbrella);
        assertTrue(popup.isDestroyed());
        assertEquals("Jonas 2", text(map.getWindow().getDecorView(), R.id.tv_umbrella_name).getText().toString());
        assertEquals("Marker " + at(37.5665f, 126.978f) + ", icon jonas_location_samll\nCamera "
                + at(37.5665f, 126.978f) + ", zoom 15.0", mapText(map));
    }

    @Test
    public void theMapFallsBackToTheCurrentFixThenToTheDefault() throws InterruptedException {
        startPaired("Jonas");
        link(80);
        umbrella.leave();
        host.idleFor(Duration.ofSeconds(2));
        answerDialog(); // no fix: the settings prompt
        tap(host.top().findViewById(R.id.disconnect_popup_location_ditail));
        // Without any fix at all, the marker sits at the fixed default position asserted here.
        assertTrue(mapText(host.top()).startsWith("Marker " + at(37.422081f, -122.08284f)));
        tap(host.top().findViewById(R.id.ib_back));

        link(80);
        umbrella.leave();
        host.settle();
        // This time the fix arrives after the link drops but before the popup, and both the popup
        // and the map use it.
        fix(35.1796, 129.0756, 1_700_000_000_000L);
        host.idleFor(Duration.ofSeconds(2));
        assertTrue(text(host.top().getWindow().getDecorView(), R.id.tv_address).getText().toString()
                .startsWith("<35.1796, 129.0756>"));
        tap(host.top().findViewById(R.id.disconnect_popup_location_ditail));
        assertTrue(mapText(host.top()).startsWith("Marker " + at(35.1796f, 129.0756f)));
    }

    @Test
    public void noLostPopupWithTheLostAlertOffOrBluetoothOff() throws InterruptedException {
        MainActivity main = startPaired("Jonas");
        link(80);
        CheckBox lostAlert = main.findViewById(R.id.cb_lost_alert);
        // The click unticks the lost alert, so dropping the link brings no popup within three
        // seconds.
        lostAlert.performClick();
        umbrella.leave();
        host.idleFor(Duration.ofSeconds(3));
        assertEquals(main, host.top());

        lostAlert.performClick();
        link(80);
        umbrella.leave();
        // With the lost alert ticked again, Bluetooth reported off right after the link drops also
        // keeps the popup away.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.idleFor(Duration.ofSeconds(3));
        assertEquals(main, host.top());
    }

    private View myUmbrellaRow() {
        ListView list = host.top().findViewById(R.id.lv_my_unbrella);
        // Row 0 is built fresh from the adapter, so its text reflects the state at each call.
        return list.getAdapter().getView(0, null, list);
    }

    private String myUmbrellaText() {
        View row = myUmbrellaRow();
        // The fields are joined as nickname|factory name|state|battery, for example Jonas
        // 2|JONAS|Connected|80% while linked.
        return text(row, R.id.tv_umbrella_nickname).getText() + "|" + text(row, R.id.tv_umbrella_factory_name).getText()
                + "|" + text(row, R.id.tv_umbrella_state).getText() + "|" + text(row, R.id.tv_umbrella_battery).getText();
    }

    @Test
    public void myUmbrellaShowsItsStateAndBatteryAndLeadsToRenaming() throws InterruptedException {
        MainActivity main = startPaired("Jonas 2");
        tap(main.findViewById(R.id.rl_my_umbrella));
        assertTrue(host.top() instanceof MyUmbrella);
        // Before any link, the row shows Disconnected and 0%.
        assertEquals("Jonas 2|JONAS|Disconnected|0%", myUmbrellaText());

        link(80);
        assertEquals("Jonas 2|JONAS|Connected|80%", myUmbrellaText());
        umbrella.leave();
        host.settle();
        // Dropping the link resets the battery shown to 0%.
        assertEquals("Jonas 2|JONAS|Disconnected|0%", myUmbrellaText());

        tap(myUmbrellaRow());
        assertTrue(host.top() instanceof RenameUmbrella);
    }

    @Test
    public void renamingSavesOnlyANewName() throws InterruptedException {
        MainActivity main = startPaired("Jonas 2");
        tap(main.findViewById(R.id.rl_my_umbrella));
        tap(myUmbrellaRow());
        EditText name = host.top().findViewById(R.id.et_name);
        // The field's hint holds the current name.
        assertEquals("Jonas 2", name.getHint().toString());

        // A blank name and the unchanged name are each refused with a dialog, and the stored
        // nickname stays as it was.
        type(name, "  ", EditorInfo.IME_ACTION_DONE);
        assertEquals("The name must not be blank.", dialogMessage());
        answerDialog();
        type(name, "Jonas 2", EditorInfo.IME_ACTION_DONE);
        assertEquals("That is already the umbrella's name.", dialogMessage());
        answerDialog();
        assertEquals("Jonas 2", PreferenceManager.getInstance(host.app).getBluetoothNickname());

        // A new name is stored both as the nickname and in the per-address map, and the screen
        // returns to MyUmbrella.
        type(name, "Brolly", EditorInfo.IME_ACTION_DONE);
        assertTrue(host.top() instanceof MyUmbrella);
        assertEquals("Brolly", PreferenceManager.getInstance(host.app).getBluetoothNickname());
        assertEquals("Brolly", PreferenceManager.getInstance(host.app).getDeviceNickNames().get(Umbrella.ADDRESS));
        assertTrue(myUmbrellaText().startsWith("Brolly|"));
    }

    @Test
    public void pairingListsTheJonasUmbrellasAndConnectsTheChosenOne() throws InterruptedException {
        savePlaces(SEOUL);
        umbrella = new Umbrella(host.app, "JONAS");
        startApp();
        MainActivity main = awaitWeather();
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        tap(main.findViewById(R.id.btn_connect_unbrella));
        MyUmbrellaPair pair = (MyUmbrellaPair) host.top();

        // A second device named Pixel, at another address, is set up for the scan.
        BluetoothDevice phone = umbrella.adapter.getRemoteDevice("00:11:22:33:CC:DD");
        shadowOf(phone).setName("Pixel");
        umbrella.advertise();
        // Pixel reaches the single LE scan callback, and the umbrella advertises twice; only one
        // row must result.
        shadowOf(umbrella.adapter).getSingleLeScanCallback().onLeScan(phone, -70, new byte[0]);
        umbrella.advertise();
        host.settle();
        ListView devices = pair.findViewById(R.id.lv_pair);
        assertEquals(1, devices.getAdapter().getCount());
        // The list shows the umbrella once, labelled JONAS - 1, and leaves the device named Pixel
        // out.
        assertEquals("JONAS - 1", ((TextView) devices.getAdapter().getView(0, null, devices)).getText().toString());

        tapRow(devices, 0);
        // Tapping the row saves the address and gives the umbrella the nickname Jonas before the
        // link is up, with the progress shown.
        assertEquals(Umbrella.ADDRESS, preferences.getBluetoothAddress());
        assertEquals("Jonas", preferences.getBluetoothNickname());
        assertEquals("Jonas", preferences.getDeviceNickNames().get(Umbrella.ADDRESS));
        assertEquals(View.VISIBLE, pair.findViewById(R.id.progress_ble).getVisibility());

        link(80);
        // Once the link is up, the pair screen closes and the main screen is back.
        assertTrue(pair.isDestroyed());
        assertEquals(main, host.top());
    }

    @Test
    public void callsAndMessagesAreSentToTheUmbrella() throws InterruptedException {
        startPaired("Jonas");
        link(80);
        umbrella.received.clear();
        // A ringing call, then its end, then a received SMS are each sent as an app-wide
        // broadcast.
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        host.settle();
        // One byte per event, in order: 0xC2 for ringing, 0xC3 for idle and 0xC1 for the message,
        // kept as signed bytes.
        assertEquals(Arrays.asList((int) (byte) 0xC2, (int) (byte) 0xC3, (int) (byte) 0xC1), umbrella.received);
    }

    private static Forecast day(int fromToday, String code) {
        Forecast forecast = new Forecast();
        forecast.code = code;
        // The date is the epoch second of that day's midnight in Seoul, so fromToday -1 is
        // yesterday.
        forecast.date = String.valueOf(LocalDate.now(PHONE_ZONE).plusDays(fromToday).atStartOfDay(PHONE_ZONE).toEpochSecond());
        return forecast;
    }

    private static WeatherResponseObject weather(Forecast... forecasts) {
        WeatherResponseObject weather = new WeatherResponseObject();
        weather.forecasts = forecasts;
        return weather;
    }

    @Test
    public void theWeatherByteHasABitPerRainyDayOfEveryPlaceAndTheLostAlert() throws InterruptedException {
        startPaired("Jonas");
        link(80);
        // The places are saved after the link is up, and the next weather byte reads both places'
        // weather set below.
        savePlaces(SEOUL, "44418:London ,England ,United Kingdom");
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        // Days before today set no bit, and rain past day 4 is dropped.
        preferences.setWeather("1132599", weather(day(-1, "12"), day(0, "32"), day(1, "12"), day(2, "32"),
                day(3, "34"), day(4, "11"), day(5, "12")));
        preferences.setWeather("44418", weather(day(0, "40"), day(1, "34")));

        LocalDateTime now = LocalDateTime.now();
        // 0x13 sets bits 0, 1 and 4, so only today, tomorrow and the fourth day count, taken from
        // both places together; 0x20 is the lost alert and 0x80 the weather flag.
        assertTimeAndWeather(0x80 | 0x20 | 0x13, now, answerTo(-18));
        preferences.setLostAlert(false);
        // With the lost alert off, only 0x20 drops out.
        assertTimeAndWeather(0x80 | 0x13, now, answerTo(-18));
    }

    @Test
    public void batteryValuesOutOfRangeAreIgnoredAndZeroIsKeptAsOne() throws InterruptedException {
        startPaired("Jonas");
        link(80);
        // 101 is out of range, so there is no answer and the stored level stays 80.
        assertTrue(answerTo(101).isEmpty());
        assertEquals(80, KnBluetoothManager.getInstance().getBatteryLevel());
        // 0 is answered like any value, with three bytes, but stored as 1.
        assertEquals(3, answerTo(0).size());
        assertEquals(1, KnBluetoothManager.getInstance().getBatteryLevel());
    }
}
