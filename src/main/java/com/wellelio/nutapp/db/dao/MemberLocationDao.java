/*
 * Room access to table_member_location: a list insert and the newest locations, of all members or
 * of one member's device, as LiveData.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.List;

@Dao
public interface MemberLocationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<MemberLocation> records);

    @Query("SELECT * FROM table_member_location ORDER BY create_time DESC LIMIT :maxRecentCount")
    LiveData<List<MemberLocation>> observeRecent(int maxRecentCount);

    @Query("SELECT * FROM table_member_location WHERE device_code=:deviceCode ORDER BY create_time DESC LIMIT :maxCount")
    LiveData<List<MemberLocation>> observeByMemberCodeAndLimit(String deviceCode, int maxCount);
}
