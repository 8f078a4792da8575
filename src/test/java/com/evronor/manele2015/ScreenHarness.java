package com.evronor.manele2015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the screens as the app joins them: one AudioService that the screens bind to, and the services they
 * start (AudioService actions, playlist manager intents) handed to their services until none is left.
 */
final class ScreenHarness {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    private final Map<String, Service> managers = new HashMap<>();

    ScreenHarness() {
        // Every data source "plays" for a minute and is ready 10 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** The screens the launcher lists (class names). */
    static String[] screens() {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.radio_screens);
    }

    /** The screen's playlist manager class, or null if it has none. */
    static Class<?> managerOf(String screen) {
        try {
            return Class.forName(screen + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    ActivityController<? extends Activity> launch(String screen) throws Exception {
        return launch(screen, null);
    }

    ActivityController<? extends Activity> launch(String screen, Intent intent) throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup();
        run();
        return controller;
    }

    /** Hands every started service intent to its service, and idles, until nothing is pending. */
    void run() throws Exception {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                dispatch(intent);
            }
        } while (intent != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (players finish preparing, blinking ticks). */
    void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    void dispatch(Intent intent) throws Exception {
        String target = intent.getComponent().getClassName();
        if (target.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (target.endsWith("_PlaylistManager")) {
            Service manager = manager(target);
            if (intent.getAction().endsWith(".CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else {
                handle(manager, intent);
            }
        }
    }

    /** The manager service of that class, created once. */
    Service manager(String className) throws Exception {
        Service manager = managers.get(className);
        if (manager == null) {
            manager = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            managers.put(className, manager);
        }
        return manager;
    }

    /** Runs an intent on an IntentService's worker method, here on the test thread. */
    static void handle(Service intentService, Intent intent) throws Exception {
        Method onHandleIntent = intentService.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(intentService, intent);
    }

    /** The local broadcasts of those actions (category DEFAULT, as the screens listen), as they arrive. */
    static List<Intent> listen(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
