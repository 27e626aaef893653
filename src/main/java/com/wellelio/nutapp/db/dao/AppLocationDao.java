/*
 * Room interface for the app_location table: inserting a batch of locations and reading the newest
 * stored one.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.AppLocation;

import java.util.List;

@Dao
public interface AppLocationDao {
    @Insert
    void insert(List<AppLocation> locations);

    @Query("SELECT * FROM app_location ORDER BY create_time DESC LIMIT 0,1")
    AppLocation getLatestLocation();
}
