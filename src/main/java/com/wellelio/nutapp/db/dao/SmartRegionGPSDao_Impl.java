/*
 * Writes SmartRegionGPS rows and works out how the stored rows split across compact_key values.
 * insert runs the same ordered __db calls around its adapter as the other DAOs. getPercentResults
 * runs its aggregate query directly on the calling thread and maps the three result columns into
 * PercentResult objects.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SmartRegionGPSDao_Impl implements SmartRegionGPSDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<SmartRegionGPS> __insertionAdapterOfSmartRegionGPS;

  public SmartRegionGPSDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSmartRegionGPS = new EntityInsertionAdapter<SmartRegionGPS>(__db) {
      @Override
      public String createQuery() {
        // nullif stores an id of 0 as NULL, and OR REPLACE lets a row with a stored key overwrite
        // the old one. The column order fixes the indexes used in bind().
        return "INSERT OR REPLACE INTO `smart_region_gps` (`id`,`uuid`,`create_time`,`desc`,`type`,`compact_key`,`latitude`,`longitude`,`radius`,`address`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SmartRegionGPS value) {
        stmt.bindLong(1, value.getGpsId());
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        stmt.bindLong(3, value.createTime);
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        stmt.bindLong(5, value.type);
        if (value.compactKey == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.compactKey);
        }
        stmt.bindDouble(7, value.latitude);
        stmt.bindDouble(8, value.longitude);
        stmt.bindLong(9, value.radius);
        if (value.address == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.address);
        }
      }
    };
  }

  @Override
  public void insert(final SmartRegionGPS smartRegionGPS) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSmartRegionGPS.insert(smartRegionGPS);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PercentResult> getPercentResults() {
    // Integer division truncates each percent. With 7 rows, 3 of which share a key, that key gets
    // 300/7 = 42, so the percents need not add up to 100. Rows with a NULL compact_key form one
    // group, and an empty table returns an empty list.
    final String _sql = "SELECT compact_key AS field, COUNT(*) AS count, (COUNT(*) * 100) / (SELECT COUNT(*) FROM smart_region_gps) AS percent FROM smart_region_gps GROUP BY compact_key ORDER BY COUNT(*) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // These fixed positions follow field, count, percent in the SELECT list, so reordering that
      // list means changing these numbers too.
      final int _cursorIndexOfField = 0;
      final int _cursorIndexOfCount = 1;
      final int _cursorIndexOfPercent = 2;
      final List<PercentResult> _result = new ArrayList<PercentResult>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PercentResult _item;
        _item = new PercentResult();
        if (_cursor.isNull(_cursorIndexOfField)) {
          _item.fieldName = null;
        } else {
          _item.fieldName = _cursor.getString(_cursorIndexOfField);
        }
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.percent = _cursor.getInt(_cursorIndexOfPercent);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // release() runs in finally right after the cursor closes, because this query object serves one
      // call only. The LiveData queries elsewhere leave it to finalize.
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
