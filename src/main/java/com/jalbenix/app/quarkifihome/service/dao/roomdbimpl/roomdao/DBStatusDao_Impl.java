/*
 * Implements DBStatusDao with Room over a table of string key/value rows. The constructor builds
 * three statement adapters once: insert-or-replace, delete by key and update by key. Each write
 * method runs one of them inside its own transaction. The two readers run SELECTs and copy the
 * cursor columns into new DBStatus objects. Every method first calls
 * assertNotSuspendingTransaction, Room's guard against blocking calls inside a suspending
 * transaction.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.DBStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Room access for DBStatus rows, each holding a key and a value.
 */
public final class DBStatusDao_Impl implements DBStatusDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DBStatus> __insertionAdapterOfDBStatus;

  private final EntityDeletionOrUpdateAdapter<DBStatus> __deletionAdapterOfDBStatus;

  private final EntityDeletionOrUpdateAdapter<DBStatus> __updateAdapterOfDBStatus;

  public DBStatusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDBStatus = new EntityInsertionAdapter<DBStatus>(__db) {
      @Override
      public String createQuery() {
        // Key is the primary key the delete and update adapters match on, so OR REPLACE overwrites
        // an existing row with the same key instead of failing.
        return "INSERT OR REPLACE INTO `DBStatus` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DBStatus value) {
        // Null fields are bound as SQL NULL rather than skipped, so placeholder positions 1 and 2
        // always line up with the column list.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    this.__deletionAdapterOfDBStatus = new EntityDeletionOrUpdateAdapter<DBStatus>(__db) {
      @Override
      public String createQuery() {
        // Only the key identifies the row to delete; the value held by the passed object is
        // ignored.
        return "DELETE FROM `DBStatus` WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DBStatus value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
    this.__updateAdapterOfDBStatus = new EntityDeletionOrUpdateAdapter<DBStatus>(__db) {
      @Override
      public String createQuery() {
        // Parameter 3 repeats the key for the WHERE clause, so the update changes the value but
        // not the key. A key with no row updates nothing, and OR ABORT undoes the statement on a
        // constraint conflict.
        return "UPDATE OR ABORT `DBStatus` SET `key` = ?,`value` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DBStatus value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        if (value.getKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKey());
        }
      }
    };
  }

  @Override
  public void addDBStatus(final DBStatus dbStatus) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful must come before endTransaction, or endTransaction rolls the write
    // back; that rollback is also what happens when the insert throws.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDBStatus.insert(dbStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeDBStatus(final DBStatus dbStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the row with the matching key; a key with no row deletes nothing and raises no
      // error.
      __deletionAdapterOfDBStatus.handle(dbStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void modifyDBStatus(final DBStatus dbStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDBStatus.handle(dbStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DBStatus getDBStatus(final String key) {
    // LIKE, not =, so % and _ in the key act as wildcards and SQLite matches ASCII letters
    // case-insensitively; e.g. "Wifi" finds a row keyed "WIFI".
    final String _sql = "SELECT * FROM DBStatus where DBStatus.`key` LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, and LIKE NULL matches no row, so the method returns null.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final DBStatus _result;
      // Only the first matching row is read; further wildcard matches are dropped, and no row
      // gives null.
      if(_cursor.moveToFirst()) {
        _result = new DBStatus();
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _result.setKey(_tmpKey);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _result.setValue(_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even when reading throws, closing the cursor and handing the pooled query object back
      // to RoomSQLiteQuery for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DBStatus> getAllDBStatus() {
    final String _sql = "SELECT * FROM DBStatus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      // Sized to the row count up front; with no rows the result is an empty list, never null.
      final List<DBStatus> _result = new ArrayList<DBStatus>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DBStatus _item;
        _item = new DBStatus();
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _item.setValue(_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
