/*
 * Notes in the app status log when the user leaves a screen with the home key (the system's
 * "close system dialogs" broadcast with reason "homekey"), e.g. in the middle of pairing. Watching
 * runs between startWatch and stopWatch.
 */
package com.wellelio.nutapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.wellelio.nutapp.util.FileUtils;

public class HomePressedWatcher {
    public Context context;
    public String tag;
    public boolean watching;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason)) {
                FileUtils.writeLog(context, "%s: home pressed", tag);
            }
        }
    };

    public HomePressedWatcher(Context context, String tag) {
        this.context = context.getApplicationContext();
        this.tag = tag;
    }

    @SuppressWarnings("deprecation")
    public void startWatch() {
        if (watching) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        watching = true;
    }

    public void stopWatch() {
        if (watching) {
            context.unregisterReceiver(receiver);
            watching = false;
        }
    }
}
