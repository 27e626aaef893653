/*
 * Implements FoundDeviceDao on table_found_device. getAll prepares a fixed SELECT and puts the
 * cursor work in a Callable handed to Maybe.fromCallable, so rows are read only when that Callable runs, and
 * each run builds a fresh list of FoundDevice. deleteAll runs one shared DELETE statement, ordered
 * among the database calls assertNotSuspendingTransaction, beginTransaction,
 * setTransactionSuccessful and endTransaction. The constructor also builds an insertion adapter for the
 * table, with its SQL and bindings defined inline.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.FoundDevice;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class FoundDeviceDao_Impl implements FoundDeviceDao {
  public final RoomDatabase database;

  public final EntityInsertionAdapter<FoundDevice> insertionAdapter;

  public final SharedSQLiteStatement deleteAllStatement;

  public FoundDeviceDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<FoundDevice>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes a zero id as NULL and any other id as given; OR REPLACE lets a row
        // that clashes on a unique key be overwritten instead of failing.
        return "INSERT OR REPLACE INTO `table_found_device` (`id`,`device_id`,`create_time`,`update_time`,`latitude`,`longitude`,`horizontalAccuracy`,`altitude`,`verticalAccuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      // Placeholders 1 to 9 follow createQuery()'s column list in order, with the id at index 1 inside
      // nullif; only deviceId has a null branch.
      @Override
      public void bind(SupportSQLiteStatement stmt, FoundDevice value) {
        stmt.bindLong(1, value.getFoundDeviceId());
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindLong(4, value.updateTime);
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        stmt.bindDouble(7, value.horizontalAccuracy);
        stmt.bindDouble(8, value.altitude);
        stmt.bindDouble(9, value.verticalAccuracy);
      }
    };
    // One object serves every deleteAll call; its SQL from createQuery() takes no arguments, so nothing is
    // set on it before running.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_found_device";
        return _query;
      }
    };
  }

  // Gives the query callables access to the database.
  public static RoomDatabase getDatabase(FoundDeviceDao_Impl impl) {
    return impl.database;
  }

  @Override
  public Maybe<List<FoundDevice>> getAll() {
    final String _sql = "SELECT * FROM table_found_device";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only the SQL is prepared here; the cursor is opened inside call(), so each run of call()
    // queries the table again.
    return Maybe.fromCallable(new Callable<List<FoundDevice>>() {
      @Override
      public List<FoundDevice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(FoundDeviceDao_Impl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalAccuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
          // Sized from getCount; an empty table gives an empty list, never null, and with no ORDER
          // BY the row order is whatever the cursor yields.
          final List<FoundDevice> _result = new ArrayList<FoundDevice>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FoundDevice _item;
            _item = new FoundDevice();
            _item.setFoundDeviceId(_cursor.getInt(_cursorIndexOfId));
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
            _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
            _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // release() on the statement runs when this Callable is finalized, not in call's finally, so the
      // same prepared statement stays usable across repeated call() runs.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void deleteAll() {
    // The statement from acquire() is taken before beginTransaction, and release gets it back in
    // finally after endTransaction, so it is
    // handed back even when executeUpdateDelete throws; setTransactionSuccessful is reached only if
    // it returns normally.
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllStatement.release(_stmt);
    }
  }

  /**
   * Empty, since every column is read with a plain Cursor getter and no converter class is
   * involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }
}
