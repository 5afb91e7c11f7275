/*
 * Turns a location lookup or a woeid lookup into a signed Yahoo weather request on the shared
 * Volley queue and reports the result through OnYQLWeatherListener. getWoeid and getWeather differ
 * only in the query parameter name passed to getQuery.
 */
package com.dralaro.jonas.yql;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralaro.jonas.yql.weather.WeatherResponseObject;

/**
 *
 * woeid request, weather request
 *
 */
public class YQLManager {

    public static boolean RAIN_TEST_ON = false;
    public static final boolean RAIN_TEST = false;
    private static final String TAG = "YQLManager";

    /**
     * Volatile so double-checked locking in getInstance publishes a fully built instance; the
     * Context of the first caller is kept and later Contexts are ignored.
     */
    private static volatile YQLManager sharedInstance;
    private Context context = null;

    private YQLManager(Context mContext) {
        context = mContext;
    }

    public static YQLManager getInstance(Context mContext) {
        if (sharedInstance == null) {

            synchronized (YQLManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new YQLManager(mContext);
                }
            }

        }
        return sharedInstance;
    }

    public void getWoeid(String filter_value, OnYQLWeatherListener listener){
        getQuery("location", filter_value, listener);
    }

    public void getWeather(String filter_value, OnYQLWeatherListener listener){
        getQuery("woeid", filter_value, listener);
    }



    /**
     * Volley delivers both callbacks on the main thread. onResponse may receive null, because
     * YahooWeatherRequest returns null when the body has no woeid or does not parse as JSON.
     */
    private void getQuery(String filter, String filter_value, final OnYQLWeatherListener listener) {
        YahooWeatherAPI.getInstance(context).addToRequestQueue(new YahooWeatherRequest<WeatherResponseObject>(Request.Method.GET,null,null,filter, filter_value, new Response.Listener<WeatherResponseObject>() {
            @Override
            public void onResponse(WeatherResponseObject response) {
                listener.onReceiveWeather(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(listener != null) {
                    listener.onReceiveFailWeather();
                }
            }
        }));
    }

    public interface OnYQLWeatherListener {
        void onReceiveWeather(WeatherResponseObject tempModel);
        void onReceiveFailWeather();
    }
}
