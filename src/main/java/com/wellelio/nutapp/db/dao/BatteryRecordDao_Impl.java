/*
 * Implements BatteryRecordDao over the battery_record table. Writes go through reusable pieces
 * built once in the constructor: an insertion adapter, a deletion adapter keyed by id, and shared
 * DELETE statements. Each write runs between __db's assertNotSuspendingTransaction, beginTransaction,
 * setTransactionSuccessful and endTransaction calls, with endTransaction in finally. Reads
 * bind their arguments right away but run the query later: getRecentRecords when the Maybe is
 * subscribed, and getRecordsByDevice each time battery_record changes while the LiveData is
 * observed.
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

import com.wellelio.nutapp.db.entity.BatteryRecord;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class BatteryRecordDao_Impl implements BatteryRecordDao {
  /**
   * Database shared by all adapters, statements and queries here.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<BatteryRecord> __insertionAdapterOfBatteryRecord;

  public final EntityDeletionOrUpdateAdapter<BatteryRecord> __deletionAdapterOfBatteryRecord;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByDevice;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BatteryRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBatteryRecord = new EntityInsertionAdapter<BatteryRecord>(__db) {
      @Override
      public String createQuery() {
        // As in the app_location insert, an id of 0 is written as NULL, while a non-zero id with
        // OR REPLACE overwrites a conflicting row.
        return "INSERT OR REPLACE INTO `battery_record` (`id`,`create_time`,`device_id`,`battery_level`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatteryRecord value) {
        // Bind indexes 1 to 4 follow the column list: id, create_time, device_id, battery_level.
        stmt.bindLong(1, value.getRecordId());
        stmt.bindLong(2, value.createTime);
        if (value.deviceId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceId);
        }
        stmt.bindLong(4, value.batteryLevel);
      }
    };
    // Deletes by id only; the record's other fields are ignored. A record with id 7 removes the
    // row with id 7, whatever device it belongs to.
    this.__deletionAdapterOfBatteryRecord = new EntityDeletionOrUpdateAdapter<BatteryRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `battery_record` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatteryRecord value) {
        stmt.bindLong(1, value.getRecordId());
      }
    };
    this.__preparedStmtOfDeleteByDevice = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM battery_record WHERE device_id=?";
        return _query;
      }
    };
    // Built once and reused. deleteAll must release every statement it acquires, or the statement
    // cannot be reused.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM battery_record";
        return _query;
      }
    };
  }

  @Override
  public void insert(List<BatteryRecord> batteryRecords) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBatteryRecord.insert(batteryRecords);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement text has no WHERE clause, so records of every device are removed. The
    // statement is acquired before the __db calls and released in finally, so a failed delete
    // still gives it back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(BatteryRecord batteryRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the record's id and runs the DELETE; a record with no matching row changes
      // nothing.
      __deletionAdapterOfBatteryRecord.handle(batteryRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<List<BatteryRecord>> getRecentRecords(String uuid, int limit) {
    // Newest first, capped by limit. For example, limit 5 with 8 stored records returns the 5 with
    // the largest create_time. In SQLite a negative LIMIT means no cap.
    final String _sql = "SELECT * FROM battery_record WHERE device_id=? ORDER BY create_time DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null uuid is bound as NULL. device_id=NULL is never true in SQL, so the result is an empty
    // list, not an error.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // Maybe.fromCallable delays the query until subscription. An empty list is still a non-null
    // value, so the Maybe emits it as a success rather than completing empty.
    return Maybe.fromCallable(new Callable<List<BatteryRecord>>() {
      @Override
      public List<BatteryRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
          // Capacity is preset to the cursor's row count, so the list does not grow while rows are
          // added.
          final List<BatteryRecord> _result = new ArrayList<BatteryRecord>(_cursor.getCount());
          // Starting before the first row, moveToNext visits each row once; zero rows leave the
          // list empty.
          while (_cursor.moveToNext()) {
            final BatteryRecord _item;
            _item = new BatteryRecord();
            final int _tmpRecordId;
            _tmpRecordId = _cursor.getInt(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.createTime = _tmpCreateTime;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfUuid);
            }
            final int _tmpBatteryLevel;
            _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            _item.batteryLevel = _tmpBatteryLevel;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is not released after each query because the Maybe may be subscribed again.
      // It is released only when this callable is finalized.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<BatteryRecord>> getRecordsByDevice(String uuid) {
    // Same ordering as getRecentRecords but with no LIMIT, so every record of the device is loaded
    // on each refresh.
    final String _sql = "SELECT * FROM battery_record WHERE device_id=? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // createLiveData reruns the callable when battery_record changes, so inserts and deletes made
    // through this DAO refresh observers. The false argument means the query does not run inside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"battery_record"}, false, new Callable<List<BatteryRecord>>() {
      @Override
      public List<BatteryRecord> call() throws Exception {
        // This row mapping duplicates the one in getRecentRecords, so a column change must be made
        // in both.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
          final List<BatteryRecord> _result = new ArrayList<BatteryRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BatteryRecord _item;
            _item = new BatteryRecord();
            final int _tmpRecordId;
            _tmpRecordId = _cursor.getInt(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.createTime = _tmpCreateTime;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfUuid);
            }
            final int _tmpBatteryLevel;
            _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            _item.batteryLevel = _tmpBatteryLevel;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only at finalization, because the query runs again on every table change.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list because all four columns are primitives or Strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
