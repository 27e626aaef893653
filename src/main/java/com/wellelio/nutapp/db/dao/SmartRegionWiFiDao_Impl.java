/*
 * Defines the Room data access for the smart_region_wifi table: it batch-inserts Wi-Fi entries and
 * reports how often each SSID occurs. The constructor builds one insertion adapter that binds an
 * entity's five fields onto a prepared INSERT OR REPLACE statement, and insert runs that adapter
 * over the whole list inside a single transaction. getPercentResults runs a grouped query and
 * copies each cursor row into a PercentResult. Both methods first assert they are not running
 * inside a suspending transaction.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SmartRegionWiFiDao_Impl implements SmartRegionWiFiDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<SmartRegionWiFi> __insertionAdapterOfSmartRegionWiFi;

  public SmartRegionWiFiDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSmartRegionWiFi = new EntityInsertionAdapter<SmartRegionWiFi>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a wifi id of 0 into NULL, so SQLite assigns a new row id; any other
        // id replaces the row already holding that key.
        return "INSERT OR REPLACE INTO `smart_region_wifi` (`id`,`create_time`,`desc`,`type`,`ssid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SmartRegionWiFi value) {
        // Bind indexes 1 to 5 follow the column order in createQuery, so changing one requires
        // changing the other.
        stmt.bindLong(1, value.getWifiId());
        stmt.bindLong(2, value.createTime);
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        stmt.bindLong(4, value.type);
        if (value.ssid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.ssid);
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(List<SmartRegionWiFi> records) {
    __db.assertNotSuspendingTransaction();
    // All records are written in one transaction, so if any row throws, endTransaction runs
    // without setTransactionSuccessful and none of them are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSmartRegionWiFi.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PercentResult> getPercentResults() {
    // Percent uses integer division and truncates: 3 rows of one SSID out of 7 total gives 300 / 7
    // = 42. An empty table produces no groups, so no row is returned at all.
    final String _sql = "SELECT ssid AS field, COUNT(*) AS count, (COUNT(*) * 100) / (SELECT COUNT(*) FROM smart_region_wifi) AS percent FROM smart_region_wifi GROUP BY ssid ORDER BY COUNT(*) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<PercentResult> _result = new ArrayList<PercentResult>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PercentResult _item;
        _item = new PercentResult();
        // Rows with a NULL ssid form their own group and come back with a null fieldName.
        if (_cursor.isNull(0)) {
          _item.fieldName = null;
        } else {
          _item.fieldName = _cursor.getString(0);
        }
        _item.count = _cursor.getInt(1);
        _item.percent = _cursor.getInt(2);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released back to Room's pool even when reading a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
