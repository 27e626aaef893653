/*
 * Stores SilentScene rows, flattening each scene into ten columns on write and rebuilding it on
 * read. On the way in, wifiRegions and silentPeriods become Strings through Converters, and the
 * optional SilentGPSRegion is spread over five columns. The two read methods undo both steps with
 * the same row loop, one wrapped as a Maybe and one as LiveData. insert and delete run the same
 * ordered __db calls around their adapter. The SQL spells the table both SilentScenes and
 * silentscenes, which SQLite treats as one name.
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
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class SilentSceneDao_Impl implements SilentSceneDao {
  /**
   * Every adapter and query in this class is tied to this one instance.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<SilentScene> __insertionAdapterOfSilentScene;

  public final EntityDeletionOrUpdateAdapter<SilentScene> __deletionAdapterOfSilentScene;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SilentSceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSilentScene = new EntityInsertionAdapter<SilentScene>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, so a new scene can leave its id at 0, and OR
        // REPLACE lets a row with a stored key overwrite the old one. The order of these ten
        // columns fixes the indexes used in bind().
        return "INSERT OR REPLACE INTO `SilentScenes` (`id`,`uuid`,`silent_open`,`silent_wifi_regions`,`silent_periods`,`silent_gps_region_name`,`silent_gps_region_address`,`silent_gps_region_latitude`,`silent_gps_region_longitude`,`silent_gps_region_radius`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // The indexes follow the column list in createQuery(), from id at 1 to the region radius at 10; the
      // two must change together.
      @Override
      public void bind(SupportSQLiteStatement stmt, SilentScene value) {
        stmt.bindLong(1, value.getSceneId());
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        // enabled is an int field and is read back with getInt in both queries.
        stmt.bindLong(3, value.enabled);
        final String _tmp;
        // The null check applies to the String that Converters returns, not to the list.
        // Converters alone decides what a null or empty list turns into.
        _tmp = Converters.toSilentWiFiRegionsJson(value.wifiRegions);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = Converters.toSilentPeriodsJson(value.silentPeriods);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // A null gpsRegion takes the else branch, which calls bindNull on all five region columns. That
        // matches the read side, which treats a row with all five region columns null as having no
        // region.
        final SilentGPSRegion _tmpGpsRegion = value.gpsRegion;
        if (_tmpGpsRegion != null) {
          if (_tmpGpsRegion.name == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpGpsRegion.name);
          }
          if (_tmpGpsRegion.address == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpGpsRegion.address);
          }
          stmt.bindDouble(8, _tmpGpsRegion.latitude);
          stmt.bindDouble(9, _tmpGpsRegion.longitude);
          stmt.bindLong(10, _tmpGpsRegion.radius);
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    // The DELETE matches on id alone, so bind() binds only getSceneId(); the other fields of the
    // passed scene are ignored.
    this.__deletionAdapterOfSilentScene = new EntityDeletionOrUpdateAdapter<SilentScene>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SilentScenes` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SilentScene value) {
        stmt.bindLong(1, value.getSceneId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM silentscenes";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SilentScene silent) {
    // assertNotSuspendingTransaction() and beginTransaction() come first and
    // setTransactionSuccessful() only after the adapter returns, with endTransaction() in finally. If
    // insert(silent) throws, setTransactionSuccessful() is skipped but endTransaction() still runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSilentScene.insert(silent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SilentScene deviceRegisterInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the argument's id reaches the DELETE. The method returns nothing, so the caller
      // cannot tell whether a row matched.
      __deletionAdapterOfSilentScene.handle(deviceRegisterInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<List<SilentScene>> getAllScenes() {
    final String _sql = "SELECT * FROM silentscenes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Nothing is read in this method itself. The cursor is opened only inside call(), and every
    // run of that callable reuses the same _statement.
    return Maybe.fromCallable(new Callable<List<SilentScene>>() {
      @Override
      public List<SilentScene> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are fetched once before the loop and reused for every row, so SELECT
          // * column order does not matter.
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_open");
          final int _cursorIndexOfWifiRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_wifi_regions");
          final int _cursorIndexOfPeriods = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_periods");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_address");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_longitude");
          final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_radius");
          // With no rows the loop is skipped and an empty list, not null, is returned.
          final List<SilentScene> _result = new ArrayList<SilentScene>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SilentScene _item;
            final int _tmpUid;
            _tmpUid = _cursor.getInt(_cursorIndexOfUid);
            _item = new SilentScene();
            _item.setSceneId(_tmpUid);
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item.enabled = _cursor.getInt(_cursorIndexOfEnabled);
            final String _tmp;
            // A NULL column becomes a null String before conversion, so
            // Converters.toSilentWiFiRegionList also decides what a missing list reads back as.
            if (_cursor.isNull(_cursorIndexOfWifiRegions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfWifiRegions);
            }
            _item.wifiRegions = Converters.toSilentWiFiRegionList(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfPeriods)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfPeriods);
            }
            _item.silentPeriods = Converters.toSilentPeriodList(_tmp_1);
            // Example: a stored region with name and address NULL but latitude 1.5 still has a
            // non-null column. A SilentGPSRegion is therefore built, with name and address null.
            final SilentGPSRegion _tmpGpsRegion;
            // The embedded region is absent only when all of its columns are null
            if (!(_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius))) {
              _tmpGpsRegion = new SilentGPSRegion();
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpGpsRegion.name = null;
              } else {
                _tmpGpsRegion.name = _cursor.getString(_cursorIndexOfName);
              }
              if (_cursor.isNull(_cursorIndexOfAddress)) {
                _tmpGpsRegion.address = null;
              } else {
                _tmpGpsRegion.address = _cursor.getString(_cursorIndexOfAddress);
              }
              // The three numeric region fields are read without an isNull check; only name and
              // address keep a null apart.
              _tmpGpsRegion.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
              _tmpGpsRegion.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
              _tmpGpsRegion.radius = _cursor.getInt(_cursorIndexOfRadius);
            } else {
              _tmpGpsRegion = null;
            }
            _item.gpsRegion = _tmpGpsRegion;
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed in finally even if a read or a Converters call throws; _statement
          // stays for later runs.
          _cursor.close();
        }
      }

      // _statement is shared by every call(), so release() on it waits until finalize, when the callable
      // is collected.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<SilentScene>> observeAllScenes() {
    final String _sql = "SELECT * FROM silentscenes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same query and row mapping as getAllScenes, listed here against silentscenes. Both copies of
    // the loop must change together with the insertion adapter's bind().
    return __db.getInvalidationTracker().createLiveData(new String[]{"silentscenes"}, false, new Callable<List<SilentScene>>() {
      @Override
      public List<SilentScene> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_open");
          final int _cursorIndexOfWifiRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_wifi_regions");
          final int _cursorIndexOfPeriods = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_periods");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_address");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_longitude");
          final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_radius");
          final List<SilentScene> _result = new ArrayList<SilentScene>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SilentScene _item;
            final int _tmpUid;
            _tmpUid = _cursor.getInt(_cursorIndexOfUid);
            _item = new SilentScene();
            _item.setSceneId(_tmpUid);
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item.enabled = _cursor.getInt(_cursorIndexOfEnabled);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfWifiRegions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfWifiRegions);
            }
            _item.wifiRegions = Converters.toSilentWiFiRegionList(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfPeriods)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfPeriods);
            }
            _item.silentPeriods = Converters.toSilentPeriodList(_tmp_1);
            // This is the same all-null test as in getAllScenes, so a scene saved with gpsRegion
            // null reads back with gpsRegion null in both methods.
            final SilentGPSRegion _tmpGpsRegion;
            // The embedded region is absent only when all of its columns are null
            if (!(_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius))) {
              _tmpGpsRegion = new SilentGPSRegion();
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpGpsRegion.name = null;
              } else {
                _tmpGpsRegion.name = _cursor.getString(_cursorIndexOfName);
              }
              if (_cursor.isNull(_cursorIndexOfAddress)) {
                _tmpGpsRegion.address = null;
              } else {
                _tmpGpsRegion.address = _cursor.getString(_cursorIndexOfAddress);
              }
              _tmpGpsRegion.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
              _tmpGpsRegion.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
              _tmpGpsRegion.radius = _cursor.getInt(_cursorIndexOfRadius);
            } else {
              _tmpGpsRegion = null;
            }
            _item.gpsRegion = _tmpGpsRegion;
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
