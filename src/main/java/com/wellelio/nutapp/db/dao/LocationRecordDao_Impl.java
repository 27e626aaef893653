/*
 * Implements LocationRecordDao over the location_record table. Both inserts go through one
 * insertion adapter (INSERT OR REPLACE, an id of 0 written as NULL); the embedded LocationFinder
 * takes the uuid column. The two reads return LiveData that re-runs its query while observed each
 * time location_record changes.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.LocationFinder;
import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All four methods work on the RoomDatabase given to the constructor. The two writes run at once
 * on the calling thread, each inside its own transaction. The two reads only bind their query and
 * hand it to the invalidation tracker, which runs it later.
 */
public final class LocationRecordDao_Impl implements LocationRecordDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<LocationRecord> __insertionAdapterOfLocationRecord;

  public LocationRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationRecord = new EntityInsertionAdapter<LocationRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE is SQLite's conflict rule. When the new values clash with a stored row's
        // unique key, that row is deleted and the new one inserted instead of the insert failing.
        return "INSERT OR REPLACE INTO `location_record` (`id`,`device_id`,`type`,`create_time`,`latitude`,`longitude`,`horizontalAccuracy`,`altitude`,`verticalAccuracy`,`location_source`,`address`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      // The bind positions 1 to 12 follow the column list of createQuery one for one. Adding or
      // reordering a column means changing both together.
      @Override
      public void bind(SupportSQLiteStatement stmt, LocationRecord value) {
        stmt.bindLong(1, value.getRecordId());
        // deviceId and the location address are the only nullable strings bound here. The numeric
        // fields are bound as they are, so those columns never get NULL from this adapter.
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.type);
        stmt.bindLong(4, value.createTime);
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        stmt.bindDouble(7, value.horizontalAccuracy);
        stmt.bindDouble(8, value.altitude);
        stmt.bindDouble(9, value.verticalAccuracy);
        stmt.bindLong(10, value.locationSource);
        if (value.locationAddress == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.locationAddress);
        }
        // Only the finder's uuid is stored. A null finder and a finder whose uuid is null are both
        // written as NULL, and both read back as a null user.
        final LocationFinder _tmpUser = value.user;
        if (_tmpUser != null && _tmpUser.uuid != null) {
          stmt.bindString(12, _tmpUser.uuid);
        } else {
          stmt.bindNull(12);
        }
      }
    };
  }

  @Override
  public void insertAll(final List<LocationRecord> records) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The insert is committed only if setTransactionSuccessful runs before endTransaction. If the
    // insert throws, endTransaction in the finally block rolls back, so insertAll is all or
    // nothing: with three records where the third fails, none are stored.
    __db.beginTransaction();
    try {
      // An empty list loops zero times and commits an empty transaction.
      __insertionAdapterOfLocationRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final LocationRecord records) {
    // Same transaction pattern as insertAll, for a single record.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<LocationRecord>> getRecords(final String deviceId, final int limit) {
    // Returns one device's rows, newest create_time first, at most limit of them. For example,
    // limit 20 over 50 stored rows gives the 20 newest. A null deviceId is bound as NULL, and
    // device_id = NULL is never true in SQL, so that yields an empty list rather than the rows
    // with no device.
    final String _sql = "SELECT * FROM location_record WHERE device_id = ? ORDER BY create_time DESC LIMIT ?";
    // Reserves two argument slots, filled 1-based below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // The statement is bound once, here, and every later run of call reuses it. The arguments are
    // therefore fixed for the life of this LiveData; another deviceId or limit needs a new
    // getRecords call.
    return __db.getInvalidationTracker().createLiveData(new String[]{"location_record"}, false, new Callable<List<LocationRecord>>() {
      @Override
      public List<LocationRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        // The cursor is closed in the finally block even when the mapping throws, for example on a
        // missing column.
        try {
          return readRecords(_cursor);
        } finally {
          _cursor.close();
        }
      }

      // Returns the acquired statement to RoomSQLiteQuery's pool only when this Callable is
      // garbage-collected, not when observers leave.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<LocationRecord>> getAll() {
    // Has no filter or limit, so every stored record comes back.
    final String _sql = "SELECT * FROM location_record ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"location_record"}, false, new Callable<List<LocationRecord>>() {
      @Override
      public List<LocationRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readRecords(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Row mapping shared by both reads; the embedded user is null when its uuid column is.
   */
  public static List<LocationRecord> readRecords(Cursor _cursor) {
    // Columns are looked up by name, so the column order of SELECT * does not matter. A missing
    // column throws before any row is read.
    final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
    final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalAccuracy");
    final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
    final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
    final int _cursorIndexOfLocationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "location_source");
    final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
    // The cursor's row count only presizes the list.
    final List<LocationRecord> _result = new ArrayList<LocationRecord>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final LocationRecord _item;
      final LocationFinder _tmpUser;
      // The user is built only when uuid holds a value.
      if (!(_cursor.isNull(_cursorIndexOfUuid))) {
        _tmpUser = new LocationFinder();
        _tmpUser.uuid = _cursor.getString(_cursorIndexOfUuid);
      } else {
        _tmpUser = null;
      }
      _item = new LocationRecord();
      _item.setRecordId(_cursor.getInt(_cursorIndexOfRecordId));
      if (_cursor.isNull(_cursorIndexOfDeviceId)) {
        _item.deviceId = null;
      } else {
        _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
      }
      _item.type = _cursor.getInt(_cursorIndexOfType);
      _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
      _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
      _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
      _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
      _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
      _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
      _item.locationSource = _cursor.getInt(_cursorIndexOfLocationSource);
      if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
        _item.locationAddress = null;
      } else {
        _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
      }
      _item.user = _tmpUser;
      _result.add(_item);
    }
    return _result;
  }

  /**
   * Returns an empty list: every column is read and bound with a plain cursor or statement call,
   * with no type converter involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
