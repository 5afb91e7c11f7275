/*
 * Drives the rain alert the way a user would. The tests save places, let the weather arrive,
 * switch the alert on in its setting screen, and read the scheduled alarms back through
 * Robolectric's alarm manager shadow as times in the phone's zone. One test moves the alarm time
 * with the picker and fires the earliest alarm to check the popup's text, sound and vibration.
 * Another puts a local HTTP relay between the app and the weather service so that one place's
 * answer is held back. The last seeds weather directly and calls the alarm manager class without
 * any screen.
 */
package com.dralaro.jonas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.manager.RainAlertManager;
import com.dralaro.jonas.ui.AlertPopupActivity;
import com.dralaro.jonas.ui.RainAlertAlarmSetting;
import com.dralaro.jonas.ui.RainAlertSetting;
import com.dralaro.jonas.yql.weather.Forecast;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rain alert setting, its alarms and the rain popup (jobs 7, 8).
 */
public class RainAlertTest extends AppTestCase {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarms' times, earliest first. */
    private List<ZonedDateTime> alarmTimes() {
        // Each alarm's trigger time becomes a zoned time in Seoul, and the list is sorted, so the
        // comparison with rainyDaysAt does not depend on the order in which the alarms were set.
        return alarms().getScheduledAlarms().stream().map(alarm ->
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), PHONE_ZONE)).sorted()
                .collect(Collectors.toList());
    }

    /** Seoul's rainy days in the stand-in's data are tomorrow, in 3 days and in 6 days. */
    private List<ZonedDateTime> rainyDaysAt(int hour, int minute) {
        // This is today's date at the given wall-clock time in the phone's zone; for 8 and 0 the
        // expected list is 08:00 tomorrow, in 3 days and in 6 days.
        ZonedDateTime today = ZonedDateTime.now(PHONE_ZONE).toLocalDate().atTime(LocalTime.of(hour, minute)).atZone(PHONE_ZONE);
        return Arrays.asList(today.plusDays(1), today.plusDays(3), today.plusDays(6));
    }

    @Test
    public void theRainAlertSchedulesAnAlarmPerRainyDayAndItsPopupRings() throws InterruptedException {
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        savePlaces(SEOUL);
        startApp();
        awaitWeather();

        tap(host.top().findViewById(R.id.rl_rain_alert));
        RainAlertSetting setting = (RainAlertSetting) host.top();
        // The button shows the alarm time and the number of places, here the one saved place.
        assertEquals("8:00 AM, 1 location", ((Button) setting.findViewById(R.id.btn_setting_morning)).getText().toString());
        ((CheckBox) setting.findViewById(R.id.cb_rain_setting)).performClick();
        // Alarms are set off the main thread, so the test polls until exactly the three rainy-day
        // times at 8:00 are scheduled.
        await("alarms at 8:00", () -> alarmTimes().equals(rainyDaysAt(8, 0)));

        tap(setting.findViewById(R.id.btn_setting_morning));
        RainAlertAlarmSetting alarmSetting = (RainAlertAlarmSetting) host.top();
        ListView places = alarmSetting.findViewById(R.id.lv_location);
        assertEquals("Seoul", ((TextView) places.getAdapter().getView(0, null, places)).getText().toString());
        tap(alarmSetting.findViewById(R.id.tv_time_setting));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker as a user would before pressing OK; the stored time then
        // reads "07:30 AM" with a leading zero, unlike the button's earlier "8:00 AM".
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:30 AM", preferences.getRainAlarmTime());
        tap(alarmSetting.findViewById(R.id.ib_alarm_back));
        // Leaving the alarm screen reschedules the alarms: the same three days, now at 7:30. The
        // setting screen is back on top with its button text updated.
        await("alarms at 7:30", () -> alarmTimes().equals(rainyDaysAt(7, 30)));
        assertEquals(setting, host.top());
        assertEquals("07:30 AM, 1 location", ((Button) setting.findViewById(R.id.btn_setting_morning)).getText().toString());

        // The first alarm goes off.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        host.settle();
        AlertPopupActivity popup = (AlertPopupActivity) host.top();
        assertEquals("Rain is expected in Seoul today. Take your umbrella!",
                ((TextView) popup.findViewById(R.id.reain_alert_message)).getText().toString());
        // The player is read by reflection from the popup's field named player, so its playing
        // state can be checked before and after back.
        MediaPlayer player = ReflectionHelpers.getField(popup, "player");
        assertTrue(player.isPlaying());
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration was asked for 10000 ms.
        assertEquals(10000, shadowOf(vibrator).getMilliseconds());
        // Back must finish the popup and stop both the sound and the vibration.
        host.pressBack();
        assertTrue(popup.isDestroyed());
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());

        ((CheckBox) setting.findViewById(R.id.cb_rain_setting)).performClick();
        // Unticking the box must cancel every scheduled alarm.
        await("no alarms", () -> alarms().getScheduledAlarms().isEmpty());
    }

    /** Passes the app's weather requests on to the service, holding Tokyo's until it is let go. */
    private static HttpServer relayHolding(CountDownLatch tokyo) throws IOException {
        // The service's address is read from jonas.weather.url before the property is replaced
        // below, so the relay forwards to the real service.
        URI service = URI.create(System.getProperty("jonas.weather.url"));
        // Port 0 on loopback lets the system pick a free port, which is read back from getAddress
        // when the property is rewritten.
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so Tokyo's request, blocked on the
        // latch, does not hold up the other places' requests.
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", exchange -> {
            try (Socket socket = new Socket(service.getHost(), service.getPort())) {
                // 1118370 is Tokyo's id in the saved place string; only that request waits until
                // the test counts the latch down.
                if (exchange.getRequestURI().getQuery().contains("woeid=1118370")) {
                    tokyo.await();
                }
                // The request is replayed as HTTP/1.0 with the original Host and Authorization
                // headers, so the service closes the connection after its answer and readAllBytes
                // below returns at end of stream.
                socket.getOutputStream().write(("GET " + exchange.getRequestURI() + " HTTP/1.0\r\nHost: "
                        + exchange.getRequestHeaders().getFirst("Host") + "\r\nAuthorization: "
                        + exchange.getRequestHeaders().getFirst("Authorization") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // The body starts after the first blank line. The status code is the second
                // space-separated word of the status line, so "HTTP/1.1 200 OK" gives 200.
                byte[] body = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(answer.split(" ")[1]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped in one.
                throw new IOException(e);
            }
        });
        relay.start();
        // The property now points at the relay, keeping the service's path, so requests built from
        // it afterwards go through the relay.
        System.setProperty("jonas.weather.url", "http://127.0.0.1:" + relay.getAddress().getPort() + service.getPath());
        return relay;
    }

    @Test
    public void withTheRainAlertOnTheWeatherOfEveryPlaceSetsItsAlarms() throws Exception {
        CountDownLatch tokyo = new CountDownLatch(1);
        HttpServer relay = relayHolding(tokyo);
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        // The rain alert is on before the app starts, so no tap on the setting screen is needed.
        preferences.setRainAlarm(true);
        savePlaces(SEOUL, "2459115:New York ,NY ,United States", "44418:London ,England ,United Kingdom",
                "1118370:Tokyo ,Tokyo Prefecture ,Japan");
        startApp();
        // This waits only for the three places that are not held back.
        await("the other places' weather", () -> Stream.of("1132599", "2459115", "44418")
                .allMatch(woeid -> preferences.getWeahter(woeid) != null));
        // The pause lets the work started by the other places' weather run before Tokyo's is
        // released, so Tokyo's weather arrives clearly last.
        Thread.sleep(500);
        tokyo.countDown(); // Tokyo's comes last
        awaitWeather();
        // Each alarm's intent carries its place in the extra named city. The set must name all
        // four places, Tokyo included, which shows that the last arrival also set its alarms.
        await("alarms for every place", () -> alarms().getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent().getStringExtra("city")).collect(Collectors.toSet())
                .equals(new HashSet<>(Arrays.asList("Seoul", "New York", "London", "Tokyo"))));
        // stop(0) closes the relay at once, without waiting for open exchanges.
        relay.stop(0);
    }

    /**
     * Builds a forecast day with code 12, which this test uses as its rainy day, dated by the
     * epoch seconds of the given time.
     */
    private static Forecast rainyDay(ZonedDateTime day) {
        Forecast forecast = new Forecast();
        forecast.code = "12";
        forecast.date = String.valueOf(day.toEpochSecond());
        return forecast;
    }

    @Test
    public void alarmTimesAlreadyPastAreSkipped() throws InterruptedException {
        PreferenceManager preferences = PreferenceManager.getInstance(host.app);
        savePlaces(SEOUL);
        WeatherResponseObject weather = new WeatherResponseObject();
        // This is midnight today in Seoul; the forecasts for yesterday and tomorrow are dated from
        // it.
        ZonedDateTime today = ZonedDateTime.now(PHONE_ZONE).toLocalDate().atStartOfDay(PHONE_ZONE);
        weather.forecasts = new Forecast[] {rainyDay(today.minusDays(1)), rainyDay(today.plusDays(1))};
        preferences.setWeather("1132599", weather);

        // The method is called directly with 9:15 AM, without any screen. The work runs in the
        // background, so the test waits for the alarm ids to be stored.
        RainAlertManager.getInstance().updateRaintAlerm("9:15 AM", host.app);
        await("the alarm ids", () -> preferences.getRainAlarmIDs() != null);
        // Only tomorrow at 9:15 is scheduled; yesterday's alarm time has already passed and is
        // skipped.
        assertEquals(Arrays.asList(today.plusDays(1).withHour(9).withMinute(15)), alarmTimes());
        // The stored ids list a single alarm, id 0, followed by a comma.
        assertEquals("0,", preferences.getRainAlarmIDs());
    }
}
