/*
 * Declares Room access to location_record: inserts of one record or a list, plus two LiveData
 * reads sorted newest create_time first, one over all rows and one of a device's newest records,
 * at most limit of them.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.List;

@Dao
public interface LocationRecordDao {
    @Insert
    void insertAll(List<LocationRecord> records);

    @Query("SELECT * FROM location_record WHERE device_id = :deviceId ORDER BY create_time DESC LIMIT :limit")
    LiveData<List<LocationRecord>> getRecords(String deviceId, int limit);

    @Query("SELECT * FROM location_record ORDER BY create_time DESC")
    LiveData<List<LocationRecord>> getAll();

    @Insert
    void insert(LocationRecord records);
}
