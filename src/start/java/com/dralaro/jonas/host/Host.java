package com.dralaro.jonas.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralaro.jonas.bluetooth.KnBluetoothLeService;
import com.dralaro.jonas.bluetooth.KnBluetoothManager;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.yql.YQLManager;
import com.dralaro.jonas.yql.YahooWeatherAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import weather.WeatherServer;

/**
 * The host's part of a run of the app under Robolectric, which stands in for the phone. It starts
 * the weather service stand-in and points the app at it, grants the permissions a user grants at
 * the prompts, answers bindService with the LE service's binder, gives the media player the
 * sound's media info, and plays Android's activity manager: it starts, resumes and finishes the
 * activities the app asks for, hands back their results and presses back.
 */
public class Host implements Closeable {
    /** The app's own consumer key and secret (YahooWeatherRequest), which the stand-in checks. */
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    public final Application app = RuntimeEnvironment.getApplication();
    public final WeatherServer weather;
    public final KnBluetoothLeService bleService;

    private final List<Screen> screens = new ArrayList<>();
    /** Any activity the app had: its shadow reads the intents the app started. */
    private Activity anyActivity;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /** The activity that started it for a result, or null. */
        final Activity caller;
        boolean resumed = true;
        boolean stopped = false;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }
    }

    public Host() throws Exception {
        newProcess();

        weather = new WeatherServer(Paths.get("stubs/weather/places.tsv"), CONSUMER_KEY, CONSUMER_SECRET);
        System.setProperty("jonas.weather.url", "http://127.0.0.1:" + weather.start(0) + "/forecastrss");

        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        bleService = Robolectric.setupService(KnBluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KnBluetoothLeService.class),
                bleService.onBind(new Intent(app, KnBluetoothLeService.class)));

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    /** A new process: the app's singletons hold no context or state of an earlier run. */
    private static void newProcess() throws ReflectiveOperationException {
        setStatic(PreferenceManager.class, "sharedInstance", null);
        setStatic(YQLManager.class, "sharedInstance", null);
        setStatic(YahooWeatherAPI.class, "sInstance", null);
        Constructor<KnBluetoothManager> constructor = KnBluetoothManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(KnBluetoothManager.class, "sharedInstance", constructor.newInstance());
        KnBluetoothLeService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the manifest's MAIN / LAUNCHER activity, as the phone's launcher does. */
    public void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        start(main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
        settle();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    /** Lets the phone's clock run on by the given time, doing what falls due. */
    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /**
     * Lets the clock run on by the given time while the phone draws the top screen a frame at a
     * time, as it does while a scroll runs.
     */
    public void drawFor(Duration duration) {
        View screen = top().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (long frame = 0; frame < duration.toMillis(); frame += 16) {
            idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    public void pressBack() {
        Activity activity = top();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /**
     * Runs the main looper's due work and carries out the starts and finishes the app asked for,
     * until none is left.
     */
    public void settle() {
        boolean changed;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            if (anyActivity != null) {
                // Newest first: collect them all, then start them in the order they were asked for.
                for (ShadowActivity.IntentForResult next; (next = shadowOf(anyActivity).getNextStartedActivityForResult()) != null; ) {
                    started.add(0, next);
                    shadowOf(app).getNextStartedActivity();
                }
            }
            for (ShadowActivity.IntentForResult next : started) {
                start(next.intent, next.requestCode >= 0 ? top() : null);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(screens)) {
                if (screen.controller.get().isFinishing()) {
                    finish(screen);
                    changed = true;
                }
            }
        } while (changed);
    }

    private void start(Intent intent, Activity caller) {
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            return; // another app's screen (home, settings, the Bluetooth prompt), which isn't here
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : new ArrayList<>(screens)) {
                if (taskAffinity(screen).equals(info.taskAffinity)) {
                    destroy(screen);
                }
            }
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (screens.get(i).controller.get().getClass().getName().equals(info.name)) {
                    while (screens.size() > i + 1) {
                        destroy(screens.get(screens.size() - 1));
                    }
                    Screen screen = screens.get(i);
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        pause(screen);
                        screen.controller.newIntent(intent);
                        resume(screen);
                        return;
                    }
                    destroy(screen);
                    break;
                }
            }
        }

        Screen below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) {
            pause(below);
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen screen = new Screen(controller, intent, caller);
        screens.add(screen);
        anyActivity = controller.get();
        controller.setup();
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private String taskAffinity(Screen screen) {
        try {
            return app.getPackageManager().getActivityInfo(screen.controller.get().getComponentName(), 0).taskAffinity;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finished activity goes; its result goes to its caller, and the one below comes back. */
    private void finish(Screen screen) {
        boolean wasTop = screen.controller.get() == top();
        pause(screen);
        screens.remove(screen);
        if (screen.caller != null && screens.stream().anyMatch(s -> s.controller.get() == screen.caller)) {
            ShadowActivity finished = shadowOf(screen.controller.get());
            shadowOf(screen.caller).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && !screens.isEmpty()) {
            resume(screens.get(screens.size() - 1));
        }
        destroy(screen);
    }

    private void destroy(Screen screen) {
        pause(screen);
        if (!screen.stopped) {
            screen.controller.stop();
            screen.stopped = true;
        }
        screen.controller.destroy();
        screens.remove(screen);
    }

    private static void pause(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause();
            screen.resumed = false;
        }
    }

    private static void resume(Screen screen) {
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
        }
        if (!screen.resumed) {
            screen.controller.resume();
            screen.resumed = true;
        }
    }

    /** Turns the phone: the top activity, which handles no configuration change, is made anew. */
    public void rotate() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        screens.get(screens.size() - 1).controller.configurationChange(config);
        anyActivity = top();
        settle();
    }

    /** The foreground activity and the texts on its screen, with those of a dialog over it. */
    public String screen() {
        StringBuilder out = new StringBuilder("Foreground: ").append(top().getClass().getSimpleName()).append('\n');
        texts(top().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Override
    public void close() {
        weather.stop();
    }
}
