/*
 * Implements AppLocationDao over the app_location table. insert hands the whole list to an
 * insertion adapter whose SQL and field binding are set up once in the constructor.
 * getLatestLocation runs a one-row query sorted by create_time and copies each column into a new
 * AppLocation. The column order in the INSERT text must match the bind indexes, and the column
 * names read from the cursor must match the table.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.AppLocation;

import java.util.Collections;
import java.util.List;

public final class AppLocationDao_Impl implements AppLocationDao {
  /**
   * Database that every statement here runs against; the insertion adapter is built on it too.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<AppLocation> __insertionAdapterOfAppLocation;

  public AppLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppLocation = new EntityInsertionAdapter<AppLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL. Any other id, for example 42, goes in as 42, and
        // OR REPLACE overwrites a row it conflicts with.
        return "INSERT OR REPLACE INTO `app_location` (`id`,`uuid`,`create_time`,`latitude`,`longitude`,`horizontal_accuracy`,`altitude`,`vertical_accuracy`,`address`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppLocation value) {
        // Index 1 feeds the nullif placeholder; indexes 2 to 9 follow the column list order, uuid
        // through address.
        stmt.bindLong(1, value.getLocationId());
        // Nullable String fields need an explicit bindNull, while primitive fields are bound
        // directly.
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindDouble(4, value.latitude);
        stmt.bindDouble(5, value.longitude);
        stmt.bindDouble(6, value.horizontalAccuracy);
        stmt.bindDouble(7, value.altitude);
        stmt.bindDouble(8, value.verticalAccuracy);
        if (value.address == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.address);
        }
      }
    };
  }

  @Override
  public void insert(List<AppLocation> locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppLocation.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AppLocation getLatestLocation() {
    // LIMIT 0,1 means offset 0 and count 1, so only the row with the largest create_time comes
    // back. Which row wins a tie on create_time is not fixed by this query.
    final String _sql = "SELECT * FROM app_location ORDER BY create_time DESC LIMIT 0,1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final AppLocation _result;
      // On an empty table moveToFirst fails and the method returns null, so callers must handle a
      // missing location.
      if (_cursor.moveToFirst()) {
        _result = new AppLocation();
        final int _tmpLocationId;
        _tmpLocationId = _cursor.getInt(_cursorIndexOfLocationId);
        _result.setLocationId(_tmpLocationId);
        // Column uuid fills the entity's deviceId field; a NULL column stays null.
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfUuid);
        }
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.createTime = _tmpCreateTime;
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.latitude = _tmpLatitude;
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.longitude = _tmpLongitude;
        // The accuracy columns are read as float to match the entity's float fields, while
        // latitude, longitude and altitude stay double.
        final float _tmpHorizontalAccuracy;
        _tmpHorizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
        _result.horizontalAccuracy = _tmpHorizontalAccuracy;
        final double _tmpAltitude;
        _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _result.altitude = _tmpAltitude;
        final float _tmpVerticalAccuracy;
        _tmpVerticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
        _result.verticalAccuracy = _tmpVerticalAccuracy;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _result.address = null;
        } else {
          _result.address = _cursor.getString(_cursorIndexOfAddress);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement is released in finally, so both happen on normal
      // return and when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every column maps to a primitive or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
