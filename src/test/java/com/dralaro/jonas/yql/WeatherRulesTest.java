/*
 * Unit tests of the rules the weather pages use: which condition codes count as rainy, how
 * forecast dates and temperatures become text, how a place is saved, and how a response body is
 * parsed. Most tests build objects directly, with no network. The last test starts its own
 * WeatherServer that checks signatures against the app's consumer key but a different secret, and
 * expects the failure callback.
 */
package com.dralaro.jonas.yql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.dralaro.jonas.AppTestCase;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.host.Host;
import com.dralaro.jonas.yql.weather.Forecast;
import com.dralaro.jonas.yql.weather.Location;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import weather.WeatherServer;

/**
 * The rules the weather pages rest on.
 */
public class WeatherRulesTest extends AppTestCase {

    /**
     * Only code and date are set; checks where the date plays no part pass null for it.
     */
    private static Forecast forecast(String code, String date) {
        Forecast forecast = new Forecast();
        forecast.code = code;
        forecast.date = date;
        return forecast;
    }

    @Test
    public void rainyDaysAreTheWetCodes() {
        for (String code : new String[] {"0", "12", "47"}) {
            assertTrue(code, forecast(code, null).isRainyDay());
        }
        // 3200 lies outside the 0..47 codes the weather server knows, and it counts as dry.
        for (String code : new String[] {"36", "32", "3200"}) {
            assertFalse(code, forecast(code, null).isRainyDay());
        }
    }

    @Test
    public void forecastDatesReadSecondsAndMilliseconds() {
        // 2023-11-15 12:00 UTC: the same day in every zone from UTC-11 to UTC+11.
        assertEquals("15 11 2023", forecast("0", "1700049600").getDateString());
        // The same instant, written in seconds, milliseconds and a longer count, must give one and
        // the same day whatever the length of the number.
        assertEquals("15 11 2023", forecast("0", "1700049600000").getDateString());
        assertEquals("15 11 2023", forecast("0", "1700049600000123").getDateString());
    }

    @Test
    public void temperaturesConvertFromFahrenheitTruncated() {
        // 27 F is -2.8 C, cut toward zero to -2 rather than rounded or floored to -3.
        assertEquals("-2", StringUtil.convertToC("C", 27f));
        // A lower-case f still means Fahrenheit: no conversion, only the fraction dropped.
        assertEquals("50", StringUtil.convertToC("f", 50.7f));
    }

    @Test
    public void aPlaceIsSavedAsWoeidAndName() {
        Location location = new Location();
        location.city = "Paris";
        location.region = "Ile-de-France";
        location.country = "France";
        // Without a woeid there is no saved form.
        assertNull(location.getSaveDataForPreference());

        location.woeid = "615702";
        assertEquals("615702:Paris ,Ile-de-France ,France", location.getSaveDataForPreference());
        location.region = "";
        // An empty region drops out with its separator; an empty city leaves only the woeid and
        // the colon, even though a country is set.
        assertEquals("615702:Paris ,France", location.getSaveDataForPreference());
        location.city = "";
        assertEquals("615702:", location.getSaveDataForPreference());
    }

    /**
     * Runs a body through the request's own parser with no network; the result is null when the
     * body is not accepted.
     */
    private static Object parse(String body) {
        YahooWeatherRequest<WeatherResponseObject> request = new YahooWeatherRequest<>(Request.Method.GET, null, null,
                "location", "paris", response -> { }, error -> { });
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8))).result;
    }

    @Test
    public void anAnswerWithoutWoeidOrJsonIsNull() {
        // This is the body the weather server sends for an unknown place: a location with no woeid
        // counts as no answer.
        assertNull(parse("{\"location\":{},\"current_observation\":{},\"forecasts\":[]}"));
        assertNull(parse("not json"));
        // A numeric woeid in the JSON is read into the string field.
        assertEquals("615702", ((WeatherResponseObject) parse("{\"location\":{\"woeid\":615702}}")).location.woeid);
    }

    @Test
    public void aRefusedRequestReportsAFailure() throws Exception {
        // With the right consumer key but a different secret, the app's signatures fail the check
        // and the server answers 401.
        WeatherServer otherKeys = new WeatherServer(Paths.get("stubs/weather/places.tsv"), Host.CONSUMER_KEY, "another secret");
        System.setProperty("jonas.weather.url", "http://127.0.0.1:" + otherKeys.start(0) + "/forecastrss");
        AtomicBoolean failed = new AtomicBoolean();
        YQLManager.getInstance(host.app).getWoeid("seoul", new YQLManager.OnYQLWeatherListener() {
            @Override
            public void onReceiveWeather(WeatherResponseObject weather) {
                throw new AssertionError("answered");
            }

            @Override
            public void onReceiveFailWeather() {
                failed.set(true);
            }
        });
        await("the failure", failed::get);
        otherKeys.stop();
    }
}
