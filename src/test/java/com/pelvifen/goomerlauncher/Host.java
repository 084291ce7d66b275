package com.pelvifen.goomerlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's part of a run under Robolectric: the device's state and the services that the app asks for. */
class Host {
    static final String LOGIN_ACTIVITY = "com.pelvifen.features.login.LoginActivity";

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Pelvifen as a device has it installed: a launchable activity and its LoginActivity. */
    static void installPelvifen(int versionCode) throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = LockService.PACKAGE_APP_PELVIFEN;
        info.versionCode = versionCode;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(LockService.PACKAGE_APP_PELVIFEN, "com.pelvifen.MainActivity");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
        packageManager.addActivityIfNotPresent(new ComponentName(LockService.PACKAGE_APP_PELVIFEN, LOGIN_ACTIVITY));
    }

    /** Forgets when Pelvifen was last opened: Robolectric keeps that static field across the tests of a run. */
    static void forgetLastOpen() throws ReflectiveOperationException {
        Field last = Utils.class.getDeclaredField("lastOpenPelvifen");
        last.setAccessible(true);
        last.set(null, null);
    }

    /** Android starts Launcher and the services that it asks for. */
    ActivityController<Launcher> startLauncher() throws ClassNotFoundException {
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
        startRequestedServices();
        return launcher;
    }

    static void send(String action, String extra, String value) {
        app().sendBroadcast(new Intent(action).putExtra(extra, value));
        idle();
    }

    /** A requisition to LockService, as the Pelvifen app sends it. */
    static void requisition(String requisition) {
        send(LockService.SEND_REQUISITION_SERVICE, Launcher.REQUISITION, requisition);
    }

    /** A finger put down on the screen. */
    static MotionEvent touch() {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates each service that the app asked for, one instance a class, and hands it the start request. */
    @SuppressWarnings("unchecked")
    void startRequestedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName()).get();
    }

    /** Whether one of the intents has this action or category, or names this package or class. */
    static boolean has(List<Intent> intents, String name) {
        for (Intent intent : intents) {
            ComponentName component = intent.getComponent();
            if (name.equals(intent.getAction()) || intent.hasCategory(name) || component != null
                    && (name.equals(component.getPackageName()) || name.equals(component.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    static List<Intent> broadcasts() {
        return shadowOf(app()).getBroadcastIntents();
    }

    /** The activities that the app asked to start, in order, taken from the host's record. */
    static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        return started;
    }
}
