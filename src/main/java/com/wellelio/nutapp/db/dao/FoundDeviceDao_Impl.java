/*
 * Implements FoundDeviceDao on table_found_device. getAll prepares a fixed SELECT and puts the
 * cursor work in a Callable handed to Maybe.d, so rows are read only when that Callable runs, and
 * each run builds a fresh list of FoundDevice. deleteAll runs one shared DELETE statement, ordered
 * among the database calls d, e, C and i. The constructor also builds an insertion adapter for the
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
      public String d() {
        // nullif(?, 0) writes a zero id as NULL and any other id as given; OR REPLACE lets a row
        // that clashes on a unique key be overwritten instead of failing.
        return "INSERT OR REPLACE INTO `table_found_device` (`id`,`device_id`,`create_time`,`update_time`,`latitude`,`longitude`,`horizontalAccuracy`,`altitude`,`verticalAccuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      // Placeholders 1 to 9 follow d()'s column list in order, with the id at index 1 inside
      // nullif; only deviceId has a null branch.
      @Override
      public void g(SupportSQLiteStatement stmt, FoundDevice value) {
        stmt.H(1, value.getFoundDeviceId());
        if (value.deviceId == null) {
          stmt.f0(2);
        } else {
          stmt.a(2, value.deviceId);
        }
        stmt.H(3, value.createTime);
        stmt.H(4, value.updateTime);
        stmt.v(5, value.latitude);
        stmt.v(6, value.longitude);
        stmt.v(7, value.horizontalAccuracy);
        stmt.v(8, value.altitude);
        stmt.v(9, value.verticalAccuracy);
      }
    };
    // One object serves every deleteAll call; its SQL from d() takes no arguments, so nothing is
    // set on it before running.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String d() {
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
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.j(_sql, 0);
    // Only the SQL is prepared here; the cursor is opened inside call(), so each run of call()
    // queries the table again.
    return Maybe.d(new Callable<List<FoundDevice>>() {
      @Override
      public List<FoundDevice> call() throws Exception {
        final Cursor _cursor = DBUtil.b(FoundDeviceDao_Impl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.e(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.e(_cursor, "device_id");
          final int _cursorIndexOfCreateTime = CursorUtil.e(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.e(_cursor, "update_time");
          final int _cursorIndexOfLatitude = CursorUtil.e(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.e(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.e(_cursor, "horizontalAccuracy");
          final int _cursorIndexOfAltitude = CursorUtil.e(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.e(_cursor, "verticalAccuracy");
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

      // u() on the statement runs when this Callable is finalized, not in call's finally, so the
      // same prepared statement stays usable across repeated call() runs.
      @Override
      public void finalize() {
        _statement.u();
      }
    });
  }

  @Override
  public void deleteAll() {
    // The statement from a() is taken before e, and f gets it back in finally after i, so it is
    // handed back even when q throws; C is reached only if q returns normally.
    this.database.d();
    SupportSQLiteStatement _stmt = this.deleteAllStatement.a();
    this.database.e();
    try {
      _stmt.q();
      this.database.C();
    } finally {
      this.database.i();
      this.deleteAllStatement.f(_stmt);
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
