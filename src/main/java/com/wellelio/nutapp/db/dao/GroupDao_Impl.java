/*
 * Implements GroupDao on table_groups with three helpers built once in the constructor: an
 * insertion adapter for insertAll, a deletion adapter keyed on id for delete, and a shared DELETE
 * statement for deleteAll. Every write follows the same order of database calls: assertNotSuspendingTransaction, then
 * beginTransaction, the work, setTransactionSuccessful only if the work returned, and
 * endTransaction in finally. The two reads run the same SELECT with the
 * same row mapping. One wraps it in a Callable for Maybe.fromCallable, and the other passes it to
 * the
 * database's getInvalidationTracker().createLiveData together with the table name.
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

import com.wellelio.nutapp.db.entity.Group;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class GroupDao_Impl implements GroupDao {
  public final RoomDatabase database;

  public final EntityInsertionAdapter<Group> insertionAdapter;

  public final EntityDeletionOrUpdateAdapter<Group> deletionAdapter;

  public final SharedSQLiteStatement deleteAllStatement;

  public GroupDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Group>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes a zero id as NULL and any other id as given, so a new Group with id
        // 0 carries no id into the row; OR REPLACE overwrites a row clashing on a unique key
        // instead of failing.
        return "INSERT OR REPLACE INTO `table_groups` (`id`,`createTime`,`updateTime`,`group_code`,`type`,`name`,`status`,`userCode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      // Indices 1 to 8 follow createQuery()'s column list in order; the five string fields take
      // bindNull when null
      // and bindString otherwise, while id and the two times always take bindLong.
      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.createTime);
        stmt.bindLong(3, value.updateTime);
        if (value.groupCode == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.groupCode);
        }
        if (value.type == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.type);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        if (value.status == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.status);
        }
        if (value.userCode == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.userCode);
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Group>(database) {
      @Override
      public String createQuery() {
        // Only id is in the WHERE clause, so delete removes the row matching the given group's id
        // whatever its other fields hold, and a group whose id has no row deletes nothing.
        return "DELETE FROM `table_groups` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        // getId() fills the single placeholder, the only value the delete needs.
        stmt.bindLong(1, value.getId());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_groups";
        return _query;
      }
    };
  }

  // Gives the query callables access to the database.
  public static RoomDatabase getDatabase(GroupDao_Impl impl) {
    return impl.database;
  }

  @Override
  public void insertAll(List<Group> groups) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // The whole list goes through one insert call between beginTransaction and
      // setTransactionSuccessful rather than one call per group.
      this.insertionAdapter.insert(groups);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    this.database.assertNotSuspendingTransaction();
    // The statement from acquire() is taken before beginTransaction, and release gets it back in
    // finally after endTransaction, so it is
    // handed back even when executeUpdateDelete throws.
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

  @Override
  public Maybe<List<Group>> getAll() {
    final String _sql = "SELECT * FROM table_groups";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The SQL is prepared now, but the table is read only when call() runs, and each run reads all
    // rows again into a new list.
    return Maybe.fromCallable(new Callable<List<Group>>() {
      @Override
      public List<Group> call() throws Exception {
        final Cursor _cursor = DBUtil.query(GroupDao_Impl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          final int _cursorIndexOfGroupCode = CursorUtil.getColumnIndexOrThrow(_cursor, "group_code");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "userCode");
          // Sized from getCount; an empty table yields an empty list, never null.
          final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Group _item;
            _item = new Group();
            // Only the five string columns are null-checked; id is read with getInt and the two
            // times with getLong.
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfGroupCode)) {
              _item.groupCode = null;
            } else {
              _item.groupCode = _cursor.getString(_cursorIndexOfGroupCode);
            }
            if (_cursor.isNull(_cursorIndexOfType)) {
              _item.type = null;
            } else {
              _item.type = _cursor.getString(_cursorIndexOfType);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.status = null;
            } else {
              _item.status = _cursor.getString(_cursorIndexOfStatus);
            }
            if (_cursor.isNull(_cursorIndexOfUserCode)) {
              _item.userCode = null;
            } else {
              _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // release() runs only when this Callable is finalized, so the prepared statement outlives single
      // call() runs.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Group>> getAllLiveData() {
    final String _sql = "SELECT * FROM table_groups";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The array names table_groups, the table this query reads. The Callable repeats getAll's
    // mapping exactly, so a column change to table_groups must be made in both copies and in the
    // insertion adapter's bind.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"table_groups"}, false, new Callable<List<Group>>() {
      @Override
      public List<Group> call() throws Exception {
        final Cursor _cursor = DBUtil.query(GroupDao_Impl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          final int _cursorIndexOfGroupCode = CursorUtil.getColumnIndexOrThrow(_cursor, "group_code");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "userCode");
          final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Group _item;
            _item = new Group();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfGroupCode)) {
              _item.groupCode = null;
            } else {
              _item.groupCode = _cursor.getString(_cursorIndexOfGroupCode);
            }
            if (_cursor.isNull(_cursorIndexOfType)) {
              _item.type = null;
            } else {
              _item.type = _cursor.getString(_cursorIndexOfType);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.status = null;
            } else {
              _item.status = _cursor.getString(_cursorIndexOfStatus);
            }
            if (_cursor.isNull(_cursorIndexOfUserCode)) {
              _item.userCode = null;
            } else {
              _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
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
   * The group is matched by id alone; setTransactionSuccessful follows handle only if it
   * returned normally, and endTransaction runs in
   * finally either way.
   */
  @Override
  public void delete(Group device) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.deletionAdapter.handle(device);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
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
