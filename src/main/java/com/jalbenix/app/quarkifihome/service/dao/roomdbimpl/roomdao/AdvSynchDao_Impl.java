/*
 * Implements AdvSynchDao over the AdvSetting table with two adapters built in the constructor:
 * insert-or-replace for setSynchType and delete-by-synchId for removeSynchType, each run inside
 * its own transaction. The boolean isSynch is stored as integer 1 or 0 and read back as true for
 * any non-zero value. Both readers acquire a pooled query, map columns by name, and close the
 * cursor and release the query in a finally block.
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

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting;

import java.util.ArrayList;
import java.util.List;

public final class AdvSynchDao_Impl implements AdvSynchDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AdvSetting> __insertionAdapterOfAdvSetting;

  private final EntityDeletionOrUpdateAdapter<AdvSetting> __deletionAdapterOfAdvSetting;

  public AdvSynchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdvSetting = new EntityInsertionAdapter<AdvSetting>(__db) {
      @Override
      public String createQuery() {
        // synchId is the primary key, since the delete adapter below matches on it. OR REPLACE
        // therefore makes setSynchType with an existing synchId overwrite that row's isSynch
        // instead of adding a second row.
        return "INSERT OR REPLACE INTO `AdvSetting` (`synchId`,`isSynch`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdvSetting value) {
        if (value.getSynchId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSynchId());
        }
        final int _tmp;
        // true binds 1 and false binds 0, matching the != 0 test used when reading back.
        _tmp = value.isSynch() ? 1 : 0;
        stmt.bindLong(2, _tmp);
      }
    };
    this.__deletionAdapterOfAdvSetting = new EntityDeletionOrUpdateAdapter<AdvSetting>(__db) {
      @Override
      public String createQuery() {
        // Only synchId is compared. A null synchId binds NULL and deletes nothing, since = NULL is
        // never true.
        return "DELETE FROM `AdvSetting` WHERE `synchId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdvSetting value) {
        if (value.getSynchId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSynchId());
        }
      }
    };
  }

  @Override
  public void setSynchType(AdvSetting advSetting) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // write back.
      __insertionAdapterOfAdvSetting.insert(advSetting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeSynchType(AdvSetting advSetting) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAdvSetting.handle(advSetting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AdvSetting getSynchType(String synchId) {
    // The caller's text is used with no wildcard appended: "abc" also matches a stored "ABC", and
    // % or _ inside synchId act as wildcards. Only the first row is used, and no match returns
    // null.
    final String _sql = "Select * from AdvSetting where AdvSetting.synchId like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (synchId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, synchId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSynchId = CursorUtil.getColumnIndexOrThrow(_cursor, "synchId");
      final int _cursorIndexOfSynch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynch");
      final AdvSetting _result;
      if(_cursor.moveToFirst()) {
        final String _tmpSynchId;
        _tmpSynchId = _cursor.getString(_cursorIndexOfSynchId);
        final boolean _tmpIsSynch;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSynch);
        // Any non-zero integer counts as true, so a stored 2 would read back as true.
        _tmpIsSynch = _tmp != 0;
        _result = new AdvSetting(_tmpSynchId,_tmpIsSynch);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AdvSetting> getAllSynchType() {
    final String _sql = "Select * from AdvSetting";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSynchId = CursorUtil.getColumnIndexOrThrow(_cursor, "synchId");
      final int _cursorIndexOfSynch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynch");
      // Returns every row with no ORDER BY; an empty table gives an empty list.
      final List<AdvSetting> _result = new ArrayList<AdvSetting>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AdvSetting _item;
        final String _tmpSynchId;
        _tmpSynchId = _cursor.getString(_cursorIndexOfSynchId);
        final boolean _tmpIsSynch;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSynch);
        _tmpIsSynch = _tmp != 0;
        _item = new AdvSetting(_tmpSynchId,_tmpIsSynch);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
