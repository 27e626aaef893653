/*
 * Declares Room access to table_location_history: inserts of one record or a list, plus two
 * LiveData reads sorted newest create_time first, one over all rows and one filtered by nut_id and
 * address_type.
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

    @Query("SELECT * FROM table_location_history WHERE nut_id = :deviceId AND address_type = :addressType ORDER BY create_time DESC")
    LiveData<List<LocationRecord>> getRecords(String deviceId, int addressType);

    @Query("SELECT * FROM table_location_history ORDER BY create_time DESC")
    LiveData<List<LocationRecord>> getAll();

    @Insert
    void insert(LocationRecord records);
}
