package com.dralaro.jonas;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.dralaro.jonas.common.KnDLog;

/**
 * The application: keeps its context for the classes that have none of their own and hands out
 * the app's three typefaces (system ones, as no font file ships with the app).
 */
public class JonasApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        KnDLog.setDebugale(this);
    }

    public static Context getContext() {
        return context;
    }

    public static Typeface getRegularTypeFace() {
        return Typeface.DEFAULT;
    }

    public static Typeface getTitleTypeFace() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getUltimaTypeFace() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
