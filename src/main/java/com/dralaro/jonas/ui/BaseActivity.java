/*
 * Common base for the app's screens. Each instance adds itself to a static list on creation and
 * removes itself on destruction, which lets gotoStartActivity close everything above the first
 * live screen. Each instance also owns a Volley request queue, tracks whether it is resumed, and
 * wraps a main-thread Handler. That Handler maps message codes back to Defines.HandlerMessage
 * values and passes them to onHandleMessage for subclasses. setContentView is overridden so every
 * layout gets the regular typeface, and a static click tick throttles taps across all screens.
 */
package com.dralaro.jonas.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.common.Defines;
import com.dralaro.jonas.common.StringUtil;

import java.util.ArrayList;

abstract public class BaseActivity extends FragmentActivity{
    private final static String TAG = "BaseActivity";

    /**
     * Shared by all subclasses in creation order, so index 0 is the oldest activity still
     * registered.
     */
    private static ArrayList<Activity> mActivityStack = new ArrayList<Activity>();

    private SparseIntArray mTimerList = new SparseIntArray();

    public  RequestQueue       mRequestQueue;
    private InputMethodManager mImm = null;
    private boolean            mIsResumed = false;

    /**
     * Static, so the 500 ms throttle in isClickAvail spans every screen. A tap accepted on one
     * activity blocks taps on another for that window.
     */
    private static long        mPrevClickTick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityStack.add(this);

        mRequestQueue = Volley.newRequestQueue(this);
        mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onResume() {
        mIsResumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mActivityStack.remove(this);
        mRequestQueue.stop();
        super.onDestroy();
    }

    public boolean isResume(){
        return mIsResumed;
    }

    /**
     * Message process method
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Defines.HandlerMessage msgId = Defines.HandlerMessage.MSG_NONE;

            try {
                // msg.what holds an enum ordinal. A value outside the enum range throws, and so
                // does anything thrown by onHandleMessage. The catch below prints the exception
                // and the message is dropped.
                msgId = Defines.HandlerMessage.values()[msg.what];

                switch (msgId) {
                    default:break;
                }

                onHandleMessage(msgId, msg.arg1, msg.obj);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hook for subclasses, run on the main thread. param1 is msg.arg1, which is 0 when the sender
     * did not set it, and param2 is msg.obj.
     */
    protected void onHandleMessage(Defines.HandlerMessage msg, int param1, Object param2) {
    }

    public void sendEmptyMessage(Defines.HandlerMessage msgId) {
        // Unlike the sendMessage variants, this does not remove pending messages with the same
        // code, so repeated calls queue duplicates.
        mHandler.sendEmptyMessage(msgId.ordinal());
    }

    public void sendMessage(Defines.HandlerMessage msgId, Object param2) {
        Message msg = Message.obtain();
        msg.what = msgId.ordinal();
        msg.obj = param2;

        // Any queued message with the same code is removed first, so only the latest payload is
        // delivered.
        mHandler.removeMessages(msg.what);
        mHandler.sendMessage(msg);
    }

    public void sendMessage(Defines.HandlerMessage msgId, int value, Object param) {
        Message msg = Message.obtain();
        msg.what = msgId.ordinal();
        msg.arg1 = value;
        msg.obj = param;

        mHandler.removeMessages(msg.what);
        mHandler.sendMessage(msg);
    }

    public void sendEmptyMessageDelayed(Defines.HandlerMessage msgId, int delay) {
        // Earlier messages with this code are not cleared. Call removeEmptyMessage first to
        // restart a pending delay.
        mHandler.sendEmptyMessageDelayed(msgId.ordinal(), delay);
    }

    public void sendMessageDelayed(Defines.HandlerMessage msgId, Object param2, int delay) {
        Message msg = Message.obtain();
        msg.what = msgId.ordinal();
        msg.obj = param2;

        mHandler.removeMessages(msg.what);
        // Removing first makes this act as a restartable timer. Calling it again before the delay
        // expires replaces the pending message, along with its payload.
        mHandler.sendMessageDelayed(msg, delay);
    }

    public void removeEmptyMessage(Defines.HandlerMessage msgId) {
        mHandler.removeMessages(msgId.ordinal());
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setLayoutFontTypeFace(ViewGroup view, Typeface tf)
    {
        StringUtil.setLayoutFontTypeFace(view, tf);
    }

    public void hideKeyboard() {
        if (mImm != null) {
            try {
                // This needs a focused view that has a window token. With no focus there is no
                // keyboard to hide.
                if ((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
                    mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void gotoStartActivity(){
        synchronized(mActivityStack){
            // Walks from the newest entry down to index 1, finishing and unregistering each one,
            // so only the first registered activity stays. For example, three entries leave only
            // the first. Their later onDestroy calls find nothing left to remove.
            for(int i = mActivityStack.size() - 1; i > 0; i--){
                mActivityStack.get(i).finish();
                mActivityStack.remove(i);
            }
        }
    }

    public Thread runThread(Runnable runnable){
        Thread thread = null;

        try {
            // Returns null if the thread cannot be created or started. The exception is printed
            // rather than thrown.
            thread = new Thread(runnable);
            thread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return thread;
    }

    public void setBaseLayout(int resId) {
        LinearLayout baseLayout = (LinearLayout)findViewById(resId);
        if( baseLayout != null ){
            // The listener returns true, so every touch on the base layout is consumed after the
            // keyboard is hidden.
            baseLayout.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return true;
                }
            } );
        }
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        // android.R.id.content is the container that holds the inflated layout. Fonts set by
        // subclasses must come after setContentView, or this pass overwrites them.
        ViewGroup container = (ViewGroup)findViewById(android.R.id.content);
        if(container != null){
            setLayoutFontTypeFace(container, JonasApp.getRegularTypeFace());
        }
    }

    public boolean isClickAvail() {
        boolean isAvail = false;

        // Example: with the last accepted tap at 1000 ms, a tap at 1400 gives 400 and is rejected
        // without updating the tick. A tap at 1600 gives 600, is accepted, and becomes the new
        // tick.
        if ((System.currentTimeMillis() - mPrevClickTick) > 500) { // 500 ms between clicks
            mPrevClickTick = System.currentTimeMillis();
            isAvail = true;
        }

        return isAvail;
    }
}
