/*
 * Stores MemberLocation rows in table_member_location and hands them back as LiveData lists,
 * newest create_time first. The constructor builds every statement object once against the one
 * __db. insertAll passes the whole list through the insertion adapter, whose bind() fills the ten
 * placeholders of its INSERT OR REPLACE from each entity. Both observe methods build a bound query
 * up front and leave the reading to a Callable. That Callable runs the same
 * cursor-to-MemberLocation loop each time it is called.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class MemberLocationDao_Impl implements MemberLocationDao {
  /**
   * Every adapter, shared statement and query in this class is tied to this one instance, and each
   * method reaches the database only through it.
   */
  public final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insertAll call; createQuery() supplies its SQL and bind()
   * the values for one entity.
   */
  public final EntityInsertionAdapter<MemberLocation> __insertionAdapterOfMemberLocation;

  public final EntityDeletionOrUpdateAdapter<MemberLocation> __deletionAdapterOfMemberLocation;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MemberLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMemberLocation = new EntityInsertionAdapter<MemberLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new entity can leave its id at 0. OR REPLACE
        // makes a row whose key matches a stored one overwrite it instead of failing. The column
        // order here fixes the placeholder numbers used in bind().
        return "INSERT OR REPLACE INTO `table_member_location` (`id`,`user_code`,`device_code`,`create_time`,`latitude`,`longitude`,`horizontal_accuracy`,`altitude`,`vertical_accuracy`,`address`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // The indexes 1 to 10 must stay in step with the column list in createQuery(). For example, writing
      // latitude at index 6 instead of 5 would store it under longitude with no error.
      @Override
      public void bind(SupportSQLiteStatement stmt, MemberLocation value) {
        stmt.bindLong(1, value.getLocationId());
        // Only the String fields can be null, so each takes a branch that calls bindNull instead of bindString.
        // The primitive numeric fields go straight through bindLong or bindDouble.
        if (value.userCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userCode);
        }
        if (value.deviceCode == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceCode);
        }
        stmt.bindLong(4, value.createTime);
        // The two accuracy fields are floats but are written through the same bindDouble call as the
        // doubles; the read side takes them back with getFloat.
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        stmt.bindDouble(7, value.horizontalAccuracy);
        stmt.bindDouble(8, value.altitude);
        stmt.bindDouble(9, value.verticalAccuracy);
        if (value.locationAddress == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.locationAddress);
        }
      }
    };
    // The DELETE matches on id alone, so bind() binds only getLocationId(). Any other fields of the
    // passed entity play no part.
    this.__deletionAdapterOfMemberLocation = new EntityDeletionOrUpdateAdapter<MemberLocation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `table_member_location` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemberLocation value) {
        stmt.bindLong(1, value.getLocationId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_group_member";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<MemberLocation> records) {
    // Each write here calls assertNotSuspendingTransaction() and then beginTransaction() on __db,
    // runs the adapter, and calls setTransactionSuccessful() only after
    // the adapter returns. It then calls endTransaction() in finally. If insert(records) throws
    // partway through the
    // list, setTransactionSuccessful() is skipped but endTransaction() still runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The list goes to insert() as given; this method makes no null or size check of its own.
      __insertionAdapterOfMemberLocation.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<MemberLocation>> observeRecent(final int maxRecentCount) {
    // LIMIT takes maxRecentCount. With 5 and twelve stored rows, the five rows with the largest
    // create_time come back. In SQLite a limit of 0 gives an empty list, and a negative limit
    // gives every row.
    final String _sql = "SELECT * FROM table_member_location ORDER BY create_time DESC LIMIT ?";
    // The count passed with _sql matches its placeholders: 1 here, 2 in
    // observeByMemberCodeAndLimit and 0 for queries with none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxRecentCount);
    // Only table_member_location, the one table the query reads, is listed in this array. No row
    // is read in this method itself; the cursor is opened inside call(), and each run reuses the
    // same bound _statement.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_member_location"}, false, new Callable<List<MemberLocation>>() {
      @Override
      public List<MemberLocation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are fetched once before the loop and reused for every row, so the
          // loop does not rely on where SELECT * places each column.
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
          final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy");
          final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          // The list is sized from the row count up front. With no rows the loop is skipped and an
          // empty list, never null, is returned.
          final List<MemberLocation> _result = new ArrayList<MemberLocation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MemberLocation _item;
            final int _tmpUid;
            // The id goes through setLocationId here and getLocationId() on the write side, not
            // through a field like the other values.
            _tmpUid = _cursor.getInt(_cursorIndexOfUid);
            _item = new MemberLocation();
            _item.setLocationId(_tmpUid);
            if (_cursor.isNull(_cursorIndexOfUserCode)) {
              _item.userCode = null;
            } else {
              _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceCode)) {
              _item.deviceCode = null;
            } else {
              _item.deviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
            }
            // The numeric columns are read without an isNull check; only the three String columns
            // keep a null apart.
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
            _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
            _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
            if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
              _item.locationAddress = null;
            } else {
              _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor in finally frees it even if a read throws midway. _statement is
          // left alone here because later call() runs use it again.
          _cursor.close();
        }
      }

      // _statement outlives every call(), so release() on it waits until finalize, when this Callable is
      // collected.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<MemberLocation>> observeByMemberCodeAndLimit(final String deviceCode,
      final int maxCount) {
    final String _sql = "SELECT * FROM table_member_location WHERE device_code=? ORDER BY create_time DESC LIMIT ?";
    // Placeholder 1 takes deviceCode and placeholder 2 takes maxCount, in the order they appear in
    // _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null deviceCode goes through bindNull, and any other value through bindString.
    if (deviceCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceCode);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, maxCount);
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_member_location"}, false, new Callable<List<MemberLocation>>() {
      @Override
      public List<MemberLocation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
          final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy");
          final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          // This loop repeats observeRecent's mapping line for line. A column change in
          // MemberLocation has to be made in both copies and in the insertion adapter's bind().
          final List<MemberLocation> _result = new ArrayList<MemberLocation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MemberLocation _item;
            final int _tmpUid;
            _tmpUid = _cursor.getInt(_cursorIndexOfUid);
            _item = new MemberLocation();
            _item.setLocationId(_tmpUid);
            if (_cursor.isNull(_cursorIndexOfUserCode)) {
              _item.userCode = null;
            } else {
              _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceCode)) {
              _item.deviceCode = null;
            } else {
              _item.deviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
            _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
            _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
            if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
              _item.locationAddress = null;
            } else {
              _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
            }
            _result.add(_item);
          }
          return _result;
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
   * Collections.emptyList is immutable, so callers cannot add to the list this returns.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
