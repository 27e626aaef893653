/*
 * Periodic work (every 15 minutes while the app is in background and a tracker has alerts on)
 * that asks NutTrackerService to restart the Bluetooth scan through the background.rescan local
 * broadcast. The service answers by rescanning and re-arming WatchdogWorker.
 */
package com.wellelio.nutapp.work;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScanRestartWorker extends Worker {

    public ScanRestartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("com.wellelio.action.background.rescan"));
        return Result.success();
    }
}
