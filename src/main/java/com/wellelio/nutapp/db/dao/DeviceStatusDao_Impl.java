/*
 * Writes and reads rows of the device_status table through Room. The constructor builds one
 * insertion adapter whose SQL comes from d() and whose values are set per entity in g(). insert
 * pushes a whole list through that adapter. getStatus runs a one-row SELECT on device_id and
 * copies the columns into a new DeviceStatus. g and getStatus pair each field with the same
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
      public String d() {
        // nullif(?, 0) sends NULL in place of a zero id, so an entity with id 0 goes in with no
        // explicit id while one with id 7 goes in as 7; OR REPLACE makes a row that clashes with
        // an existing unique key replace it rather than fail.
        return "INSERT OR REPLACE INTO `device_status` (`id`,`device_id`,`create_time`,`scanned_time`,`connected_time`,`disconnected_time`,`connect_alert_time`,`disconnect_alert_time`,`low_battery_alert_time`,`left_behind_alert_time`,`find_device_alert_time`,`latitude`,`longitude`,`latlng_time`,`ssid`,`latest_latitude`,`latest_longitude`,`latest_latlng_time`,`latest_ssid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Sets the 19 placeholders by index: 1 is the id inside nullif, and 2 to 19 follow d()'s
      // column list in order. Adding or moving a column means changing the SQL, these indices and
      // the reads in getStatus together.
      @Override
      public void g(SupportSQLiteStatement stmt, DeviceStatus value) {
        stmt.H(1, value.getStatusId());
        // Each string field takes f0 when null and a otherwise; deviceId, address and name are the
        // only fields with this branch.
        if (value.deviceId == null) {
          stmt.f0(2);
        } else {
          stmt.a(2, value.deviceId);
        }
        stmt.H(3, value.updateTime);
        stmt.H(4, value.firstSeenTime);
        stmt.H(5, value.lastOnlineTime);
        stmt.H(6, value.lastUpdateTime);
        stmt.H(7, value.startTime);
        stmt.H(8, value.endTime);
        stmt.H(9, value.lastDayTime);
        stmt.H(10, value.lastReportTime);
        stmt.H(11, value.lastSeenTime);
        stmt.v(12, value.lastLatitude);
        stmt.v(13, value.lastLongitude);
        stmt.H(14, value.lastLocationTime);
        if (value.address == null) {
          stmt.f0(15);
        } else {
          stmt.a(15, value.address);
        }
        stmt.v(16, value.horizontalAccuracy);
        stmt.v(17, value.altitude);
        stmt.H(18, value.createTime);
        if (value.name == null) {
          stmt.f0(19);
        } else {
          stmt.a(19, value.name);
        }
      }
    };
  }

  @Override
  public void insert(List<DeviceStatus> status) {
    // C is reached only when h returns normally for the whole list, and i sits in finally so it
    // also runs after a failure.
    this.database.d();
    this.database.e();
    try {
      this.insertionAdapter.h(status);
      this.database.C();
    } finally {
      this.database.i();
    }
  }

  @Override
  public DeviceStatus getStatus(String address) {
    // LIMIT 0,1 skips no rows and keeps at most one; with no ORDER BY, the query does not fix
    // which row comes back when several share a device_id.
    final String _sql = "SELECT * FROM device_status WHERE device_id=? LIMIT 0,1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.j(_sql, 1);
    int _argIndex = 1;
    // The address argument is the value matched against device_id at placeholder 1.
    if (address == null) {
      _statement.f0(_argIndex);
    } else {
      _statement.a(_argIndex, address);
    }
    this.database.d();
    Cursor _cursor = DBUtil.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.e(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.e(_cursor, "device_id");
      final int _cursorIndexOfCreateTime = CursorUtil.e(_cursor, "create_time");
      final int _cursorIndexOfScannedTime = CursorUtil.e(_cursor, "scanned_time");
      final int _cursorIndexOfConnectedTime = CursorUtil.e(_cursor, "connected_time");
      final int _cursorIndexOfDisconnectedTime = CursorUtil.e(_cursor, "disconnected_time");
      final int _cursorIndexOfConnectAlertTime = CursorUtil.e(_cursor, "connect_alert_time");
      final int _cursorIndexOfDisconnectAlertTime = CursorUtil.e(_cursor, "disconnect_alert_time");
      final int _cursorIndexOfLowBatteryAlertTime = CursorUtil.e(_cursor, "low_battery_alert_time");
      final int _cursorIndexOfLeftBehindAlertTime = CursorUtil.e(_cursor, "left_behind_alert_time");
      final int _cursorIndexOfFindDeviceAlertTime = CursorUtil.e(_cursor, "find_device_alert_time");
      final int _cursorIndexOfLatitude = CursorUtil.e(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.e(_cursor, "longitude");
      final int _cursorIndexOfLatlngTime = CursorUtil.e(_cursor, "latlng_time");
      final int _cursorIndexOfSsid = CursorUtil.e(_cursor, "ssid");
      final int _cursorIndexOfLatestLatitude = CursorUtil.e(_cursor, "latest_latitude");
      final int _cursorIndexOfLatestLongitude = CursorUtil.e(_cursor, "latest_longitude");
      final int _cursorIndexOfLatestLatlngTime = CursorUtil.e(_cursor, "latest_latlng_time");
      final int _cursorIndexOfLatestSsid = CursorUtil.e(_cursor, "latest_ssid");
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
        _result.updateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.firstSeenTime = _cursor.getLong(_cursorIndexOfScannedTime);
        _result.lastOnlineTime = _cursor.getLong(_cursorIndexOfConnectedTime);
        _result.lastUpdateTime = _cursor.getLong(_cursorIndexOfDisconnectedTime);
        _result.startTime = _cursor.getLong(_cursorIndexOfConnectAlertTime);
        _result.endTime = _cursor.getLong(_cursorIndexOfDisconnectAlertTime);
        _result.lastDayTime = _cursor.getLong(_cursorIndexOfLowBatteryAlertTime);
        _result.lastReportTime = _cursor.getLong(_cursorIndexOfLeftBehindAlertTime);
        _result.lastSeenTime = _cursor.getLong(_cursorIndexOfFindDeviceAlertTime);
        _result.lastLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.lastLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.lastLocationTime = _cursor.getLong(_cursorIndexOfLatlngTime);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _result.address = null;
        } else {
          _result.address = _cursor.getString(_cursorIndexOfSsid);
        }
        _result.horizontalAccuracy = _cursor.getDouble(_cursorIndexOfLatestLatitude);
        _result.altitude = _cursor.getDouble(_cursorIndexOfLatestLongitude);
        _result.createTime = _cursor.getLong(_cursorIndexOfLatestLatlngTime);
        if (_cursor.isNull(_cursorIndexOfLatestSsid)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfLatestSsid);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and calling u() sit in finally so both happen even when reading a
      // column throws.
      _cursor.close();
      _statement.u();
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
