/*
 * Receives the result of a battery record load: the list, or a failure.
 */
package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.BatteryRecord;

import java.util.List;

public interface BatteryListDBCallback {
    void onBatteryRecordsLoaded(List<BatteryRecord> batteryRecords);

    void onFailure();
}
