/*
 * Writes and reads rows of the device_status table through Room. The constructor builds one
 * insertion adapter whose SQL comes from createQuery() and whose values are set per entity in bind(). insert
 * pushes a whole list through that adapter. getStatus runs a one-row SELECT on device_id and
 * copies the columns into a new DeviceStatus. bind and getStatus pair each field with the same
 * column, so a row written by insert reads back into the same fields, and both methods work on the
 * RoomDatabase given to the constructor.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.DeviceStatus;

import java.util.Collections;
import java.util.List;

public final class DeviceStatusDao_Impl implements DeviceStatusDao {
  public final RoomDatabase database;

  /**
   * Built once in the constructor and reused by every insert call.
   */
  public final EntityInsertionAdapter<DeviceStatus> insertionAdapter;

  public DeviceStatusDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<DeviceStatus>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL in place of a zero id, so an entity with id 0 goes in with no
        // explicit id while one with id 7 goes in as 7; OR REPLACE makes a row that clashes with
        // an existing unique key replace it rather than fail.
        return "INSERT OR REPLACE INTO `device_status` (`id`,`device_id`,`create_time`,`scanned_time`,`connected_time`,`disconnected_time`,`connect_alert_time`,`disconnect_alert_time`,`low_battery_alert_time`,`left_behind_alert_time`,`find_device_alert_time`,`latitude`,`longitude`,`latlng_time`,`ssid`,`latest_latitude`,`latest_longitude`,`latest_latlng_time`,`latest_ssid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Sets the 19 placeholders by index: 1 is the id inside nullif, and 2 to 19 follow createQuery()'s
      // column list in order. Adding or moving a column means changing the SQL, these indices and
      // the reads in getStatus together.
      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceStatus value) {
        stmt.bindLong(1, value.getStatusId());
        // Each string field takes bindNull when null and bindString otherwise; deviceId, ssid and previousSsid are the
        // only fields with this branch.
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindLong(4, value.scannedTime);
        stmt.bindLong(5, value.connectedTime);
        stmt.bindLong(6, value.disconnectedTime);
        stmt.bindLong(7, value.connectAlertTime);
        stmt.bindLong(8, value.disconnectAlertTime);
        stmt.bindLong(9, value.lowBatteryAlertTime);
        stmt.bindLong(10, value.leftBehindAlertTime);
        stmt.bindLong(11, value.findDeviceAlertTime);
        stmt.bindDouble(12, value.latitude);
        stmt.bindDouble(13, value.longitude);
        stmt.bindLong(14, value.locationTime);
        if (value.ssid == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.ssid);
        }
        stmt.bindDouble(16, value.previousLatitude);
        stmt.bindDouble(17, value.previousLongitude);
        stmt.bindLong(18, value.previousLocationTime);
        if (value.previousSsid == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.previousSsid);
        }
      }
    };
  }

  @Override
  public void insert(List<DeviceStatus> status) {
    // setTransactionSuccessful is reached only when insert returns normally for the whole list,
    // and endTransaction sits in finally so it
    // also runs after a failure.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.insertionAdapter.insert(status);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public DeviceStatus getStatus(String address) {
    // LIMIT 0,1 skips no rows and keeps at most one; with no ORDER BY, the query does not fix
    // which row comes back when several share a device_id.
    final String _sql = "SELECT * FROM device_status WHERE device_id=? LIMIT 0,1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The address argument is the value matched against device_id at placeholder 1.
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    this.database.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfScannedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "scanned_time");
      final int _cursorIndexOfConnectedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "connected_time");
      final int _cursorIndexOfDisconnectedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnected_time");
      final int _cursorIndexOfConnectAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "connect_alert_time");
      final int _cursorIndexOfDisconnectAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_alert_time");
      final int _cursorIndexOfLowBatteryAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "low_battery_alert_time");
      final int _cursorIndexOfLeftBehindAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind_alert_time");
      final int _cursorIndexOfFindDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "find_device_alert_time");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatlngTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latlng_time");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfLatestLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_latitude");
      final int _cursorIndexOfLatestLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_longitude");
      final int _cursorIndexOfLatestLatlngTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_latlng_time");
      final int _cursorIndexOfLatestSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_ssid");
      final DeviceStatus _result;
      // moveToFirst is false on an empty result, so a device_id with no row gives null instead of
      // an exception, and callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new DeviceStatus();
        _result.setStatusId(_cursor.getInt(_cursorIndexOfId));
        // Only the string columns are null-checked; the numeric columns go straight through
        // getLong or getDouble.
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.scannedTime = _cursor.getLong(_cursorIndexOfScannedTime);
        _result.connectedTime = _cursor.getLong(_cursorIndexOfConnectedTime);
        _result.disconnectedTime = _cursor.getLong(_cursorIndexOfDisconnectedTime);
        _result.connectAlertTime = _cursor.getLong(_cursorIndexOfConnectAlertTime);
        _result.disconnectAlertTime = _cursor.getLong(_cursorIndexOfDisconnectAlertTime);
        _result.lowBatteryAlertTime = _cursor.getLong(_cursorIndexOfLowBatteryAlertTime);
        _result.leftBehindAlertTime = _cursor.getLong(_cursorIndexOfLeftBehindAlertTime);
        _result.findDeviceAlertTime = _cursor.getLong(_cursorIndexOfFindDeviceAlertTime);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.locationTime = _cursor.getLong(_cursorIndexOfLatlngTime);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _result.ssid = null;
        } else {
          _result.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        _result.previousLatitude = _cursor.getDouble(_cursorIndexOfLatestLatitude);
        _result.previousLongitude = _cursor.getDouble(_cursorIndexOfLatestLongitude);
        _result.previousLocationTime = _cursor.getLong(_cursorIndexOfLatestLatlngTime);
        if (_cursor.isNull(_cursorIndexOfLatestSsid)) {
          _result.previousSsid = null;
        } else {
          _result.previousSsid = _cursor.getString(_cursorIndexOfLatestSsid);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query sit in finally so both happen even when reading a
      // column throws.
      _cursor.close();
      _statement.release();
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
