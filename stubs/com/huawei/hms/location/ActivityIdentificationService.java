/*
 * Stand-in for com.huawei.hms.location.ActivityIdentificationService (Huawei HMS Core is not
 * served by any registry, and no HMS runs here): accepts update requests and reports none.
 */
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

public class ActivityIdentificationService {
    private PendingIntent updatesIntent;

    public Task<Void> createActivityIdentificationUpdates(long intervalMillis, PendingIntent pendingIntent) {
        if (intervalMillis < 0 || pendingIntent == null) {
            return Task.forException(new IllegalArgumentException("Invalid interval or pendingIntent."));
        }
        updatesIntent = pendingIntent;
        return Task.forResult(null);
    }

    public Task<Void> deleteActivityIdentificationUpdates(PendingIntent pendingIntent) {
        if (pendingIntent == null || !pendingIntent.equals(updatesIntent)) {
            return Task.forException(new IllegalStateException("No updates registered for this intent."));
        }
        updatesIntent = null;
        return Task.forResult(null);
    }
}
