/*
 * Stand-in for com.huawei.hms.push.HmsMessageService (Huawei HMS Core is not served by any
 * registry): the service HMS starts with a data message (EXTRA_DATA) or a new token
 * (EXTRA_TOKEN); each is passed to onMessageReceived or onNewToken.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public static final String EXTRA_DATA = "hms_message_data";
    public static final String EXTRA_TOKEN = "hms_token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_DATA)) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_DATA)));
        } else if (intent != null && intent.hasExtra(EXTRA_TOKEN)) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
