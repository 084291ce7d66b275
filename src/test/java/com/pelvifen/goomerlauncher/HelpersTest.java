/*
 * Tests HomeKeyLock's blocking dialog and the NotificationUtil helpers under Robolectric, reading
 * results back through the shadows of Dialog and NotificationManager. notifications() wraps the
 * app's NotificationManager shadow, so any test can look up a posted notification by its id or
 * count what is left. The notification tests post with distinct ids so that each posting can be
 * checked, or cancelled, on its own.
 */
package com.pelvifen.goomerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void homeKeyLockShowsAnUncancelableDialogThatSwallowsTouches() {
        // setup() takes the Launcher through create, start and resume, so the lock gets an
        // activity with a live window to show its dialog over.
        HomeKeyLock lock = new HomeKeyLock(Robolectric.buildActivity(Launcher.class).setup().get());

        lock.lock();
        // The latest dialog is the one that lock() just showed, because nothing else in this test
        // opens one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // dispatchTouchEvent returns true only when the dialog consumed the touch, which is how
        // the swallowing is checked.
        assertTrue(dialog.dispatchTouchEvent(Host.touch()));

        lock.unlock();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationsOpenTheirActivityOrServiceWithTheLockIcon() {
        Context context = Host.app();
        // Ids 1, 2 and 3 keep the three postings apart in the manager, so each is fetched back by
        // its own id below.
        NotificationUtil.create(context, new Intent(context, Launcher.class), "title", "text", 1);
        NotificationUtil.createNotificationService(context, new Intent(context, LockService.class), "title", "text", 2);
        NotificationUtil.createHeadsUpNotification(context, new Intent(context, Launcher.class), "title", "text", 3);

        Notification activity = notifications().getNotification(1);
        assertEquals(R.drawable.ic_lock, activity.getSmallIcon().getResId());
        assertEquals(Launcher.class.getName(), shadowOf(activity.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notification posted with createNotificationService must wrap a service
        // PendingIntent, not an activity one.
        assertTrue(shadowOf(notifications().getNotification(2).contentIntent).isServiceIntent());
        // The heads-up variant is checked only for having a full-screen intent.
        assertNotNull(notifications().getNotification(3).fullScreenIntent);
    }

    @Test
    public void cancelRemovesOneNotificationAndCancelAllTheRest() {
        Context context = Host.app();
        for (int id = 1; id <= 3; id++) {
            NotificationUtil.create(context, new Intent(context, Launcher.class), "title", "text", id);
        }

        // Cancelling id 2 leaves ids 1 and 3, so two remain until cancelAll clears them.
        NotificationUtil.cancel(context, 2);
        assertEquals(2, notifications().size());
        NotificationUtil.cancelAll(context);
        assertEquals(0, notifications().size());
    }
}
