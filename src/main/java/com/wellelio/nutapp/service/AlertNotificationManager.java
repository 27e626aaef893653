/*
 * Posts the tracker alert notifications (disconnect, reconnect, find my phone) on the high
 * importance "alert" channel. The channel itself is silent: the sound comes from AlertManager.
 * showAlert is the notification of a ringing alert; opening the app from it brings the service to
 * foreground, which stops the alert and its repeat cycle.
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

public class AlertNotificationManager {

    public static final String CHANNEL_ID = "alert";

    public final Context context;
    public final NotificationManager notificationManager;

    public AlertNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_alert), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void show(int id, String title, String message) {
        notificationManager.notify(id, createBuilder(id, title, message).build());
    }

    public void showAlert(int id, String title, String message) {
        NotificationCompat.Builder builder = createBuilder(id, title, message)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        notificationManager.notify(id, builder.build());
    }

    public NotificationCompat.Builder createBuilder(int id, String title, String message) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class),
                CompatibilityUtils.immutableFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }
}
