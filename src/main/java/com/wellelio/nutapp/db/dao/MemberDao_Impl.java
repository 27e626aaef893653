/*
 * Implements MemberDao over table_group_member. The member's device and location are stored as
 * JSON text in app_device_vo and app_location_vo through Converters. Writes run inside a
 * transaction through adapters built once in the constructor; reads map every row the same way,
 * and the LiveData reads re-run while observed each time table_group_member changes.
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
import com.wellelio.nutapp.db.entity.Member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room's generated accessors expect the compiled statements below to be created once per database
 * and reused for every call, so the constructor builds all of them up front and the write methods
 * only borrow them.
 */
public final class MemberDao_Impl implements MemberDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Member> __insertionAdapterOfMember;

  public final EntityDeletionOrUpdateAdapter<Member> __deletionAdapterOfMember;

  public final EntityDeletionOrUpdateAdapter<Member> __updateAdapterOfMember;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * The database handed in is the one every adapter, shared statement and query in this class runs
   * against; nothing here opens or closes it.
   */
  public MemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMember = new EntityInsertionAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        // The VALUES order must match bindMember's indexes 1 to 13. nullif turns a bound id of 0
        // into NULL so the database picks the row id, while any other id hits the existing row and
        // OR REPLACE swaps it for the new values.
        return "INSERT OR REPLACE INTO `table_group_member` (`id`,`create_time`,`update_time`,`member_code`,`group_code`,`user_code`,`type`,`name`,`user_nick_name`,`remark`,`user_avatar`,`app_device_vo`,`app_location_vo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        bindMember(stmt, value);
      }
    };
    this.__deletionAdapterOfMember = new EntityDeletionOrUpdateAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        // Only the id identifies the row to delete; every other field of the passed member is
        // ignored.
        return "DELETE FROM `table_group_member` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        stmt.bindLong(1, value.getMemberId());
      }
    };
    this.__updateAdapterOfMember = new EntityDeletionOrUpdateAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 13 come from bindMember and the fourteenth is the WHERE id. For a
        // member with id 5, the statement sets id to 5 again and changes only the row whose id is
        // 5. OR ABORT makes a constraint clash throw, and the surrounding transaction then ends
        // without success.
        return "UPDATE OR ABORT `table_group_member` SET `id` = ?,`create_time` = ?,`update_time` = ?,`member_code` = ?,`group_code` = ?,`user_code` = ?,`type` = ?,`name` = ?,`user_nick_name` = ?,`remark` = ?,`user_avatar` = ?,`app_device_vo` = ?,`app_location_vo` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        // Reusing bindMember keeps the SET order identical to the insert's, so a column added to
        // one statement must be added to both and to readMembers.
        bindMember(stmt, value);
        stmt.bindLong(14, value.getMemberId());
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

  /**
   * Binds the thirteen columns in table order, id first.
   */
  public static void bindMember(SupportSQLiteStatement stmt, Member value) {
    // The id is bound as a long from the int getter; 0 here is what nullif in the insert statement
    // turns into a new id.
    stmt.bindLong(1, value.getMemberId());
    stmt.bindLong(2, value.createTime);
    stmt.bindLong(3, value.updateTime);
    bindText(stmt, 4, value.memberCode);
    bindText(stmt, 5, value.groupCode);
    bindText(stmt, 6, value.userCode);
    bindText(stmt, 7, value.type);
    bindText(stmt, 8, value.name);
    bindText(stmt, 9, value.nickName);
    bindText(stmt, 10, value.remark);
    bindText(stmt, 11, value.avatarUrl);
    // The device and location objects are turned into JSON text here and parsed back in
    // readMembers, so both directions must agree on the format.
    bindText(stmt, 12, Converters.toDeviceJson(value.device));
    bindText(stmt, 13, Converters.toLocationJson(value.location));
  }

  public static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    // A Java null must be bound with bindNull rather than passed to bindString, which keeps
    // optional text columns NULL in the table.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertAll(final List<Member> members) {
    __db.assertNotSuspendingTransaction();
    // The whole list goes in inside one transaction, so if any row throws, endTransaction runs
    // without setTransactionSuccessful and none of the list is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMember.insert(members);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Member member) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the member into the update statement and executes it; zero matched rows is
      // not an error here.
      __updateAdapterOfMember.handle(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Member member) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMember.handle(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released only after
    // endTransaction in the finally block, so it is returned to its owner even when the delete
    // throws.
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
  public Member findByUuid(final String memberCode) {
    final String _sql = "SELECT * FROM table_group_member WHERE member_code = ? LIMIT 1";
    return findOne(_sql, memberCode);
  }

  @Override
  public Member findByType(final String type) {
    final String _sql = "SELECT * FROM table_group_member WHERE type = ? LIMIT 1";
    return findOne(_sql, type);
  }

  /**
   * Runs a one-argument query on the calling thread and returns its first row, or null.
   */
  public Member findOne(final String _sql, final String arg) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQL compares NULL as unknown, so with a null argument the equality in either query matches
    // no row and the method returns null.
    if (arg == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, arg);
    }
    __db.assertNotSuspendingTransaction();
    // The query runs on the caller's thread and blocks until the cursor is filled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Member> _list = readMembers(_cursor);
      // LIMIT 1 caps the list at one row, so the first element is the whole answer and an empty
      // list means no match.
      return _list.isEmpty() ? null : _list.get(0);
    } finally {
      _cursor.close();
      // The pooled query object is released only after the cursor is closed, because the cursor
      // was produced from it.
      _statement.release();
    }
  }

  @Override
  public LiveData<Member> observeByUuid(final String memberCode) {
    final String _sql = "SELECT * FROM table_group_member WHERE member_code = ? LIMIT 1";
    // The argument is bound once here, and every rerun of the LiveData query reuses that same
    // bound statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (memberCode == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, memberCode);
    }
    // The Callable re-runs whenever table_group_member is invalidated while the LiveData has
    // active observers; false means it runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_group_member"}, false, new Callable<Member>() {
      @Override
      public Member call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Member> _list = readMembers(_cursor);
          return _list.isEmpty() ? null : _list.get(0);
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The statement is released only when the Callable is finalized, not after each call,
        // because later reruns still need it bound.
        _statement.release();
      }
    });
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM table_group_member";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 fallback covers only a cursor that unexpectedly
      // has none.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Member>> getAll() {
    final String _sql = "SELECT * FROM table_group_member";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_group_member"}, false, new Callable<List<Member>>() {
      @Override
      public List<Member> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each emission is a newly built list of members, so observers get fresh objects every
          // time the table changes.
          return readMembers(_cursor);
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
   * Row mapping shared by every read; the JSON columns go back through Converters.
   */
  public static List<Member> readMembers(Cursor _cursor) {
    // Columns are found by name rather than position, so the mapping works for any SELECT * column
    // order but throws if a column is missing.
    final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfMemberCode = CursorUtil.getColumnIndexOrThrow(_cursor, "member_code");
    final int _cursorIndexOfGroupCode = CursorUtil.getColumnIndexOrThrow(_cursor, "group_code");
    final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_nick_name");
    final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
    final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
    final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "app_device_vo");
    final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "app_location_vo");
    // The cursor's row count sizes the list in advance; an empty result gives an empty list, never
    // null.
    final List<Member> _result = new ArrayList<Member>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Member _item = new Member();
      _item.setMemberId(_cursor.getInt(_cursorIndexOfMemberId));
      _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
      _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
      // Text columns are checked with isNull first so a NULL cell becomes a Java null instead of
      // whatever getString would return.
      _item.memberCode = _cursor.isNull(_cursorIndexOfMemberCode) ? null : _cursor.getString(_cursorIndexOfMemberCode);
      _item.groupCode = _cursor.isNull(_cursorIndexOfGroupCode) ? null : _cursor.getString(_cursorIndexOfGroupCode);
      _item.userCode = _cursor.isNull(_cursorIndexOfUserCode) ? null : _cursor.getString(_cursorIndexOfUserCode);
      _item.type = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
      _item.name = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
      _item.nickName = _cursor.isNull(_cursorIndexOfNickName) ? null : _cursor.getString(_cursorIndexOfNickName);
      _item.remark = _cursor.isNull(_cursorIndexOfRemark) ? null : _cursor.getString(_cursorIndexOfRemark);
      _item.avatarUrl = _cursor.isNull(_cursorIndexOfAvatarUrl) ? null : _cursor.getString(_cursorIndexOfAvatarUrl);
      // The JSON text, or null for a NULL cell, goes to Converters, which decides what a missing
      // device or location becomes.
      _item.device = Converters.toMemberDevice(_cursor.isNull(_cursorIndexOfDevice) ? null : _cursor.getString(_cursorIndexOfDevice));
      _item.location = Converters.toMemberLocation(_cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation));
      _result.add(_item);
    }
    return _result;
  }

  /**
   * Empty: the Converters methods are static, so no converter instance is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
