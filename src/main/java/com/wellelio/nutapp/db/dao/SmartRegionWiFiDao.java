/*
 * Declares a batch insert of SmartRegionWiFi rows and a share-per-ssid query like the one in
 * SmartRegionGPSDao, run over smart_region_wifi.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;

import java.util.List;

@Dao
public interface SmartRegionWiFiDao {

    @Insert
    void insert(List<SmartRegionWiFi> smartRegionWiFiList);

    /**
     * Integer division: 2 rows out of 3 give 200/3 = 66, so the shares can total less than 100.
     */
    @Query("SELECT ssid AS field, COUNT(*) AS count, (COUNT(*) * 100) / (SELECT COUNT(*) FROM smart_region_wifi) AS percent " +
            "FROM smart_region_wifi " +
            "GROUP BY ssid " +
            "ORDER BY COUNT(*) DESC")
    List<PercentResult> getPercentResults();
}
