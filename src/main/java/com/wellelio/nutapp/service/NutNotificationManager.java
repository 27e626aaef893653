/*
 * Posts the service's general notifications (low battery, found by others, Bluetooth off, left
 * behind, geofence and push messages) on the "nut" channel. A tap opens MainActivity, or the
 * intent given to showWithIntent.
 */
package com.wellelio.nutapp.service;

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

/**
 * Each instance registers the channel as it is built, on API 26 and later; re-creating a channel
 * whose id already exists does not change the importance the user chose for it.
 */
public class NutNotificationManager {

    public static final String CHANNEL_ID = "nut";

    public final Context context;
    public final NotificationManager notificationManager;

    public NutNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Default importance lets the system play its sound but, unlike the high alert channel,
        // not pop the notification up; before API 26 no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_nut), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void show(int id, String title, String message) {
        // A tap opens MainActivity when no intent is given.
        showWithIntent(id, title, message, new Intent(context, MainActivity.class));
    }

    public void showWithIntent(int id, String title, String message, Intent intent) {
        // The notification id is also the PendingIntent request code, so each id keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted
        // again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                CompatibilityUtils.immutableFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Posting with an id already shown replaces that notification in place.
        notificationManager.notify(id, builder.build());
    }

    public void cancel(int id) {
        // Use the id given to show or showWithIntent.
        notificationManager.cancel(id);
    }
}
