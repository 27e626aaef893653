/*
 * One-time work due 25 minutes after the last background rescan. If the rescans stopped (the
 * service was killed), it starts NutTrackerService again with the worker.watchdog action, which
 * puts the service back in background mode with its foreground notification.
 */
package com.wellelio.nutapp.work;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.GeneralUtil;

import timber.log.Timber;

public class WatchdogWorker extends Worker {

    public WatchdogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Intent intent = new Intent(getApplicationContext(), NutTrackerService.class);
        intent.setAction("com.wellelio.action.worker.watchdog");
        try {
            if (GeneralUtil.needsForegroundNotification()) {
                getApplicationContext().startForegroundService(intent);
            } else {
                getApplicationContext().startService(intent);
            }
        } catch (Exception e) {
            // Starting a service from the background can be refused on newer Android versions.
            Timber.w(e, "watchdog start service failed");
            return Result.retry();
        }
        return Result.success();
    }
}
