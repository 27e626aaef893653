/*
 * Room interface for device status rows: batch insert, and reading a single status by its uuid.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.DeviceStatus;

import java.util.List;

@Dao
public interface DeviceStatusDao {

    @Insert
    void insert(List<DeviceStatus> deviceStatusList);

    @Query("SELECT * FROM device_status WHERE device_id=:uuid LIMIT 0,1")
    DeviceStatus getStatus(String uuid);
}
