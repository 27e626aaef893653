/*
 * Declares how SmartRegionGPS rows are added and how their share for each compact_key is computed.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;

import java.util.List;

@Dao
public interface SmartRegionGPSDao {

    @Insert
    void insert(SmartRegionGPS smartRegionGPS);

    /**
     * The percent uses integer division. For example, 1 row out of 3 gives 100/3 = 33.
     */
    @Query("SELECT compact_key AS field, COUNT(*) AS count, (COUNT(*) * 100) / (SELECT COUNT(*) FROM smart_region_gps) AS percent " +
            "FROM smart_region_gps " +
            "GROUP BY compact_key " +
            "ORDER BY COUNT(*) DESC")
    List<PercentResult> getPercentResults();

}
