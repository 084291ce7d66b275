/*
 * Tests LockService and Utils.canOpenPelvifen. They cover the service's foreground notification
 * and channel, its restart after onDestroy, the INIT_LOCK and UNLOCK_APP_PELVIFEN requisitions,
 * and the keep-on-top work that brings Pelvifen to the front while the full screen is locked. That
 * work is not finished by idling the main looper alone. Tests poll the record of started
 * activities in real time, and use awaitTaskEnd to flush the AsyncTask serial executor before the
 * next check. The After hook always sends an unlock, so no test leaves a full-screen lock in place
 * for the next one.
 */
package com.pelvifen.goomerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Host.forgetLastOpen();
    }

    @After
    public void unlockFullScreen() {
        Host.requisition(Launcher.UNLOCK_FULL_SCREEN);
    }

    /** Waits up to the given time for the keep-on-top task to bring Pelvifen to the front. */
    private static Intent awaitPelvifen(long millis) throws InterruptedException {
        // Polls every 50 ms until the deadline and returns the first started intent aimed at
        // Pelvifen's package, or null. Each poll empties the record, so starts of other packages
        // seen meanwhile are dropped.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : Host.startedActivities()) {
                if (intent.getComponent() != null
                        && LockService.PACKAGE_APP_PELVIFEN.equals(intent.getComponent().getPackageName())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Lets the ended keep-on-top task report that it finished, so that the next verification starts a new one. */
    private static void awaitTaskEnd() throws InterruptedException {
        // A runnable queued on the serial executor runs only after every task queued before it.
        // Counting the latch down therefore means those tasks are done; the wait is capped at 5
        // seconds.
        CountDownLatch queueDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queueDone::countDown);
        assertTrue(queueDone.await(5, TimeUnit.SECONDS));
        // Idling afterwards runs whatever those tasks posted back to the main looper.
        Host.idle();
    }

    /** Pelvifen installed and the launcher running, with the 10 s budget unspent and the record of started activities read. */
    private void startLauncherWithPelvifen() throws Exception {
        // Starting the launcher opens the login, which spends the 10-second budget. The budget is
        // cleared again after the task ends, so the test's own verification can open Pelvifen.
        Host.installPelvifen(80);
        host.startLauncher();
        awaitTaskEnd();
        Host.forgetLastOpen();
        Host.startedActivities();
    }

    @Test
    public void openingPelvifenIsRefusedAgainWithin10Seconds() {
        // setUp cleared the last opening, so the first call succeeds and records the time. The
        // second call comes at once, within 10 seconds, and is refused.
        assertTrue(Utils.canOpenPelvifen());
        assertFalse(Utils.canOpenPelvifen());
    }

    @Test
    public void firstStartLocksTheAppAndServiceRestartsWhenDestroyed() throws Exception {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // This notification, posted before the start, is expected to be gone once the service
        // runs.
        NotificationUtil.create(Host.app(), new Intent(Host.app(), Launcher.class), "title", "text", 3);

        host.startLauncher();

        Notification foreground = shadowOf(host.service(LockService.class)).getLastForegroundNotification();
        // The foreground notification's channel must already exist in the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(foreground.getChannelId()));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(Host.has(Host.broadcasts(), LockService.VERIFY_PELVIFEN_ON_TOP));

        // onDestroy is called directly, and the test expects it to request a new start of
        // LockService.
        host.service(LockService.class).onDestroy();
        assertEquals(LockService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void initLockLaunchesThisAppAndUnlockAppStopsKeepingPelvifenOnTop() throws Exception {
        startLauncherWithPelvifen();

        Host.requisition(LockService.INIT_LOCK);
        // INIT_LOCK is expected to make the first started activity one in this app's own package.
        assertEquals(LockService.PACKAGE_APP_LOCK, Host.startedActivities().get(0).getComponent().getPackageName());

        Host.requisition(LockService.UNLOCK_APP_PELVIFEN);
        Host.requisition(Launcher.LOCK_FULL_SCREEN);
        // After UNLOCK_APP_PELVIFEN, even a full-screen lock must not bring Pelvifen forward
        // within 2 seconds.
        assertNull(awaitPelvifen(2000));
    }

    @Test
    public void keepOnTopBringsPelvifenToFrontUntilTheScreenIsUnlocked() throws Exception {
        startLauncherWithPelvifen();

        Host.requisition(Launcher.LOCK_FULL_SCREEN);
        Intent front = awaitPelvifen(4000);
        // The intent must carry FLAG_ACTIVITY_BROUGHT_TO_FRONT, not only name Pelvifen.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);

        unlockFullScreen();
        awaitTaskEnd();
        // A fresh verification with the budget reset must still bring nothing forward once the
        // screen is unlocked.
        Host.send(LockService.VERIFY_PELVIFEN_ON_TOP, LockService.CLASS, "test");
        Host.forgetLastOpen();
        assertNull(awaitPelvifen(2000));
    }

    @Test
    public void nothingIsBroughtToFrontWhenPelvifenIsMissing() throws Exception {
        // Pelvifen is not installed here, so the keep-on-top work has nothing to bring forward.
        host.startLauncher();

        Host.requisition(Launcher.LOCK_FULL_SCREEN);
        assertNull(awaitPelvifen(2000));
    }
}
