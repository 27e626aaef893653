/*
 * Maps Nut objects to and from rows of the nuts SQLite table through the androidx Room runtime.
 * Writes go through two adapters and one shared statement, all built once in the constructor: an
 * INSERT OR REPLACE over 45 columns, a DELETE keyed on id, and a DELETE with no filter. Each write
 * runs between __db.beginTransaction() and __db.endTransaction(), and
 * __db.setTransactionSuccessful() is reached only when the write returns without
 * throwing. Reads bind a RoomSQLiteQuery, walk a Cursor and copy every column into a new Nut,
 * rebuilding the embedded PositionRecord from six position columns. Results come back directly, as
 * LiveData that re-runs its query when the nuts table changes, or as an RxJava Maybe that queries
 * each time it is subscribed.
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

import com.wellelio.nutapp.db.converter.Converters;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements NutDao over a single RoomDatabase. Every write and query in this class targets the
 * nuts table, and all read methods share one column layout: the 39 Nut columns followed by the six
 * position columns. Any change to that layout must be made in the insert SQL, in bind, and in each
 * of the seven read paths together, or values will land in the wrong fields.
 */
public final class NutDao_Impl implements NutDao {
  /**
   * The database every method works against. The adapters and the shared statement are built from
   * this same instance, and each query is issued through it by DBUtil.query.
   */
  public final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by insertNut and insertNuts, so the insert SQL and
   * the binding order are defined in a single place.
   */
  public final EntityInsertionAdapter<Nut> __insertionAdapterOfNut;

  /**
   * Reused by deleteNut; it matches rows by id alone, so every other value on the Nut passed in
   * has no effect on which row is removed.
   */
  public final EntityDeletionOrUpdateAdapter<Nut> __deletionAdapterOfNut;

  /**
   * Reused by deleteAllNuts; a statement is taken from it per call and handed back in a finally
   * block so a later call can use it again.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteAllNuts;

  /**
   * Builds the three write helpers up front; no query runs here. The read methods do not use these
   * fields and build their own RoomSQLiteQuery per call.
   */
  public NutDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNut = new EntityInsertionAdapter<Nut>(__db) {
      // Returns the SQL the insertion adapter runs; its 45 columns must stay in the same order as
      // the bind indices below.
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a Nut that still carries id 0 is not written
        // under key 0; the key it ends up with is decided by the table's definition of id. OR
        // REPLACE makes a row that conflicts on a unique key be replaced by the new values instead
        // of failing the insert. There are 45 placeholders: 39 for the Nut's own columns and 6 for
        // position_uuid through height.
        return "INSERT OR REPLACE INTO `nuts` (`id`,`isMine`,`uuid`,`tag_id`,`device_id`,`name`,`description`,`remark`,`category`,`status`,`avatar`,`device_name`,`mode`,`latitude`,`longitude`,`device_pw_msb`,`device_pw_lsb`,`firmware`,`hardware`,`article_shares`,`create_time`,`update_time`,`manufacture_name`,`find_phone`,`two_way_anti_Lost`,`ble_device_alert_time`,`device_alert_period_start`,`device_alert_period_end`,`disconnect_remind`,`disconnect_repeat_remind`,`reremind`,`remind_time`,`disconnect_ringtone`,`nut_status`,`sync_state`,`rf_config`,`new_found_location`,`temp_silent_time`,`device_battery`,`position_uuid`,`articleStatus`,`createTime`,`position_latitude`,`position_longitude`,`height`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one Nut into the insert statement, position by position. Index 1 is id, 2 isMine, 3
      // to 11 the text columns uuid through avatar, and so on up to 45 for height; the index, not
      // the field name, decides which column receives a value.
      @Override
      public void bind(SupportSQLiteStatement statement, Nut value) {
        // Bound as a long; an id of 0 here becomes NULL in the table through the nullif in the SQL
        // above.
        statement.bindLong(1, value.id);
        final int _tmp;
        // The boolean is stored as 1 or 0; the read paths turn it back with != 0, so true
        // round-trips as 1 and false as 0.
        _tmp = value.isOwner ? 1 : 0;
        statement.bindLong(2, _tmp);
        // Every nullable text field takes the same two-way path: a null reference is written with
        // bindNull, and any other value, including an empty string, with bindString. Reading
        // reverses this with isNull, so null and an empty string stay distinct after a round trip.
        if (value.uuid == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.uuid);
        }
        if (value.tagId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.tagId);
        }
        if (value.deviceId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.deviceId);
        }
        if (value.name == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.name);
        }
        if (value.description == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.description);
        }
        if (value.remark == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.remark);
        }
        if (value.category == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.category);
        }
        if (value.status == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.status);
        }
        if (value.imageUrl == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.imageUrl);
        }
        // Indexes 12 and 13 take long values from productId and alertModeOff; index 12 is the device_name column,
        // which the read paths later fetch with getInt.
        statement.bindLong(12, value.productId);
        statement.bindLong(13, value.alertModeOff);
        // latitude and longitude are bound as doubles and have no null branch, so these columns
        // always receive a number from this insert.
        statement.bindDouble(14, value.latitude);
        statement.bindDouble(15, value.longitude);
        if (value.devicePasswordMsb == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, value.devicePasswordMsb);
        }
        if (value.devicePasswordLsb == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, value.devicePasswordLsb);
        }
        if (value.firmwareVersion == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, value.firmwareVersion);
        }
        if (value.hardwareVersion == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, value.hardwareVersion);
        }
        // The list held in shareUsers is turned into one JSON string by Converters.toShareUserInfoJson and
        // stored in article_shares. If the converter returns null, the column is written as NULL,
        // and on reading that NULL is handed back to Converters.toShareUserInfoList.
        final String _tmp_1 = Converters.toShareUserInfoJson(value.shareUsers);
        if (_tmp_1 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_1);
        }
        // Indexes 21 and 22, create_time and update_time, are stored as longs and are read back
        // with getLong.
        statement.bindLong(21, value.createTime);
        statement.bindLong(22, value.updateTime);
        if (value.manufacturerName == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, value.manufacturerName);
        }
        // Indexes 24 through 35 take the twelve int-valued settings find_phone through sync_state
        // in column order. sync_state at 35 is the value the sync queries below filter on with !=
        // 1 and != 0.
        statement.bindLong(24, value.findPhone);
        statement.bindLong(25, value.deviceAlert);
        statement.bindLong(26, value.deviceAlertSeconds);
        statement.bindLong(27, value.alertPeriodStart);
        statement.bindLong(28, value.alertPeriodEnd);
        statement.bindLong(29, value.phoneAlertDisconnect);
        statement.bindLong(30, value.phoneAlertRepeat);
        statement.bindLong(31, value.phoneAlertConnect);
        statement.bindLong(32, value.phoneAlertSeconds);
        statement.bindLong(33, value.alertSound);
        statement.bindLong(34, value.state);
        statement.bindLong(35, value.syncState);
        // rf_config at index 36 follows the same null-or-string rule as the earlier text columns.
        if (value.rfConfig == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, value.rfConfig);
        }
        // new_found_location at index 37 is another boolean stored as 1 or 0.
        final int _tmp_2;
        _tmp_2 = value.hasNewLocation ? 1 : 0;
        statement.bindLong(37, _tmp_2);
        // Index 38, temp_silent_time, is bound as a long, and index 39, device_battery, as a
        // number that the read paths fetch with getInt.
        statement.bindLong(38, value.tempSilentEndTime);
        statement.bindLong(39, value.batteryLevel);
        // The embedded position fills indexes 40 to 45. A non-null record always writes numbers
        // for createTime, latitude, longitude and height, so at least four of the six columns are non-null, and the all-null
        // check in the read paths rebuilds a record for that row.
        final PositionRecord _tmpV = value.lastPosition;
        if (_tmpV != null) {
          if (_tmpV.uuid == null) {
            statement.bindNull(40);
          } else {
            statement.bindString(40, _tmpV.uuid);
          }
          if (_tmpV.articleStatus == null) {
            statement.bindNull(41);
          } else {
            statement.bindString(41, _tmpV.articleStatus);
          }
          statement.bindLong(42, _tmpV.createTime);
          statement.bindDouble(43, _tmpV.latitude);
          statement.bindDouble(44, _tmpV.longitude);
          statement.bindLong(45, _tmpV.height);
        } else {
          // A null position writes NULL into all six columns. This is the one case in which all
          // six are null together, and it is the case the read paths turn back into a null lastPosition.
          statement.bindNull(40);
          statement.bindNull(41);
          statement.bindNull(42);
          statement.bindNull(43);
          statement.bindNull(44);
          statement.bindNull(45);
        }
      }
    };
    // The delete adapter: its SQL and bind below reduce a Nut to its id.
    this.__deletionAdapterOfNut = new EntityDeletionOrUpdateAdapter<Nut>(__db) {
      @Override
      public String createQuery() {
        // Only id is compared. A Nut whose id is 0, or matches no stored row, deletes nothing and
        // raises no error.
        return "DELETE FROM `nuts` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Nut value) {
        // Binds id at index 1 without the nullif used by the insert, so an id of 0 is compared as
        // 0.
        statement.bindLong(1, value.id);
      }
    };
    // Holds the unfiltered delete; because it has no parameters, the statement taken from it needs
    // no binding before it runs.
    this.__preparedStmtOfDeleteAllNuts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause this removes every row in nuts, including rows whose sync_state
        // marks them as not yet synced.
        final String _query = "DELETE FROM nuts";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one Nut. __db.assertNotSuspendingTransaction() is called first and
   * __db.beginTransaction() before the try; the insert
   * and __db.setTransactionSuccessful() sit inside the try, and __db.endTransaction() runs in
   * finally. If the insert throws, setTransactionSuccessful() is
   * skipped but endTransaction() still runs, and the exception goes on to the caller.
   */
  @Override
  public void insertNut(final Nut nut) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter built in the constructor supplies the SQL through its createQuery() and the values
      // through its bind.
      __insertionAdapterOfNut.insert(nut);
      // Placed after the insert and inside the try, so it is reached only when the insert returned
      // normally.
      __db.setTransactionSuccessful();
    } finally {
      // In finally so it runs on both the normal and the exceptional path, matching the beginTransaction() made
      // before the try.
      __db.endTransaction();
    }
  }

  /**
   * Writes a whole list between a single beginTransaction() and endTransaction() pair. Because
   * setTransactionSuccessful() follows the call that
   * handles the whole list, an exception part way through skips setTransactionSuccessful() for the entire batch rather
   * than for one element.
   */
  @Override
  public void insertNuts(final List<Nut> nuts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All elements go through the same insertion adapter as insertNut, so each one meets the
      // nullif id rule and the OR REPLACE conflict rule.
      __insertionAdapterOfNut.insert(nuts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the row whose id equals nut's id, following the same beginTransaction(), try, setTransactionSuccessful(), finally
   * endTransaction()
   * pattern as the inserts.
   */
  @Override
  public void deleteNut(final Nut nut) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row count that handle returns is dropped, so a caller cannot tell whether any row
      // matched.
      __deletionAdapterOfNut.handle(nut);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Clears the table. The statement is taken from the shared holder before beginTransaction() and given back only
   * after endTransaction(), so both steps happen even when the delete throws.
   */
  @Override
  public void deleteAllNuts() {
    __db.assertNotSuspendingTransaction();
    // Taken from the shared holder; the finally block below returns it with release so that the
    // next deleteAllNuts call can obtain it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllNuts.acquire();
    __db.beginTransaction();
    try {
      // Runs the unfiltered delete; its result is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Runs after __db.endTransaction(), so the statement is handed back on both the success path and the
      // failure path.
      __preparedStmtOfDeleteAllNuts.release(_stmt);
    }
  }

  /**
   * Returns the first row whose uuid equals the argument, or null when none match. Runs on the
   * calling thread after __db.assertNotSuspendingTransaction().
   */
  @Override
  public Nut findNutByUuid(final String uuid) {
    // uuid=? with a NULL argument is never true in SQL, so passing null yields no row and the
    // method returns null rather than a Nut whose uuid is null.
    final String _sql = "SELECT * FROM nuts WHERE uuid=?";
    // One placeholder is declared, so binding must use index 1, which _argIndex holds.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query through DBUtil.query; false asks for no copy of the result, and null passes
    // no cancellation signal, so the query runs to completion.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column's index is looked up by name once, before any row is read, so the getters
      // below go by position and do not depend on the order of columns in SELECT *.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
      final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
      final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
      final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
      final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
      final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
      final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
      final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
      final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
      final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
      final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
      final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
      final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
      final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
      final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
      final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
      final int _cursorIndexOfDeviceBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
      // The position columns get an _1 suffix because the names uuid, createTime, latitude and
      // longitude were already used for the Nut's own columns; mixing the two sets would put
      // position values into the Nut fields.
      final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
      final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
      final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final Nut _result;
      // Only the first row is read. The query has no ORDER BY, so if several rows share a uuid,
      // which one is returned depends on SQLite's scan order.
      if (_cursor.moveToFirst()) {
        final PositionRecord _tmpV;
        // The embedded position is null only when all of its columns are null
        if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
          // Built only when at least one of the six position columns is non-null. A row written
          // with lastPosition set to null reads back as null; a row written with a record whose uuid
          // and articleStatus are
          // null still has numbers in the other four columns and reads back as a record.
          _tmpV = new PositionRecord();
          if (_cursor.isNull(_cursorIndexOfUuid_1)) {
            _tmpV.uuid = null;
          } else {
            _tmpV.uuid = _cursor.getString(_cursorIndexOfUuid_1);
          }
          if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
            _tmpV.articleStatus = null;
          } else {
            _tmpV.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
          }
          // The numeric position fields have no null check. A single NULL among them, alongside
          // other non-null position columns, is read through getLong, getDouble or getInt;
          // Android's SQLite cursor returns 0 for NULL in those getters.
          _tmpV.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
          _tmpV.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
          _tmpV.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
          _tmpV.height = _cursor.getInt(_cursorIndexOfHeight);
        } else {
          _tmpV = null;
        }
        // The Nut is created after its position record, and the record is attached at the end,
        // once every other field has been read.
        _result = new Nut();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMine);
        // Any non-zero stored value maps to true, so a stored 2 reads back as true and would be
        // rewritten as 1 on the next insert.
        _result.isOwner = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _result.uuid = null;
        } else {
          _result.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfTagId)) {
          _result.tagId = null;
        } else {
          _result.tagId = _cursor.getString(_cursorIndexOfTagId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _result.remark = null;
        } else {
          _result.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _result.category = null;
        } else {
          _result.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _result.status = null;
        } else {
          _result.status = _cursor.getString(_cursorIndexOfStatus);
        }
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _result.imageUrl = null;
        } else {
          _result.imageUrl = _cursor.getString(_cursorIndexOfAvatar);
        }
        // device_name is read with getInt, matching the numeric bindLong at index 12 of the
        // insert; a long above the int range would not come back whole.
        _result.productId = _cursor.getInt(_cursorIndexOfDeviceName);
        _result.alertModeOff = _cursor.getInt(_cursorIndexOfMode);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
          _result.devicePasswordMsb = null;
        } else {
          _result.devicePasswordMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
          _result.devicePasswordLsb = null;
        } else {
          _result.devicePasswordLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
        }
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _result.firmwareVersion = null;
        } else {
          _result.firmwareVersion = _cursor.getString(_cursorIndexOfFirmware);
        }
        if (_cursor.isNull(_cursorIndexOfHardware)) {
          _result.hardwareVersion = null;
        } else {
          _result.hardwareVersion = _cursor.getString(_cursorIndexOfHardware);
        }
        // article_shares is read into a temporary first so that a NULL column reaches the
        // converter as null rather than as a string.
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfArticleShares)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfArticleShares);
        }
        // Converters.toShareUserInfoList rebuilds the list from the JSON written by
        // toShareUserInfoJson; shareUsers gets whatever the converter returns for null input.
        _result.shareUsers = Converters.toShareUserInfoList(_tmp_1);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _result.manufacturerName = null;
        } else {
          _result.manufacturerName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        _result.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
        _result.deviceAlert = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
        _result.deviceAlertSeconds = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
        _result.alertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
        _result.alertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
        _result.phoneAlertDisconnect = _cursor.getInt(_cursorIndexOfDisconnectRemind);
        _result.phoneAlertRepeat = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
        _result.phoneAlertConnect = _cursor.getInt(_cursorIndexOfReremind);
        _result.phoneAlertSeconds = _cursor.getInt(_cursorIndexOfRemindTime);
        _result.alertSound = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
        _result.state = _cursor.getInt(_cursorIndexOfNutStatus);
        _result.syncState = _cursor.getInt(_cursorIndexOfSyncState);
        if (_cursor.isNull(_cursorIndexOfRfConfig)) {
          _result.rfConfig = null;
        } else {
          _result.rfConfig = _cursor.getString(_cursorIndexOfRfConfig);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfNewFoundLocation);
        // new_found_location follows the same non-zero-is-true rule as isMine.
        _result.hasNewLocation = _tmp_2 != 0;
        _result.tempSilentEndTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
        _result.batteryLevel = _cursor.getInt(_cursorIndexOfDeviceBattery);
        // lastPosition may be null here, exactly when all six position columns were null.
        _result.lastPosition = _tmpV;
      } else {
        // An empty result gives null, not an empty Nut, so callers must check for null.
        _result = null;
      }
      return _result;
    } finally {
      // Both clean-ups run in finally, so the cursor is closed and the query is released even
      // if a column read or the converter throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same mapping and null rules as findNutByUuid, filtering on device_id instead; it returns the
   * first matching row or null.
   */
  @Override
  public Nut findNutByDeviceId(final String deviceId) {
    // A null deviceId is bound as NULL, and device_id=NULL matches no row, so null input gives a
    // null result.
    final String _sql = "SELECT * FROM nuts WHERE device_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // __db.assertNotSuspendingTransaction() is called before the query, as in the other methods that run on the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved per call; nothing is cached between calls, so this method works even
      // if the column order of the table differs.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
      final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
      final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
      final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
      final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
      final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
      final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
      final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
      final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
      final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
      final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
      final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
      final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
      final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
      final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
      final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
      final int _cursorIndexOfDeviceBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
      final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
      final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
      final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final Nut _result;
      // Reads at most one row; with several Nuts sharing a device_id, which one is returned is not
      // fixed by the query.
      if (_cursor.moveToFirst()) {
        final PositionRecord _tmpV;
        // Same six-column all-null test as in findNutByUuid; keep the two in step with the six
        // position writes in bind.
        if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
          _tmpV = new PositionRecord();
          if (_cursor.isNull(_cursorIndexOfUuid_1)) {
            _tmpV.uuid = null;
          } else {
            _tmpV.uuid = _cursor.getString(_cursorIndexOfUuid_1);
          }
          if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
            _tmpV.articleStatus = null;
          } else {
            _tmpV.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
          }
          // The position createTime column is read as a long, matching the bindLong at index 42.
          _tmpV.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
          _tmpV.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
          _tmpV.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
          _tmpV.height = _cursor.getInt(_cursorIndexOfHeight);
        } else {
          _tmpV = null;
        }
        _result = new Nut();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMine);
        _result.isOwner = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _result.uuid = null;
        } else {
          _result.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfTagId)) {
          _result.tagId = null;
        } else {
          _result.tagId = _cursor.getString(_cursorIndexOfTagId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _result.remark = null;
        } else {
          _result.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _result.category = null;
        } else {
          _result.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _result.status = null;
        } else {
          _result.status = _cursor.getString(_cursorIndexOfStatus);
        }
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _result.imageUrl = null;
        } else {
          _result.imageUrl = _cursor.getString(_cursorIndexOfAvatar);
        }
        // As in the uuid lookup, the device_name and mode columns are read as ints.
        _result.productId = _cursor.getInt(_cursorIndexOfDeviceName);
        _result.alertModeOff = _cursor.getInt(_cursorIndexOfMode);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
          _result.devicePasswordMsb = null;
        } else {
          _result.devicePasswordMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
          _result.devicePasswordLsb = null;
        } else {
          _result.devicePasswordLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
        }
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _result.firmwareVersion = null;
        } else {
          _result.firmwareVersion = _cursor.getString(_cursorIndexOfFirmware);
        }
        if (_cursor.isNull(_cursorIndexOfHardware)) {
          _result.hardwareVersion = null;
        } else {
          _result.hardwareVersion = _cursor.getString(_cursorIndexOfHardware);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfArticleShares)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfArticleShares);
        }
        // The shares list is rebuilt through the same converter used on insert, so both must agree
        // on the JSON format.
        _result.shareUsers = Converters.toShareUserInfoList(_tmp_1);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _result.manufacturerName = null;
        } else {
          _result.manufacturerName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        _result.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
        _result.deviceAlert = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
        _result.deviceAlertSeconds = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
        _result.alertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
        _result.alertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
        _result.phoneAlertDisconnect = _cursor.getInt(_cursorIndexOfDisconnectRemind);
        _result.phoneAlertRepeat = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
        _result.phoneAlertConnect = _cursor.getInt(_cursorIndexOfReremind);
        _result.phoneAlertSeconds = _cursor.getInt(_cursorIndexOfRemindTime);
        _result.alertSound = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
        _result.state = _cursor.getInt(_cursorIndexOfNutStatus);
        _result.syncState = _cursor.getInt(_cursorIndexOfSyncState);
        if (_cursor.isNull(_cursorIndexOfRfConfig)) {
          _result.rfConfig = null;
        } else {
          _result.rfConfig = _cursor.getString(_cursorIndexOfRfConfig);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfNewFoundLocation);
        _result.hasNewLocation = _tmp_2 != 0;
        _result.tempSilentEndTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
        _result.batteryLevel = _cursor.getInt(_cursorIndexOfDeviceBattery);
        // The position record, possibly null, is attached last.
        _result.lastPosition = _tmpV;
      } else {
        // No matching row gives a null result.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and query are both cleaned up in finally, whether mapping succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns LiveData that runs the device_id lookup now and again after each reported change to
   * nuts while it is observed. The argument is bound once here, so every re-run searches for the
   * same deviceId.
   */
  @Override
  public LiveData<Nut> observeNutByDeviceId(final String deviceId) {
    // The same SQL and null rule as findNutByDeviceId: a null deviceId makes every emission null.
    final String _sql = "SELECT * FROM nuts WHERE device_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Registers "nuts" as the only watched table, so writes to other tables do not re-run this
    // query. The false argument to createLiveData means the callable is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"nuts"}, false, new Callable<Nut>() {
      @Override
      public Nut call() throws Exception {
        // The query runs inside call, not when observeNutByDeviceId returns; no database work
        // happens on the caller's thread here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up on every run because each re-run opens a new cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfDeviceBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final Nut _result;
          // The LiveData value becomes the first matching row, or null when the row is absent or
          // has been deleted since the last run.
          if (_cursor.moveToFirst()) {
            final PositionRecord _tmpV;
            // Same six-column all-null test as the direct lookups decides whether the emitted Nut
            // carries a position.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpV = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpV.uuid = null;
              } else {
                _tmpV.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpV.articleStatus = null;
              } else {
                _tmpV.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              _tmpV.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpV.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpV.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpV.height = _cursor.getInt(_cursorIndexOfHeight);
            } else {
              _tmpV = null;
            }
            // The Nut is filled field by field from the current cursor row, using the same
            // column-to-field mapping as the direct lookups.
            _result = new Nut();
            _result.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _result.isOwner = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _result.uuid = null;
            } else {
              _result.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _result.tagId = null;
            } else {
              _result.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _result.deviceId = null;
            } else {
              _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _result.name = null;
            } else {
              _result.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _result.description = null;
            } else {
              _result.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _result.remark = null;
            } else {
              _result.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _result.category = null;
            } else {
              _result.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _result.status = null;
            } else {
              _result.status = _cursor.getString(_cursorIndexOfStatus);
            }
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _result.imageUrl = null;
            } else {
              _result.imageUrl = _cursor.getString(_cursorIndexOfAvatar);
            }
            _result.productId = _cursor.getInt(_cursorIndexOfDeviceName);
            _result.alertModeOff = _cursor.getInt(_cursorIndexOfMode);
            _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _result.devicePasswordMsb = null;
            } else {
              _result.devicePasswordMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _result.devicePasswordLsb = null;
            } else {
              _result.devicePasswordLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _result.firmwareVersion = null;
            } else {
              _result.firmwareVersion = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _result.hardwareVersion = null;
            } else {
              _result.hardwareVersion = _cursor.getString(_cursorIndexOfHardware);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfArticleShares)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfArticleShares);
            }
            // Converter output for article_shares is produced on every re-run, so each emission
            // holds its own list object.
            _result.shareUsers = Converters.toShareUserInfoList(_tmp_1);
            _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _result.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _result.manufacturerName = null;
            } else {
              _result.manufacturerName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _result.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _result.deviceAlert = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _result.deviceAlertSeconds = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _result.alertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _result.alertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _result.phoneAlertDisconnect = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _result.phoneAlertRepeat = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _result.phoneAlertConnect = _cursor.getInt(_cursorIndexOfReremind);
            _result.phoneAlertSeconds = _cursor.getInt(_cursorIndexOfRemindTime);
            _result.alertSound = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _result.state = _cursor.getInt(_cursorIndexOfNutStatus);
            _result.syncState = _cursor.getInt(_cursorIndexOfSyncState);
            if (_cursor.isNull(_cursorIndexOfRfConfig)) {
              _result.rfConfig = null;
            } else {
              _result.rfConfig = _cursor.getString(_cursorIndexOfRfConfig);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfNewFoundLocation);
            _result.hasNewLocation = _tmp_2 != 0;
            _result.tempSilentEndTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _result.batteryLevel = _cursor.getInt(_cursorIndexOfDeviceBattery);
            // The position record, possibly null, is attached last.
            _result.lastPosition = _tmpV;
          } else {
            _result = null;
          }
          // Each run builds a new Nut, so observers get a separate object per emission rather than
          // an updated one.
          return _result;
        } finally {
          // Only the cursor is closed here; the query object stays open because later re-runs
          // reuse it.
          _cursor.close();
        }
      }

      // The query is released from finalize, so it happens only when the callable itself is
      // garbage collected, not when an observer detaches.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a Maybe that, on each subscription, lists every Nut whose sync_state is not 1. Nothing
   * is read until subscription, and an exception while mapping reaches the subscriber as an error.
   */
  @Override
  public Maybe<List<Nut>> getUnsyncedNuts() {
    // != 1 also matches values such as 0 and 2 but not NULL, because a comparison with NULL is not
    // true; a row with sync_state 2 appears both here and in getSyncedNuts.
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=1";
    // Zero arguments are declared because the filter value is part of the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Maybe.fromCallable calls the callable on each subscription, so every subscriber gets a fresh
    // read of the table.
    return Maybe.fromCallable(new Callable<List<Nut>>() {
      @Override
      public List<Nut> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfDeviceBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // The list is sized from getCount, so it holds all rows without regrowing.
          final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext reaches the first row on the
          // first pass and returns false on an empty result, which leaves the list empty.
          while (_cursor.moveToNext()) {
            final Nut _item;
            final PositionRecord _tmpV;
            // Each row gets its own position check, so Nuts in one list can differ in whether lastPosition is
            // null.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpV = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpV.uuid = null;
              } else {
                _tmpV.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpV.articleStatus = null;
              } else {
                _tmpV.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              _tmpV.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpV.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpV.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpV.height = _cursor.getInt(_cursorIndexOfHeight);
            } else {
              _tmpV = null;
            }
            // A new Nut is created per row; no object is shared between elements.
            _item = new Nut();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _item.isOwner = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _item.tagId = null;
            } else {
              _item.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.status = null;
            } else {
              _item.status = _cursor.getString(_cursorIndexOfStatus);
            }
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _item.imageUrl = null;
            } else {
              _item.imageUrl = _cursor.getString(_cursorIndexOfAvatar);
            }
            _item.productId = _cursor.getInt(_cursorIndexOfDeviceName);
            _item.alertModeOff = _cursor.getInt(_cursorIndexOfMode);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _item.devicePasswordMsb = null;
            } else {
              _item.devicePasswordMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _item.devicePasswordLsb = null;
            } else {
              _item.devicePasswordLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _item.firmwareVersion = null;
            } else {
              _item.firmwareVersion = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _item.hardwareVersion = null;
            } else {
              _item.hardwareVersion = _cursor.getString(_cursorIndexOfHardware);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfArticleShares)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfArticleShares);
            }
            // Each row's article_shares text is converted on its own, so a NULL in one row does
            // not affect the others.
            _item.shareUsers = Converters.toShareUserInfoList(_tmp_1);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _item.manufacturerName = null;
            } else {
              _item.manufacturerName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _item.deviceAlert = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _item.deviceAlertSeconds = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _item.alertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _item.alertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _item.phoneAlertDisconnect = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _item.phoneAlertRepeat = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _item.phoneAlertConnect = _cursor.getInt(_cursorIndexOfReremind);
            _item.phoneAlertSeconds = _cursor.getInt(_cursorIndexOfRemindTime);
            _item.alertSound = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _item.state = _cursor.getInt(_cursorIndexOfNutStatus);
            _item.syncState = _cursor.getInt(_cursorIndexOfSyncState);
            if (_cursor.isNull(_cursorIndexOfRfConfig)) {
              _item.rfConfig = null;
            } else {
              _item.rfConfig = _cursor.getString(_cursorIndexOfRfConfig);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfNewFoundLocation);
            _item.hasNewLocation = _tmp_2 != 0;
            _item.tempSilentEndTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfDeviceBattery);
            _item.lastPosition = _tmpV;
            // Rows are added in cursor order; with no ORDER BY that order is whatever SQLite
            // returns.
            _result.add(_item);
          }
          // The list is never null, so the Maybe emits a value, possibly an empty list, and never
          // completes without one.
          return _result;
        } finally {
          // The cursor is closed per subscription; the query stays available for the next
          // subscription.
          _cursor.close();
        }
      }

      // The query's release() waits until the callable is garbage collected, since every subscription
      // reuses the same query.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * LiveData version of getUnsyncedNuts: the same SQL and mapping, re-run after each reported
   * change to nuts while observed.
   */
  @Override
  public LiveData<List<Nut>> observeUnsyncedNuts() {
    // Same != 1 filter, so rows with NULL sync_state are left out of every emission.
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only "nuts"; a write through any method of this class changes that table and so
    // leads to a new list.
    return __db.getInvalidationTracker().createLiveData(new String[] {"nuts"}, false, new Callable<List<Nut>>() {
      @Override
      public List<Nut> call() throws Exception {
        // A new cursor is opened on each re-run, so indices are resolved again below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfDeviceBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // A new list is built on each run; observers must not expect the previous list object to
          // change.
          final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Nut _item;
            final PositionRecord _tmpV;
            // Same six-column all-null test as the other read paths.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpV = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpV.uuid = null;
              } else {
                _tmpV.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpV.articleStatus = null;
              } else {
                _tmpV.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              _tmpV.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpV.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpV.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpV.height = _cursor.getInt(_cursorIndexOfHeight);
            } else {
              _tmpV = null;
            }
            _item = new Nut();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _item.isOwner = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _item.tagId = null;
            } else {
              _item.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.status = null;
            } else {
              _item.status = _cursor.getString(_cursorIndexOfStatus);
            }
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _item.imageUrl = null;
            } else {
              _item.imageUrl = _cursor.getString(_cursorIndexOfAvatar);
            }
            _item.productId = _cursor.getInt(_cursorIndexOfDeviceName);
            _item.alertModeOff = _cursor.getInt(_cursorIndexOfMode);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _item.devicePasswordMsb = null;
            } else {
              _item.devicePasswordMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _item.devicePasswordLsb = null;
            } else {
              _item.devicePasswordLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _item.firmwareVersion = null;
            } else {
              _item.firmwareVersion = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _item.hardwareVersion = null;
            } else {
              _item.hardwareVersion = _cursor.getString(_cursorIndexOfHardware);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfArticleShares)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfArticleShares);
            }
            // The shares converter runs per row on every re-run.
            _item.shareUsers = Converters.toShareUserInfoList(_tmp_1);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _item.manufacturerName = null;
            } else {
              _item.manufacturerName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _item.deviceAlert = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _item.deviceAlertSeconds = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _item.alertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _item.alertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _item.phoneAlertDisconnect = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _item.phoneAlertRepeat = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _item.phoneAlertConnect = _cursor.getInt(_cursorIndexOfReremind);
            _item.phoneAlertSeconds = _cursor.getInt(_cursorIndexOfRemindTime);
            _item.alertSound = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _item.state = _cursor.getInt(_cursorIndexOfNutStatus);
            _item.syncState = _cursor.getInt(_cursorIndexOfSyncState);
            if (_cursor.isNull(_cursorIndexOfRfConfig)) {
              _item.rfConfig = null;
            } else {
              _item.rfConfig = _cursor.getString(_cursorIndexOfRfConfig);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfNewFoundLocation);
            _item.hasNewLocation = _tmp_2 != 0;
            _item.tempSilentEndTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfDeviceBattery);
            _item.lastPosition = _tmpV;
            // Each mapped Nut is appended in cursor order.
            _result.add(_item);
          }
          // An empty table, or no row with sync_state other than 1, emits an empty list, not null.
          return _result;
        } finally {
          // Only the cursor is closed; the query is reused by later re-runs.
          _cursor.close();
        }
      }

      // The query is handed back in finalize, once the LiveData's callable is collected.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a Maybe listing every Nut whose sync_state is not 0, read on each subscription. Worked
   * values: sync_state 0 appears only in the unsynced lists, 1 only here, 2 in both, and NULL in
   * neither.
   */
  @Override
  public Maybe<List<Nut>> getSyncedNuts() {
    // The != 0 filter is the only difference from getUnsyncedNuts; the mapping below is the same.
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<Nut>>() {
      @Override
      public List<Nut> call() throws Exception {
        // The query runs when the Maybe is subscribed, on whatever thread the subscriber uses.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfDeviceBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // Sized from getCount for the rows that passed the != 0 filter.
          final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Nut _item;
            final PositionRecord _tmpV;
            // Same six-column all-null test; a Nut whose position was written as null comes back
            // with lastPosition null.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpV = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpV.uuid = null;
              } else {
                _tmpV.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpV.articleStatus = null;
              } else {
                _tmpV.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              _tmpV.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpV.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpV.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpV.height = _cursor.getInt(_cursorIndexOfHeight);
            } else {
              _tmpV = null;
            }
            // Each row is copied into a new Nut with the shared column-to-field mapping.
            _item = new Nut();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _item.isOwner = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _item.tagId = null;
            } else {
              _item.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.status = null;
            } else {
              _item.status = _cursor.getString(_cursorIndexOfStatus);
            }
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _item.imageUrl = null;
            } else {
              _item.imageUrl = _cursor.getString(_cursorIndexOfAvatar);
            }
            _item.productId = _cursor.getInt(_cursorIndexOfDeviceName);
            _item.alertModeOff = _cursor.getInt(_cursorIndexOfMode);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _item.devicePasswordMsb = null;
            } else {
              _item.devicePasswordMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _item.devicePasswordLsb = null;
            } else {
              _item.devicePasswordLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _item.firmwareVersion = null;
            } else {
              _item.firmwareVersion = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _item.hardwareVersion = null;
            } else {
              _item.hardwareVersion = _cursor.getString(_cursorIndexOfHardware);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfArticleShares)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfArticleShares);
            }
            // article_shares is rebuilt by the same converter used on insert.
            _item.shareUsers = Converters.toShareUserInfoList(_tmp_1);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _item.manufacturerName = null;
            } else {
              _item.manufacturerName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _item.deviceAlert = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _item.deviceAlertSeconds = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _item.alertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _item.alertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _item.phoneAlertDisconnect = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _item.phoneAlertRepeat = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _item.phoneAlertConnect = _cursor.getInt(_cursorIndexOfReremind);
            _item.phoneAlertSeconds = _cursor.getInt(_cursorIndexOfRemindTime);
            _item.alertSound = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _item.state = _cursor.getInt(_cursorIndexOfNutStatus);
            _item.syncState = _cursor.getInt(_cursorIndexOfSyncState);
            if (_cursor.isNull(_cursorIndexOfRfConfig)) {
              _item.rfConfig = null;
            } else {
              _item.rfConfig = _cursor.getString(_cursorIndexOfRfConfig);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfNewFoundLocation);
            _item.hasNewLocation = _tmp_2 != 0;
            _item.tempSilentEndTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfDeviceBattery);
            _item.lastPosition = _tmpV;
            // Rows are appended in the order the cursor yields them.
            _result.add(_item);
          }
          // Never null, so subscribers receive a success value even when no row matches.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The query is handed back only once the callable is collected, since each subscription
        // reuses it.
        _statement.release();
      }
    });
  }

  /**
   * Synchronous list of every Nut whose sync_state is not 1, read on the calling thread after
   * __db.assertNotSuspendingTransaction(); it returns the same rows getUnsyncedNuts would emit at that moment.
   */
  @Override
  public List<Nut> getUnsyncedNutList() {
    // Same filter as getUnsyncedNuts and observeUnsyncedNuts: rows with NULL sync_state are
    // excluded, rows with 0 or 2 included.
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Unlike the Maybe and LiveData variants, the query runs immediately, inside this call.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
      final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
      final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
      final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
      final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
      final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
      final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
      final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
      final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
      final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
      final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
      final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
      final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
      final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
      final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
      final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
      final int _cursorIndexOfDeviceBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
      final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
      final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
      final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      // The list is filled in place and returned; an empty result gives an empty list.
      final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Nut _item;
        final PositionRecord _tmpV;
        // Same six-column all-null test decides whether each element carries a position.
        if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
          _tmpV = new PositionRecord();
          if (_cursor.isNull(_cursorIndexOfUuid_1)) {
            _tmpV.uuid = null;
          } else {
            _tmpV.uuid = _cursor.getString(_cursorIndexOfUuid_1);
          }
          if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
            _tmpV.articleStatus = null;
          } else {
            _tmpV.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
          }
          _tmpV.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
          _tmpV.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
          _tmpV.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
          _tmpV.height = _cursor.getInt(_cursorIndexOfHeight);
        } else {
          _tmpV = null;
        }
        // A new Nut per row, filled with the same mapping as the other readers.
        _item = new Nut();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMine);
        _item.isOwner = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfTagId)) {
          _item.tagId = null;
        } else {
          _item.tagId = _cursor.getString(_cursorIndexOfTagId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _item.imageUrl = null;
        } else {
          _item.imageUrl = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item.productId = _cursor.getInt(_cursorIndexOfDeviceName);
        _item.alertModeOff = _cursor.getInt(_cursorIndexOfMode);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
          _item.devicePasswordMsb = null;
        } else {
          _item.devicePasswordMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
          _item.devicePasswordLsb = null;
        } else {
          _item.devicePasswordLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
        }
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _item.firmwareVersion = null;
        } else {
          _item.firmwareVersion = _cursor.getString(_cursorIndexOfFirmware);
        }
        if (_cursor.isNull(_cursorIndexOfHardware)) {
          _item.hardwareVersion = null;
        } else {
          _item.hardwareVersion = _cursor.getString(_cursorIndexOfHardware);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfArticleShares)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfArticleShares);
        }
        // The shares column goes through the same converter as in every other read path.
        _item.shareUsers = Converters.toShareUserInfoList(_tmp_1);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _item.manufacturerName = null;
        } else {
          _item.manufacturerName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
        _item.deviceAlert = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
        _item.deviceAlertSeconds = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
        _item.alertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
        _item.alertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
        _item.phoneAlertDisconnect = _cursor.getInt(_cursorIndexOfDisconnectRemind);
        _item.phoneAlertRepeat = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
        _item.phoneAlertConnect = _cursor.getInt(_cursorIndexOfReremind);
        _item.phoneAlertSeconds = _cursor.getInt(_cursorIndexOfRemindTime);
        _item.alertSound = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
        _item.state = _cursor.getInt(_cursorIndexOfNutStatus);
        _item.syncState = _cursor.getInt(_cursorIndexOfSyncState);
        if (_cursor.isNull(_cursorIndexOfRfConfig)) {
          _item.rfConfig = null;
        } else {
          _item.rfConfig = _cursor.getString(_cursorIndexOfRfConfig);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfNewFoundLocation);
        _item.hasNewLocation = _tmp_2 != 0;
        _item.tempSilentEndTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
        _item.batteryLevel = _cursor.getInt(_cursorIndexOfDeviceBattery);
        _item.lastPosition = _tmpV;
        // Each completed Nut is added in cursor order.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Because this method owns the query for one call only, the query is released in finally
      // right after the cursor is closed, rather than deferred to finalize as in the deferred
      // variants.
      _statement.release();
    }
  }

  /**
   * Returns an empty list: the Converters methods used above are called statically, so this class
   * takes no converter instance from the database.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
