/*
 * Supplies the concrete SQLite schema and wiring behind AppDatabase for the Room persistence
 * library: twelve entity tables, each with one unique index, plus Room's own bookkeeping table.
 * When Room opens the file, the callback built in createOpenHelper creates or drops the tables and
 * checks every table against an expected description. On each open it hands the live connection to
 * the invalidation tracker before any user callback runs. createInvalidationTracker names the same
 * twelve tables so change observers fire, and getRequiredTypeConverters tells Room which
 * converters each DAO needs. The DAO accessors each build one DAO per database object, lazily and
 * under a lock on this object, so the schema, table lists and DAO set have to change together.
 */
package com.wellelio.nutapp.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.wellelio.nutapp.db.dao.AppLocationDao;
import com.wellelio.nutapp.db.dao.AppLocationDao_Impl;
import com.wellelio.nutapp.db.dao.BatteryRecordDao;
import com.wellelio.nutapp.db.dao.BatteryRecordDao_Impl;
import com.wellelio.nutapp.db.dao.DeviceStatusDao;
import com.wellelio.nutapp.db.dao.DeviceStatusDao_Impl;
import com.wellelio.nutapp.db.dao.FoundDeviceDao;
import com.wellelio.nutapp.db.dao.FoundDeviceDao_Impl;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.GroupDao_Impl;
import com.wellelio.nutapp.db.dao.LocationRecordDao;
import com.wellelio.nutapp.db.dao.LocationRecordDao_Impl;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.MemberDao_Impl;
import com.wellelio.nutapp.db.dao.MemberLocationDao;
import com.wellelio.nutapp.db.dao.MemberLocationDao_Impl;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.NutDao_Impl;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.dao.SilentSceneDao_Impl;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao_Impl;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements every abstract hook of AppDatabase. Room's builder creates it by reflection, which is
 * why it keeps only the implicit no-argument constructor and does all its setup in the overridden
 * callbacks rather than in a constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO instances, one per accessor below, each null until its accessor is first called.
  // volatile lets the unsynchronized null check in an accessor see a fully built instance that
  // another thread published inside the lock.
  public volatile AppLocationDao _appLocationDao;

  public volatile BatteryRecordDao _batteryRecordDao;

  public volatile DeviceStatusDao _deviceStatusDao;

  public volatile FoundDeviceDao _foundDeviceDao;

  public volatile GroupDao _groupDao;

  public volatile LocationRecordDao _locationRecordDao;

  public volatile MemberDao _memberDao;

  public volatile MemberLocationDao _memberLocationDao;

  public volatile NutDao _nutDao;

  public volatile SilentSceneDao _silentSceneDao;

  public volatile SmartRegionGPSDao _smartRegionGPSDao;

  public volatile SmartRegionWiFiDao _smartRegionWiFiDao;

  // Room calls this once while the database object is being built. The returned helper does not
  // open the file yet, so table creation, migration, validation and the onOpen work all happen
  // later, on the first real open, through the callback assembled here.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(19) fixes the schema version at 19. A file with a lower version goes through
    // migration, and a new file goes through createAllTables. RoomOpenHelper also receives the two
    // hash strings passed after this anonymous class, and the first of them must equal the literal
    // inserted into room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(19) {
      // Runs only for a brand-new file or right after dropAllTables. Every statement uses IF NOT
      // EXISTS, so on a file that already holds some of these tables those tables are left
      // untouched, even when their columns differ, and only onValidateSchema would notice the
      // difference.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The nuts table has 45 columns. Its DEFAULT clauses (category 'Others', find_phone 1,
        // device_alert_period_start 25200, device_alert_period_end 79200, device_battery 100) must
        // match the default strings given to TableInfo.Column in onValidateSchema character for
        // character, or a freshly created file fails validation. It holds create_time (NOT NULL)
        // and createTime (nullable) as two separate columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nuts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isMine` INTEGER NOT NULL, `uuid` TEXT, `tag_id` TEXT, `device_id` TEXT, `name` TEXT, `description` TEXT, `remark` TEXT, `category` TEXT DEFAULT 'Others', `status` TEXT, `avatar` TEXT, `device_name` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `device_pw_msb` TEXT, `device_pw_lsb` TEXT, `firmware` TEXT, `hardware` TEXT, `article_shares` TEXT, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `manufacture_name` TEXT, `find_phone` INTEGER NOT NULL DEFAULT 1, `two_way_anti_Lost` INTEGER NOT NULL, `ble_device_alert_time` INTEGER NOT NULL, `device_alert_period_start` INTEGER NOT NULL DEFAULT 25200, `device_alert_period_end` INTEGER NOT NULL DEFAULT 79200, `disconnect_remind` INTEGER NOT NULL, `disconnect_repeat_remind` INTEGER NOT NULL, `reremind` INTEGER NOT NULL, `remind_time` INTEGER NOT NULL, `disconnect_ringtone` INTEGER NOT NULL, `nut_status` INTEGER NOT NULL, `sync_state` INTEGER NOT NULL, `rf_config` TEXT, `new_found_location` INTEGER NOT NULL, `temp_silent_time` INTEGER NOT NULL, `device_battery` INTEGER NOT NULL DEFAULT 100, `position_uuid` TEXT, `articleStatus` TEXT, `createTime` INTEGER, `position_latitude` REAL, `position_longitude` REAL, `height` INTEGER)");
        // The index is unique on device_id alone, so a second nuts row with an existing device_id
        // breaks the constraint. SQLite treats NULLs as distinct in a unique index, so any number
        // of rows with a NULL device_id are accepted.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_nuts_device_id` ON `nuts` (`device_id`)");
        // battery_record rows need create_time and battery_level, but device_id may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `battery_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `create_time` INTEGER NOT NULL, `device_id` TEXT, `battery_level` INTEGER NOT NULL)");
        // The composite unique index allows many readings per device but only one per create_time.
        // For example, rows (A, 1000) and (A, 2000) coexist, while a second (A, 1000) violates the
        // index. What happens then depends on the conflict strategy of the DAO method doing the
        // write.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_battery_record_device_id_create_time` ON `battery_record` (`device_id`, `create_time`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT, `type` INTEGER NOT NULL, `create_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontalAccuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `verticalAccuracy` REAL NOT NULL, `location_source` INTEGER NOT NULL, `address` TEXT, `uuid` TEXT)");
        // Same (device_id, create_time) key as battery_record, so each device gets at most one
        // location_record row per timestamp, whatever its type or location_source.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_location_record_device_id_create_time` ON `location_record` (`device_id`, `create_time`)");
        // The table name is mixed case. The same spelling must be used in dropAllTables, in the
        // validation block and in the invalidation tracker list, or each of those silently misses
        // the table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SilentScenes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `silent_open` INTEGER NOT NULL, `silent_wifi_regions` TEXT, `silent_periods` TEXT, `silent_gps_region_name` TEXT, `silent_gps_region_address` TEXT, `silent_gps_region_latitude` REAL, `silent_gps_region_longitude` REAL, `silent_gps_region_radius` INTEGER)");
        // One scene row per uuid. Rows with a NULL uuid are not limited by the index.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SilentScenes_uuid` ON `SilentScenes` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_found_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontalAccuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `verticalAccuracy` REAL NOT NULL)");
        // Keyed like battery_record on (device_id, create_time). update_time is not part of the
        // key, so changing it on an existing row never causes a collision.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_table_found_device_device_id_create_time` ON `table_found_device` (`device_id`, `create_time`)");
        // This table alone names its time columns createTime and updateTime in camelCase, both NOT
        // NULL. Validation looks columns up by exact name, so renaming either one also means
        // changing the table_groups map in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `group_code` TEXT, `type` TEXT, `name` TEXT, `status` TEXT, `userCode` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_table_groups_group_code` ON `table_groups` (`group_code`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_group_member` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `member_code` TEXT, `group_code` TEXT, `user_code` TEXT, `type` TEXT, `name` TEXT, `user_nick_name` TEXT, `remark` TEXT, `user_avatar` TEXT, `app_device_vo` TEXT, `app_location_vo` TEXT)");
        // Uniqueness is on member_code only. The same user_code or group_code may therefore appear
        // in many rows, as long as each row carries its own member_code.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_table_group_member_member_code` ON `table_group_member` (`member_code`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_member_location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_code` TEXT, `device_code` TEXT, `create_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontal_accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `vertical_accuracy` REAL NOT NULL, `address` TEXT)");
        // Three-column key: rows that differ in any one of user_code, device_code or create_time
        // coexist. For example, the same user at the same time under two device_code values gives
        // two rows, while repeating all three values collides.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_table_member_location_user_code_device_code_create_time` ON `table_member_location` (`user_code`, `device_code`, `create_time`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `smart_region_gps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `create_time` INTEGER NOT NULL, `desc` TEXT, `type` INTEGER NOT NULL, `compact_key` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` INTEGER NOT NULL, `address` TEXT)");
        // The index is on uuid plus create_time, so one uuid may own several GPS regions as long
        // as they were created at different times.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_smart_region_gps_uuid_create_time` ON `smart_region_gps` (`uuid`, `create_time`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `smart_region_wifi` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `create_time` INTEGER NOT NULL, `desc` TEXT, `type` INTEGER NOT NULL, `ssid` TEXT)");
        // The WiFi region index covers create_time alone. Two WiFi regions with equal create_time
        // therefore conflict even when their ssid values differ.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_smart_region_wifi_create_time` ON `smart_region_wifi` (`create_time`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `create_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontal_accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `vertical_accuracy` REAL NOT NULL, `address` TEXT)");
        // Same uuid and create_time key shape as smart_region_gps. The accuracy columns here are
        // spelled in snake_case, unlike location_record.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_app_location_uuid_create_time` ON `app_location` (`uuid`, `create_time`)");
        // Every time and coordinate column in device_status is NOT NULL with no default. An insert
        // that leaves any of them out fails, while ssid and latest_ssid may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_status` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT, `create_time` INTEGER NOT NULL, `scanned_time` INTEGER NOT NULL, `connected_time` INTEGER NOT NULL, `disconnected_time` INTEGER NOT NULL, `connect_alert_time` INTEGER NOT NULL, `disconnect_alert_time` INTEGER NOT NULL, `low_battery_alert_time` INTEGER NOT NULL, `left_behind_alert_time` INTEGER NOT NULL, `find_device_alert_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `latlng_time` INTEGER NOT NULL, `ssid` TEXT, `latest_latitude` REAL NOT NULL, `latest_longitude` REAL NOT NULL, `latest_latlng_time` INTEGER NOT NULL, `latest_ssid` TEXT)");
        // One status row per device_id, the same key as the nuts index, so each device has at most
        // one row in each of the two tables.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_device_status_device_id` ON `device_status` (`device_id`)");
        // Room's bookkeeping table, not an entity. It is created here but is absent from
        // dropAllTables and from the invalidation tracker list, so it survives a destructive
        // migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, so running this again after
        // a destructive migration overwrites the stored hash instead of adding a second one.
        // RoomOpenHelper reads this value on open and compares it with the identity hash passed to
        // its constructor, so the two literals must stay identical.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b07ad9992d9b3ce7ad0d9e1c578830e')");
      }

      // Used when Room falls back to destructive migration. It drops all twelve entity tables and
      // then tells each registered callback through onDestructiveMigration, after which
      // RoomOpenHelper rebuilds the tables with createAllTables. A table created there but missing
      // here would keep its old columns, because IF NOT EXISTS would then skip recreating it.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping a table in SQLite also drops its indexes, so no DROP INDEX statements are
        // needed before the unique indexes are recreated.
        _db.execSQL("DROP TABLE IF EXISTS `nuts`");
        _db.execSQL("DROP TABLE IF EXISTS `battery_record`");
        _db.execSQL("DROP TABLE IF EXISTS `location_record`");
        _db.execSQL("DROP TABLE IF EXISTS `SilentScenes`");
        _db.execSQL("DROP TABLE IF EXISTS `table_found_device`");
        _db.execSQL("DROP TABLE IF EXISTS `table_groups`");
        _db.execSQL("DROP TABLE IF EXISTS `table_group_member`");
        _db.execSQL("DROP TABLE IF EXISTS `table_member_location`");
        _db.execSQL("DROP TABLE IF EXISTS `smart_region_gps`");
        _db.execSQL("DROP TABLE IF EXISTS `smart_region_wifi`");
        _db.execSQL("DROP TABLE IF EXISTS `app_location`");
        _db.execSQL("DROP TABLE IF EXISTS `device_status`");
        // mCallbacks is inherited from RoomDatabase and may be null when the builder got no
        // callbacks, hence the check. The indexed loop runs the callbacks in the order they were
        // registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file. User callbacks therefore see all twelve tables
      // and the master row already in place, and can seed rows.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migration step has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Storing the connection first means code reached from the tracker setup and from user
        // callbacks already finds mDatabase pointing at this open file.
        mDatabase = _db;
        // The invalidation tracker is set up on this connection before user onOpen callbacks run.
        // Writes those callbacks make then already pass through a ready tracker instead of
        // happening before observation starts.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Called before migrations run. DBUtil.dropFtsSyncTriggers removes Room's FTS content-sync
      // triggers so migration statements do not run against them. This schema has no FTS tables,
      // which matches the empty shadow-table map in createInvalidationTracker.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing needs rebuilding after migration, because no FTS triggers belong to this schema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected shape of each of the twelve tables, reads the real shape from the open
      // file and returns at the first table that differs. RoomOpenHelper turns a false result into
      // an error carrying the message. So a migration that gets even one column type, nullability,
      // default or index wrong makes the open fail. Tables are checked in the same order as in
      // createAllTables.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The initial capacity of 45 equals the number of nuts columns. A column added to the
        // CREATE statement must also be put into this map, or validation reports it as found but
        // not expected.
        final HashMap<String, TableInfo.Column> _columnsNuts = new HashMap<String, TableInfo.Column>(45);
        // The Column arguments are name, declared type, not-null flag, primary-key position and
        // default text. id is the only key column, at position 1, and every other column uses 0.
        // The same convention holds in every table below.
        _columnsNuts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("isMine", new TableInfo.Column("isMine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("tag_id", new TableInfo.Column("tag_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is compared as SQL text, quotes included. That is why this one is written
        // with single quotes inside the Java string, while numeric defaults such as find_phone's
        // appear as bare digits.
        _columnsNuts.put("category", new TableInfo.Column("category", "TEXT", false, 0, "'Others'", TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("device_name", new TableInfo.Column("device_name", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // latitude and longitude are REAL with the not-null flag set, so every nuts row must carry
        // coordinates. The nullable position_latitude and position_longitude further down are REAL
        // without it.
        _columnsNuts.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("device_pw_msb", new TableInfo.Column("device_pw_msb", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("device_pw_lsb", new TableInfo.Column("device_pw_lsb", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("firmware", new TableInfo.Column("firmware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("hardware", new TableInfo.Column("hardware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("article_shares", new TableInfo.Column("article_shares", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("manufacture_name", new TableInfo.Column("manufacture_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // find_phone is NOT NULL with default 1. A migration that adds this column must supply the
        // same DEFAULT clause, or the comparison fails on the default text even though the type
        // matches.
        _columnsNuts.put("find_phone", new TableInfo.Column("find_phone", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("two_way_anti_Lost", new TableInfo.Column("two_way_anti_Lost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("ble_device_alert_time", new TableInfo.Column("ble_device_alert_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // These two defaults must stay in step with the DEFAULT clauses in the nuts CREATE
        // statement. A migration that adds the columns with other defaults, or with none, would
        // fail this comparison.
        _columnsNuts.put("device_alert_period_start", new TableInfo.Column("device_alert_period_start", "INTEGER", true, 0, "25200", TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("device_alert_period_end", new TableInfo.Column("device_alert_period_end", "INTEGER", true, 0, "79200", TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("disconnect_remind", new TableInfo.Column("disconnect_remind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("disconnect_repeat_remind", new TableInfo.Column("disconnect_repeat_remind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("reremind", new TableInfo.Column("reremind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("remind_time", new TableInfo.Column("remind_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("disconnect_ringtone", new TableInfo.Column("disconnect_ringtone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("nut_status", new TableInfo.Column("nut_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("sync_state", new TableInfo.Column("sync_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("rf_config", new TableInfo.Column("rf_config", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("new_found_location", new TableInfo.Column("new_found_location", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("temp_silent_time", new TableInfo.Column("temp_silent_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // device_battery defaults to 100 in both places. Changing only one of them makes fresh
        // installs fail validation.
        _columnsNuts.put("device_battery", new TableInfo.Column("device_battery", "INTEGER", true, 0, "100", TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("position_uuid", new TableInfo.Column("position_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("articleStatus", new TableInfo.Column("articleStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // createTime is a nullable INTEGER, separate from the NOT NULL create_time above. The map
        // is keyed by exact column name, so the two entries never overwrite each other.
        _columnsNuts.put("createTime", new TableInfo.Column("createTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("position_latitude", new TableInfo.Column("position_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("position_longitude", new TableInfo.Column("position_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuts.put("height", new TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No table declares foreign keys, so every foreign-key set in this method is empty. The
        // file must also report none for the comparison to hold.
        final HashSet<TableInfo.ForeignKey> _foreignKeysNuts = new HashSet<TableInfo.ForeignKey>(0);
        // Each table has exactly one index, which is why each index set is sized 1.
        final HashSet<TableInfo.Index> _indicesNuts = new HashSet<TableInfo.Index>(1);
        // The index description gives the index name, the unique flag, the columns and one ASC
        // order per column. It must match the CREATE UNIQUE INDEX statement in name and column
        // order.
        _indicesNuts.add(new TableInfo.Index("index_nuts_device_id", true, Arrays.asList("device_id"), Arrays.asList("ASC")));
        final TableInfo _infoNuts = new TableInfo("nuts", _columnsNuts, _foreignKeysNuts, _indicesNuts);
        // TableInfo.read queries the open database for the actual columns, foreign keys and
        // indexes of the named table. For a table that does not exist it yields a description with
        // no columns, which then fails the comparison.
        final TableInfo _existingNuts = TableInfo.read(_db, "nuts");
        // The comparison covers the table name, every column entry, the foreign keys and the
        // indexes together, so one wrong attribute anywhere is enough to fail.
        if (!_infoNuts.equals(_existingNuts)) {
          // The message names the table and its entity class and prints both descriptions, so a
          // failure shows exactly which column or index differs.
          return new RoomOpenHelper.ValidationResult(false, "nuts(com.wellelio.nutapp.db.entity.Nut).\n"
                  + " Expected:\n" + _infoNuts + "\n"
                  + " Found:\n" + _existingNuts);
        }
        // Four columns. battery_level and create_time are required, and device_id is nullable.
        final HashMap<String, TableInfo.Column> _columnsBatteryRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsBatteryRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBatteryRecord.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBatteryRecord.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBatteryRecord.put("battery_level", new TableInfo.Column("battery_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBatteryRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBatteryRecord = new HashSet<TableInfo.Index>(1);
        // Two-column index: the column list order, device_id then create_time, is part of the
        // comparison, so an index created with the columns swapped would not match.
        _indicesBatteryRecord.add(new TableInfo.Index("index_battery_record_device_id_create_time", true, Arrays.asList("device_id", "create_time"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoBatteryRecord = new TableInfo("battery_record", _columnsBatteryRecord, _foreignKeysBatteryRecord, _indicesBatteryRecord);
        final TableInfo _existingBatteryRecord = TableInfo.read(_db, "battery_record");
        if (!_infoBatteryRecord.equals(_existingBatteryRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "battery_record(com.wellelio.nutapp.db.entity.BatteryRecord).\n"
                  + " Expected:\n" + _infoBatteryRecord + "\n"
                  + " Found:\n" + _existingBatteryRecord);
        }
        // Twelve columns. horizontalAccuracy and verticalAccuracy keep camelCase spellings here
        // and in table_found_device, unlike horizontal_accuracy in table_member_location and
        // app_location, and each spelling must match its own CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsLocationRecord = new HashMap<String, TableInfo.Column>(12);
        _columnsLocationRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("horizontalAccuracy", new TableInfo.Column("horizontalAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("verticalAccuracy", new TableInfo.Column("verticalAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("location_source", new TableInfo.Column("location_source", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationRecord.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocationRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocationRecord = new HashSet<TableInfo.Index>(1);
        // Same two-column key as battery_record, checked with the same column order.
        _indicesLocationRecord.add(new TableInfo.Index("index_location_record_device_id_create_time", true, Arrays.asList("device_id", "create_time"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoLocationRecord = new TableInfo("location_record", _columnsLocationRecord, _foreignKeysLocationRecord, _indicesLocationRecord);
        final TableInfo _existingLocationRecord = TableInfo.read(_db, "location_record");
        if (!_infoLocationRecord.equals(_existingLocationRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "location_record(com.wellelio.nutapp.db.entity.LocationRecord).\n"
                  + " Expected:\n" + _infoLocationRecord + "\n"
                  + " Found:\n" + _existingLocationRecord);
        }
        // Only id and silent_open carry the not-null flag. Every silent_gps_region column is
        // nullable, so a scene row may have no GPS region at all.
        final HashMap<String, TableInfo.Column> _columnsSilentScenes = new HashMap<String, TableInfo.Column>(10);
        _columnsSilentScenes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_open", new TableInfo.Column("silent_open", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_wifi_regions", new TableInfo.Column("silent_wifi_regions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_periods", new TableInfo.Column("silent_periods", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_gps_region_name", new TableInfo.Column("silent_gps_region_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_gps_region_address", new TableInfo.Column("silent_gps_region_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_gps_region_latitude", new TableInfo.Column("silent_gps_region_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_gps_region_longitude", new TableInfo.Column("silent_gps_region_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSilentScenes.put("silent_gps_region_radius", new TableInfo.Column("silent_gps_region_radius", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSilentScenes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSilentScenes = new HashSet<TableInfo.Index>(1);
        // Single-column unique index on uuid, with a name that keeps the mixed-case table name.
        _indicesSilentScenes.add(new TableInfo.Index("index_SilentScenes_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoSilentScenes = new TableInfo("SilentScenes", _columnsSilentScenes, _foreignKeysSilentScenes, _indicesSilentScenes);
        final TableInfo _existingSilentScenes = TableInfo.read(_db, "SilentScenes");
        if (!_infoSilentScenes.equals(_existingSilentScenes)) {
          return new RoomOpenHelper.ValidationResult(false, "SilentScenes(com.wellelio.nutapp.db.entity.SilentScene).\n"
                  + " Expected:\n" + _infoSilentScenes + "\n"
                  + " Found:\n" + _existingSilentScenes);
        }
        // Nine columns, the same coordinate and accuracy set as location_record but without type,
        // location_source, address or uuid.
        final HashMap<String, TableInfo.Column> _columnsTableFoundDevice = new HashMap<String, TableInfo.Column>(9);
        _columnsTableFoundDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("horizontalAccuracy", new TableInfo.Column("horizontalAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableFoundDevice.put("verticalAccuracy", new TableInfo.Column("verticalAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableFoundDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableFoundDevice = new HashSet<TableInfo.Index>(1);
        // Uses the same (device_id, create_time) key shape as battery_record and location_record.
        _indicesTableFoundDevice.add(new TableInfo.Index("index_table_found_device_device_id_create_time", true, Arrays.asList("device_id", "create_time"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoTableFoundDevice = new TableInfo("table_found_device", _columnsTableFoundDevice, _foreignKeysTableFoundDevice, _indicesTableFoundDevice);
        final TableInfo _existingTableFoundDevice = TableInfo.read(_db, "table_found_device");
        if (!_infoTableFoundDevice.equals(_existingTableFoundDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "table_found_device(com.wellelio.nutapp.db.entity.FoundDevice).\n"
                  + " Expected:\n" + _infoTableFoundDevice + "\n"
                  + " Found:\n" + _existingTableFoundDevice);
        }
        // table_groups checks createTime and updateTime as NOT NULL INTEGER. In nuts, by contrast,
        // the camelCase createTime is nullable.
        final HashMap<String, TableInfo.Column> _columnsTableGroups = new HashMap<String, TableInfo.Column>(8);
        _columnsTableGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroups.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroups.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroups.put("group_code", new TableInfo.Column("group_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroups.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroups.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroups.put("userCode", new TableInfo.Column("userCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableGroups = new HashSet<TableInfo.Index>(1);
        // Unique on group_code, so each group code maps to at most one local row.
        _indicesTableGroups.add(new TableInfo.Index("index_table_groups_group_code", true, Arrays.asList("group_code"), Arrays.asList("ASC")));
        final TableInfo _infoTableGroups = new TableInfo("table_groups", _columnsTableGroups, _foreignKeysTableGroups, _indicesTableGroups);
        final TableInfo _existingTableGroups = TableInfo.read(_db, "table_groups");
        if (!_infoTableGroups.equals(_existingTableGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "table_groups(com.wellelio.nutapp.db.entity.Group).\n"
                  + " Expected:\n" + _infoTableGroups + "\n"
                  + " Found:\n" + _existingTableGroups);
        }
        // Thirteen columns, all TEXT and nullable except id and the two time columns.
        // app_device_vo and app_location_vo are plain TEXT columns as far as the schema is
        // concerned.
        final HashMap<String, TableInfo.Column> _columnsTableGroupMember = new HashMap<String, TableInfo.Column>(13);
        _columnsTableGroupMember.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("member_code", new TableInfo.Column("member_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("group_code", new TableInfo.Column("group_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("user_code", new TableInfo.Column("user_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("user_nick_name", new TableInfo.Column("user_nick_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("user_avatar", new TableInfo.Column("user_avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("app_device_vo", new TableInfo.Column("app_device_vo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableGroupMember.put("app_location_vo", new TableInfo.Column("app_location_vo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableGroupMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableGroupMember = new HashSet<TableInfo.Index>(1);
        // Unique on member_code only, matching the CREATE statement.
        _indicesTableGroupMember.add(new TableInfo.Index("index_table_group_member_member_code", true, Arrays.asList("member_code"), Arrays.asList("ASC")));
        final TableInfo _infoTableGroupMember = new TableInfo("table_group_member", _columnsTableGroupMember, _foreignKeysTableGroupMember, _indicesTableGroupMember);
        final TableInfo _existingTableGroupMember = TableInfo.read(_db, "table_group_member");
        if (!_infoTableGroupMember.equals(_existingTableGroupMember)) {
          return new RoomOpenHelper.ValidationResult(false, "table_group_member(com.wellelio.nutapp.db.entity.Member).\n"
                  + " Expected:\n" + _infoTableGroupMember + "\n"
                  + " Found:\n" + _existingTableGroupMember);
        }
        // Ten columns. user_code and device_code are nullable even though both are part of the
        // unique key.
        final HashMap<String, TableInfo.Column> _columnsTableMemberLocation = new HashMap<String, TableInfo.Column>(10);
        _columnsTableMemberLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("user_code", new TableInfo.Column("user_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("device_code", new TableInfo.Column("device_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("horizontal_accuracy", new TableInfo.Column("horizontal_accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("vertical_accuracy", new TableInfo.Column("vertical_accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableMemberLocation.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableMemberLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableMemberLocation = new HashSet<TableInfo.Index>(1);
        // The index columns user_code, device_code and create_time are checked in that order, with
        // one ASC entry per column.
        _indicesTableMemberLocation.add(new TableInfo.Index("index_table_member_location_user_code_device_code_create_time", true, Arrays.asList("user_code", "device_code", "create_time"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoTableMemberLocation = new TableInfo("table_member_location", _columnsTableMemberLocation, _foreignKeysTableMemberLocation, _indicesTableMemberLocation);
        final TableInfo _existingTableMemberLocation = TableInfo.read(_db, "table_member_location");
        if (!_infoTableMemberLocation.equals(_existingTableMemberLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "table_member_location(com.wellelio.nutapp.db.entity.MemberLocation).\n"
                  + " Expected:\n" + _infoTableMemberLocation + "\n"
                  + " Found:\n" + _existingTableMemberLocation);
        }
        // radius is a NOT NULL INTEGER here, whereas silent_gps_region_radius in SilentScenes is
        // nullable.
        final HashMap<String, TableInfo.Column> _columnsSmartRegionGps = new HashMap<String, TableInfo.Column>(10);
        _columnsSmartRegionGps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("compact_key", new TableInfo.Column("compact_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("radius", new TableInfo.Column("radius", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionGps.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSmartRegionGps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSmartRegionGps = new HashSet<TableInfo.Index>(1);
        // uuid plus create_time, as in the CREATE statement for smart_region_gps.
        _indicesSmartRegionGps.add(new TableInfo.Index("index_smart_region_gps_uuid_create_time", true, Arrays.asList("uuid", "create_time"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSmartRegionGps = new TableInfo("smart_region_gps", _columnsSmartRegionGps, _foreignKeysSmartRegionGps, _indicesSmartRegionGps);
        final TableInfo _existingSmartRegionGps = TableInfo.read(_db, "smart_region_gps");
        if (!_infoSmartRegionGps.equals(_existingSmartRegionGps)) {
          return new RoomOpenHelper.ValidationResult(false, "smart_region_gps(com.wellelio.nutapp.db.entity.SmartRegionGPS).\n"
                  + " Expected:\n" + _infoSmartRegionGps + "\n"
                  + " Found:\n" + _existingSmartRegionGps);
        }
        // Five columns. type and create_time are required, while desc and ssid may be NULL.
        final HashMap<String, TableInfo.Column> _columnsSmartRegionWifi = new HashMap<String, TableInfo.Column>(5);
        _columnsSmartRegionWifi.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionWifi.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionWifi.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionWifi.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmartRegionWifi.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSmartRegionWifi = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSmartRegionWifi = new HashSet<TableInfo.Index>(1);
        // Unique on create_time alone, mirroring the CREATE statement.
        _indicesSmartRegionWifi.add(new TableInfo.Index("index_smart_region_wifi_create_time", true, Arrays.asList("create_time"), Arrays.asList("ASC")));
        final TableInfo _infoSmartRegionWifi = new TableInfo("smart_region_wifi", _columnsSmartRegionWifi, _foreignKeysSmartRegionWifi, _indicesSmartRegionWifi);
        final TableInfo _existingSmartRegionWifi = TableInfo.read(_db, "smart_region_wifi");
        if (!_infoSmartRegionWifi.equals(_existingSmartRegionWifi)) {
          return new RoomOpenHelper.ValidationResult(false, "smart_region_wifi(com.wellelio.nutapp.db.entity.SmartRegionWiFi).\n"
                  + " Expected:\n" + _infoSmartRegionWifi + "\n"
                  + " Found:\n" + _existingSmartRegionWifi);
        }
        // Nine columns with snake_case accuracy names, matching the app_location CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAppLocation = new HashMap<String, TableInfo.Column>(9);
        _columnsAppLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("horizontal_accuracy", new TableInfo.Column("horizontal_accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("vertical_accuracy", new TableInfo.Column("vertical_accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLocation.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppLocation = new HashSet<TableInfo.Index>(1);
        // Same uuid and create_time key as smart_region_gps.
        _indicesAppLocation.add(new TableInfo.Index("index_app_location_uuid_create_time", true, Arrays.asList("uuid", "create_time"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAppLocation = new TableInfo("app_location", _columnsAppLocation, _foreignKeysAppLocation, _indicesAppLocation);
        final TableInfo _existingAppLocation = TableInfo.read(_db, "app_location");
        if (!_infoAppLocation.equals(_existingAppLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "app_location(com.wellelio.nutapp.db.entity.AppLocation).\n"
                  + " Expected:\n" + _infoAppLocation + "\n"
                  + " Found:\n" + _existingAppLocation);
        }
        // Nineteen columns, all required except device_id, ssid and latest_ssid.
        final HashMap<String, TableInfo.Column> _columnsDeviceStatus = new HashMap<String, TableInfo.Column>(19);
        _columnsDeviceStatus.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("scanned_time", new TableInfo.Column("scanned_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("connected_time", new TableInfo.Column("connected_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("disconnected_time", new TableInfo.Column("disconnected_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("connect_alert_time", new TableInfo.Column("connect_alert_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("disconnect_alert_time", new TableInfo.Column("disconnect_alert_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("low_battery_alert_time", new TableInfo.Column("low_battery_alert_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("left_behind_alert_time", new TableInfo.Column("left_behind_alert_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("find_device_alert_time", new TableInfo.Column("find_device_alert_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("latlng_time", new TableInfo.Column("latlng_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("latest_latitude", new TableInfo.Column("latest_latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("latest_longitude", new TableInfo.Column("latest_longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("latest_latlng_time", new TableInfo.Column("latest_latlng_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceStatus.put("latest_ssid", new TableInfo.Column("latest_ssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceStatus = new HashSet<TableInfo.Index>(1);
        // The last table checked. Its single-column device_id index matches the one on nuts.
        _indicesDeviceStatus.add(new TableInfo.Index("index_device_status_device_id", true, Arrays.asList("device_id"), Arrays.asList("ASC")));
        final TableInfo _infoDeviceStatus = new TableInfo("device_status", _columnsDeviceStatus, _foreignKeysDeviceStatus, _indicesDeviceStatus);
        final TableInfo _existingDeviceStatus = TableInfo.read(_db, "device_status");
        if (!_infoDeviceStatus.equals(_existingDeviceStatus)) {
          return new RoomOpenHelper.ValidationResult(false, "device_status(com.wellelio.nutapp.db.entity.DeviceStatus).\n"
                  + " Expected:\n" + _infoDeviceStatus + "\n"
                  + " Found:\n" + _existingDeviceStatus);
        }
        // Reached only when all twelve tables match. A true result with no message lets
        // RoomOpenHelper finish the open.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0b07ad9992d9b3ce7ad0d9e1c578830e", "775a11ccfe5e92985fa78cabb47050ed");
    // Wraps the callback in a SQLite helper configuration for the context and file name taken from
    // Room's builder. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration. A custom factory replaces the default
    // here, while the same callback still drives create, migrate, validate and open.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes are tracked, so queries observed through Room re-run when one of
  // these tables changes.
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Empty because no table is an FTS table with a content shadow table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty because the schema declares no database views that depend on these tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match the CREATE statements exactly, including the mixed-case SilentScenes.
    // Changes to a table left out of this list would never reach observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "nuts","battery_record","location_record","SilentScenes","table_found_device","table_groups","table_group_member","table_member_location","smart_region_gps","smart_region_wifi","app_location","device_status");
  }

  // Empties every entity table in one transaction, off the main thread; the schema and
  // room_master_table stay. The checkpoint and VACUUM afterwards give the freed pages back.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `nuts`");
      _db.execSQL("DELETE FROM `battery_record`");
      _db.execSQL("DELETE FROM `location_record`");
      _db.execSQL("DELETE FROM `SilentScenes`");
      _db.execSQL("DELETE FROM `table_found_device`");
      _db.execSQL("DELETE FROM `table_groups`");
      _db.execSQL("DELETE FROM `table_group_member`");
      _db.execSQL("DELETE FROM `table_member_location`");
      _db.execSQL("DELETE FROM `smart_region_gps`");
      _db.execSQL("DELETE FROM `smart_region_wifi`");
      _db.execSQL("DELETE FROM `app_location`");
      _db.execSQL("DELETE FROM `device_status`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Keyed by DAO interface. Each DAO implementation reports the type converter classes its queries
  // use, and Room compares these lists with the converter instances given to its builder when the
  // database is initialized.
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO order here differs from the field order above. That has no effect, because the
    // result is a map.
    _typeConvertersMap.put(NutDao.class, NutDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemberDao.class, MemberDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemberLocationDao.class, MemberLocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BatteryRecordDao.class, BatteryRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocationRecordDao.class, LocationRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SilentSceneDao.class, SilentSceneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FoundDeviceDao.class, FoundDeviceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SmartRegionGPSDao.class, SmartRegionGPSDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SmartRegionWiFiDao.class, SmartRegionWiFiDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AppLocationDao.class, AppLocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceStatusDao.class, DeviceStatusDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Empty set: no auto-migration needs a spec class.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no auto-migrations. Moving a file from an older version to 19 therefore depends
  // entirely on the migrations or destructive fallback configured on the builder.
  @NonNull
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Arrays.asList with no arguments gives a fixed-size empty list, so callers cannot add to it.
    return Arrays.asList();
  }

  // Double-checked lazy creation. Once the DAO exists, the first read returns it without locking.
  // The second check inside synchronized(this) ensures that two threads racing on the first call
  // still create only one NutDao_Impl.
  @Override
  public NutDao nutDao() {
    if (_nutDao != null) {
      return _nutDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because another thread may have created the DAO between
        // the unsynchronized check and entering the monitor.
        if(_nutDao == null) {
          // The DAO receives this database object, so its queries and transactions run through
          // this object's open helper.
          _nutDao = new NutDao_Impl(this);
        }
        return _nutDao;
      }
    }
  }

  // Same lazy pattern. Because every accessor synchronizes on this, first-time creation of
  // different DAOs is serialized on one monitor, even though later calls take no lock.
  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  // Returns the single MemberDao for this database object, created on first use.
  @Override
  public MemberDao memberDao() {
    if (_memberDao != null) {
      return _memberDao;
    } else {
      synchronized(this) {
        if(_memberDao == null) {
          _memberDao = new MemberDao_Impl(this);
        }
        return _memberDao;
      }
    }
  }

  // Same pattern for MemberLocationDao. Each accessor writes only its own field, so creating one
  // DAO never replaces another.
  @Override
  public MemberLocationDao memberLocationDao() {
    if (_memberLocationDao != null) {
      return _memberLocationDao;
    } else {
      synchronized(this) {
        if(_memberLocationDao == null) {
          _memberLocationDao = new MemberLocationDao_Impl(this);
        }
        return _memberLocationDao;
      }
    }
  }

  // The battery DAO is built the same way. The unlocked fast path is correct only because the
  // field is volatile.
  @Override
  public BatteryRecordDao batteryRecordDao() {
    if (_batteryRecordDao != null) {
      return _batteryRecordDao;
    } else {
      synchronized(this) {
        if(_batteryRecordDao == null) {
          _batteryRecordDao = new BatteryRecordDao_Impl(this);
        }
        return _batteryRecordDao;
      }
    }
  }

  // Lazily builds and caches the LocationRecordDao for this database object.
  @Override
  public LocationRecordDao locationRecordDao() {
    if (_locationRecordDao != null) {
      return _locationRecordDao;
    } else {
      synchronized(this) {
        if(_locationRecordDao == null) {
          _locationRecordDao = new LocationRecordDao_Impl(this);
        }
        return _locationRecordDao;
      }
    }
  }

  // Lazily builds and caches the SilentSceneDao for this database object.
  @Override
  public SilentSceneDao silentSceneDao() {
    if (_silentSceneDao != null) {
      return _silentSceneDao;
    } else {
      synchronized(this) {
        if(_silentSceneDao == null) {
          _silentSceneDao = new SilentSceneDao_Impl(this);
        }
        return _silentSceneDao;
      }
    }
  }

  // Lazily builds and caches the FoundDeviceDao for this database object.
  @Override
  public FoundDeviceDao foundDeviceDao() {
    if (_foundDeviceDao != null) {
      return _foundDeviceDao;
    } else {
      synchronized(this) {
        if(_foundDeviceDao == null) {
          _foundDeviceDao = new FoundDeviceDao_Impl(this);
        }
        return _foundDeviceDao;
      }
    }
  }

  // The method name spells Gps while the field and implementation spell GPS. The method name has
  // to match the abstract method it overrides in AppDatabase.
  @Override
  public SmartRegionGPSDao smartRegionGpsDao() {
    if (_smartRegionGPSDao != null) {
      return _smartRegionGPSDao;
    } else {
      synchronized(this) {
        if(_smartRegionGPSDao == null) {
          _smartRegionGPSDao = new SmartRegionGPSDao_Impl(this);
        }
        return _smartRegionGPSDao;
      }
    }
  }

  // Lazily builds and caches the SmartRegionWiFiDao for this database object.
  @Override
  public SmartRegionWiFiDao smartRegionWiFiDao() {
    if (_smartRegionWiFiDao != null) {
      return _smartRegionWiFiDao;
    } else {
      synchronized(this) {
        if(_smartRegionWiFiDao == null) {
          _smartRegionWiFiDao = new SmartRegionWiFiDao_Impl(this);
        }
        return _smartRegionWiFiDao;
      }
    }
  }

  // Lazily builds and caches the AppLocationDao for this database object.
  @Override
  public AppLocationDao appLocationDao() {
    if (_appLocationDao != null) {
      return _appLocationDao;
    } else {
      synchronized(this) {
        if(_appLocationDao == null) {
          _appLocationDao = new AppLocationDao_Impl(this);
        }
        return _appLocationDao;
      }
    }
  }

  // The last accessor. Adding an entity means adding a matching field and accessor, CREATE and
  // DROP statements, a validation block, a tracker table name and a converter map entry, and
  // raising the version in the Delegate.
  @Override
  public DeviceStatusDao deviceStatusDao() {
    if (_deviceStatusDao != null) {
      return _deviceStatusDao;
    } else {
      synchronized(this) {
        if(_deviceStatusDao == null) {
          _deviceStatusDao = new DeviceStatusDao_Impl(this);
        }
        return _deviceStatusDao;
      }
    }
  }
}
