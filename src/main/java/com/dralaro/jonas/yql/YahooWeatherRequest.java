/*
 * Builds a GET request to the Yahoo forecastrss endpoint whose query comes from a filter name and
 * value. It signs that exact URL with an OAuth 1.0 HMAC-SHA1 Authorization header and decodes the
 * JSON body into a WeatherResponseObject with Gson. The URL passed to the constructor is never
 * used: getUrl rebuilds it, and getHeaders signs what getUrl returns, so the signature always
 * matches the request Volley sends.
 */
package com.dralaro.jonas.yql;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

public class YahooWeatherRequest<T> extends JsonRequest<T> {

    final String appId = "YOUR_APP_ID";
    final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    // The system property jonas.weather.url points the app at another weather service.
    final String baseUrl = System.getProperty("jonas.weather.url", "https://weather-ydn-yql.media.yahoo.com/forecastrss");
    private String location = "";
    private String filter = "location";

    /**
     * YQLManager passes null for url and requestBody; only filter and filter_value shape the
     * request.
     */
    public YahooWeatherRequest(int method, String url, String requestBody, String filter, String filter_value, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        location = filter_value;
        this.filter = filter;
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();

        OAuthConsumer consumer = new OAuthConsumer(null, CONSUMER_KEY, CONSUMER_SECRET, null);
        consumer.setProperty("oauth_signature_method", "HMAC-SHA1");

        OAuthAccessor accessor = new OAuthAccessor(consumer);
        try {
            // The signature covers the method and the full URL including its query, so any change
            // to getUrl changes what is signed.
            OAuthMessage authMessage = accessor.newRequestMessage("GET", getUrl(), null);
            String message = authMessage.getAuthorizationHeader(null);
            params.put("Authorization", message);
        } catch (OAuthException | IOException | URISyntaxException e) {
            // OAuth failures become AuthFailureError, which Volley reports through the error
            // listener rather than sending the request.
            throw new AuthFailureError(e.getMessage());
        }
        params.put("Yahoo-App-Id", appId);
        params.put("Content-Type", "application/json");

        return params;
    }

    @Override
    public String getUrl() {
        // For example, filter "woeid" and value "12345" give baseUrl + "?woeid=12345&format=json";
        // the value is percent-encoded, so "new york" goes as "new%20york".
        return baseUrl + "?" + filter + "=" + Uri.encode(location) + "&format=json";
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header, with Volley's default
            // charset when the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parseResponse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Returns null, not an error, when the JSON is malformed or has no woeid, so the success
     * listener gets null. The unchecked cast assumes T is WeatherResponseObject.
     */
    private T parseResponse(String string) {
        Gson gson = new Gson();
        try {
            WeatherResponseObject responseObject = gson.fromJson(string, WeatherResponseObject.class);
            if (responseObject.location.woeid == null) {
                return null;
            }
            return (T) responseObject;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
