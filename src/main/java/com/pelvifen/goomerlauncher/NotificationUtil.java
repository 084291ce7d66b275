/*
 * Builds and posts notifications with the lock icon and default sound, vibration and lights, and
 * cancels them by id or all at once. create and createHeadsUpNotification send a tap through a
 * back stack built by getPendingIntent, while createNotificationService makes a tap start a
 * service; all three remove themselves when tapped.
 */
package com.pelvifen.goomerlauncher;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

public class NotificationUtil {

    /**
     * Adds the parent activities declared for the intent's component so Back goes up the stack,
     * which needs an intent naming a component. idNotification doubles as the request code, so
     * each id gets its own PendingIntent, and FLAG_UPDATE_CURRENT puts the newest extras into one
     * reused for the same id.
     */
    private static PendingIntent getPendingIntent(Context context, Intent intent, int idNotification) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(intent.getComponent());
        stackBuilder.addNextIntent(intent);

        return stackBuilder.getPendingIntent(idNotification, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void create(Context context, Intent intent, String title, String text, int idNotification) {
        PendingIntent resultPendingIntent = getPendingIntent(context, intent, idNotification);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setSmallIcon(R.drawable.ic_lock);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(idNotification, notificationBuilder.build());
    }

    public static void createNotificationService(Context context, Intent intent, String title, String text, int idNotification) {
        // Request code 0 and no flags, so every call with an equal intent shares one PendingIntent
        // and keeps the extras from its first creation.
        PendingIntent resultPendingIntent = PendingIntent.getService(context, 0, intent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setSmallIcon(R.drawable.ic_lock);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(idNotification, notificationBuilder.build());
    }

    public static void createHeadsUpNotification(Context context, Intent intent, String title, String text, int idNotification) {
        PendingIntent resultPendingIntent = getPendingIntent(context, intent, idNotification);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setSmallIcon(R.drawable.ic_lock);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setAutoCancel(true);
        // Beyond create, it tints the notification blue and sets the tap intent as the full-screen
        // intent too, with highPriority false.
        notificationBuilder.setColor(Color.BLUE);
        notificationBuilder.setFullScreenIntent(resultPendingIntent, false);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(idNotification, notificationBuilder.build());
    }

    public static void cancel(Context context, int idNotification) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting with an id replaces an earlier notification with that id, and this removes it.
        notificationManager.cancel(idNotification);
    }

    public static void cancelAll(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Removes every notification this app has posted; LockService calls it when locking.
        notificationManager.cancelAll();
    }
}
