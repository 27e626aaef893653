/*
 * Declares Room access to table_found_device: getAll reads every row as a Maybe, and deleteAll
 * empties the table.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.FoundDevice;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface FoundDeviceDao {
    @Query("SELECT * FROM table_found_device")
    Maybe<List<FoundDevice>> getAll();

    @Query("DELETE FROM table_found_device")
    void deleteAll();
}
