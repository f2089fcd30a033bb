/*
 * Builds a notification for the app. It first makes sure the notification channel exists on
 * Android 8.0 (API 26) and later. It then fills a NotificationCompat builder with the app name, a
 * text string, a small icon and a large icon. Tapping the notification opens MainActivity with a
 * "show" action and the NEW_TASK and CLEAR_TOP flags. buildNotification is the only public entry
 * point, and it creates the channel on every call.
 */
package com.calvitec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    private static final String CHANNEL_ID = "file_mirror_channel";

    /**
     * Re-creating a channel that has an existing ID only updates its name, so calling this on
     * every build does no harm. Below API 26 channels do not exist and nothing is done.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "File Mirror Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static Notification buildNotification(Context context) {
        createChannel(context);

        // Everything below uses the application context rather than the passed-in context, which
        // may be a short-lived activity.
        Context appContext = context.getApplicationContext();
        Bitmap largeIcon = BitmapFactory.decodeResource(appContext.getResources(),
                R.mipmap.ic_launcher);

        Intent showIntent = new Intent(appContext, MainActivity.class);
        showIntent.setAction("com.screenmirrorapp.notification.show");
        showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras. Matching compares the action, so this "show" intent is distinct from one
        // that has a different action.
        PendingIntent showPi = PendingIntent.getActivity(appContext, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(appContext, MainActivity.class);
        stopIntent.setAction("com.screenmirrorapp.notification.stop");
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent.getActivity(appContext, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
        builder.setContentTitle(appContext.getString(R.string.app_name));
        builder.setContentText(appContext.getString(R.string.notification_text));
        builder.setSmallIcon(R.drawable.icon);
        builder.setLargeIcon(largeIcon);
        // Priority only matters before API 26. From then on the channel's IMPORTANCE_DEFAULT
        // decides how the notification is presented.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentIntent(showPi);

        return builder.build();
    }

}
