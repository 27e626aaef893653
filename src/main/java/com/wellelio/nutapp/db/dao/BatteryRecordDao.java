/*
 * Room interface for battery level records kept per device: batch insert, deletes, and
 * newest-first reads returned either as an RxJava Maybe or as LiveData.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.BatteryRecord;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface BatteryRecordDao {

    @Insert
    void insert(List<BatteryRecord> batteryRecords);

    @Query("DELETE FROM battery_record")
    void deleteAll();

    @Delete
    void delete(BatteryRecord batteryRecord);

    // Newest battery records of a device, at most limit of them
    @Query("SELECT * FROM battery_record WHERE device_id=:uuid ORDER BY create_time DESC LIMIT :limit")
    Maybe<List<BatteryRecord>> getRecentRecords(String uuid, int limit);

    /**
     * All records of one device as LiveData, with no row limit.
     */
    @Query("SELECT * FROM battery_record WHERE device_id=:uuid ORDER BY create_time DESC")
    LiveData<List<BatteryRecord>> getRecordsByDevice(String uuid);
}
