/*
 * Keeps one lazily created Volley RequestQueue per process; every request added through
 * addToRequestQueue shares it.
 */
package com.dralaro.jonas.yql;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class YahooWeatherAPI {
    private static YahooWeatherAPI sInstance;
    RequestQueue mRequestQueue;
    Context mContext;


    /**
     * Synchronized so only one queue is ever built; the first caller's Context is used for it.
     */
    public static synchronized YahooWeatherAPI getInstance(Context mContext) {
        if(sInstance == null) {
            sInstance = new YahooWeatherAPI(mContext);
        }
        return sInstance;
    }

    private YahooWeatherAPI(Context mContext) {
        this.mContext = mContext;
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);

    }
}
