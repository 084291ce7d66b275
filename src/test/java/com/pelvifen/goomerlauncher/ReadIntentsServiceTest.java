/*
 * Tests ReadIntentsService's answers to Pelvifen's lock broadcasts and its watchdog, which
 * relaunches Pelvifen while locked. startService installs Pelvifen at a given version and creates
 * the service; it also calls onStartCommand when the test wants the watchdog running. broadcast
 * sends an action with one boolean extra set to true and idles the main looper. foreground fakes
 * the ActivityManager's list of running processes. launchedPelvifenAfter blocks in real time and
 * then checks for a Pelvifen start. Versions 73 and 74 are compared because the expected behaviour
 * changes between them.
 */
package com.pelvifen.goomerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReadIntentsServiceTest {

    private ReadIntentsService service;

    @After
    public void unlock() {
        if (service != null) {
            // Resets the lock after each test. The check skips this when no service was created.
            service.setLocked(false);
        }
    }

    /** Pelvifen of the given version starts the service; started, it runs its watchdog. */
    private void startService(int pelvifenVersion, boolean started) throws Exception {
        Host.installPelvifen(pelvifenVersion);
        service = Robolectric.buildService(ReadIntentsService.class).create().get();
        if (started) {
            service.onStartCommand(new Intent(), 0, 1);
        }
    }

    /** What Pelvifen sends: the action with one flag set. */
    private static void broadcast(String action, String flag) {
        Host.app().sendBroadcast(new Intent(action).putExtra(flag, true));
        Host.idle();
    }

    private static void foreground(String... packages) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The first package names the process, and pkgList carries every package given.
        process.processName = packages[0];
        process.pkgList = packages;
        // IMPORTANCE_FOREGROUND marks this process as the one in front, which the watchdog
        // inspects.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager manager = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** Waits for the service's timers, then tells whether it launched Pelvifen. */
    private static boolean launchedPelvifenAfter(long millis) throws InterruptedException {
        // This is a real sleep, because the tests expect the service's timers to fire without the
        // main looper being idled.
        Thread.sleep(millis);
        return Host.has(Host.startedActivities(), LockService.PACKAGE_APP_PELVIFEN);
    }

    @Test
    public void lockRequestsSetTheLockAndCheckingAnswersIt() throws Exception {
        startService(80, false);

        broadcast("PelvifenLockRequest", "locked");
        broadcast("PelvifenLockRequest", "checking");

        // The record still holds the two requests sent above at indexes 0 and 1, so the response
        // is third.
        Intent response = Host.broadcasts().get(2);
        assertEquals("PelvifenLockResponse", response.getAction());
        assertTrue(response.getBooleanExtra("isLocked", false));
    }

    @Test
    public void watchdogBelowVersion74LaunchesPelvifenOverSettingsOnlyWhileLocked() throws Exception {
        foreground("com.android.settings");
        startService(73, true);

        // While unlocked, Settings in front must not trigger a launch; once locked, it must.
        assertFalse(launchedPelvifenAfter(2500));
        broadcast("PelvifenLockRequest", "locked");
        assertTrue(launchedPelvifenAfter(2500));
    }

    @Test
    public void watchdogLetsThisAppTheSystemAndPlayServicesPass() throws Exception {
        // All three packages share one foreground process, and each is expected to be let through
        // even while locked.
        foreground(LockService.PACKAGE_APP_LOCK, "com.android.systemui", "com.google.android.gms");
        startService(73, true);
        broadcast("PelvifenLockRequest", "locked");

        assertFalse(launchedPelvifenAfter(2500));
    }

    @Test
    public void pauseWithoutResumeLaunchesPelvifenFromVersion74() throws Exception {
        startService(74, true);
        broadcast("PelvifenLockRequest", "locked");

        // From version 74, an onpause with no following onresume is expected to launch Pelvifen
        // within 600 ms.
        broadcast("MonitorScreens", "onpause");
        assertTrue(launchedPelvifenAfter(600));
    }

    @Test
    public void resumeWithin300msCancelsTheLaunch() throws Exception {
        startService(74, true);
        broadcast("PelvifenLockRequest", "locked");

        broadcast("MonitorScreens", "onpause");
        // An onresume right after the onpause must cancel the pending launch.
        broadcast("MonitorScreens", "onresume");
        assertFalse(launchedPelvifenAfter(600));
    }

    @Test
    public void monitorScreensIsIgnoredBelowVersion74() throws Exception {
        // At version 73 the service is only created, and MonitorScreens must have no effect.
        startService(73, false);
        broadcast("PelvifenLockRequest", "locked");

        broadcast("MonitorScreens", "onpause");
        assertFalse(launchedPelvifenAfter(600));
    }
}
