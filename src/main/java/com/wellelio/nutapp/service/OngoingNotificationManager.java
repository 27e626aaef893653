/*
 * Builds and updates the ongoing "protecting your items" notification that keeps the service in
 * foreground, on the low importance "ongoing" channel. A tap opens MainActivity.
 */
package com.wellelio.nutapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.util.CompatibilityUtils;

public class OngoingNotificationManager {

    public static final String CHANNEL_ID = "ongoing";

    public final Context context;
    public final NotificationManager notificationManager;

    public OngoingNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance means no sound or pop-up for a notification that stays up the whole time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_ongoing), NotificationManager.IMPORTANCE_LOW);
            // No launcher badge, so the permanent notification does not count as something to
            // read.
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the notification without posting it; the caller posts it through update or uses it
     * to start the foreground service.
     */
    public Notification build(String title, String message) {
        // Request code 0 is fixed, so every build reuses one PendingIntent and FLAG_UPDATE_CURRENT
        // just refreshes it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                CompatibilityUtils.immutableFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        // setOngoing keeps the user from swiping it away, and setShowWhen(false) hides a timestamp
        // that would only show when it was first built.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public void update(int id, Notification notification) {
        // Given the same id as the foreground notification, this replaces its text without
        // restarting anything.
        notificationManager.notify(id, notification);
    }
}
