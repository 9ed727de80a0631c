/*
 * Implements JSONDao over the JsonDBEntity table, which keeps one JSON object per jsonId stored as
 * text. The insert and delete adapters are built once in the constructor, and each write call runs
 * one of them inside its own transaction. The two reads query the table and turn each jsonObject
 * column back into an object with Converters.StringToJSONObject. Writes convert the other way with
 * JSONObjectToString, so the two conversions must stay paired.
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

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.converter.Converters;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity;

import java.util.ArrayList;
import java.util.List;

public final class JSONDao_Impl implements JSONDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<JsonDBEntity> __insertionAdapterOfJsonDBEntity;

  private final EntityDeletionOrUpdateAdapter<JsonDBEntity> __deletionAdapterOfJsonDBEntity;

  public JSONDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfJsonDBEntity = new EntityInsertionAdapter<JsonDBEntity>(__db) {
      @Override
      public String createQuery() {
        // REPLACE means a second setStorage with the same jsonId overwrites the earlier object
        // instead of failing.
        return "INSERT OR REPLACE INTO `JsonDBEntity` (`jsonId`,`jsonObject`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JsonDBEntity value) {
        if (value.getJsonId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJsonId());
        }
        // The object is stored as the text Converters returns for it, and a null text is written
        // as NULL.
        final String _tmp = Converters.JSONObjectToString(value.getJsonObject());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    this.__deletionAdapterOfJsonDBEntity = new EntityDeletionOrUpdateAdapter<JsonDBEntity>(__db) {
      @Override
      public String createQuery() {
        // Room deletes by primary key, here jsonId; a null id binds NULL and matches no row.
        return "DELETE FROM `JsonDBEntity` WHERE `jsonId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JsonDBEntity value) {
        if (value.getJsonId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJsonId());
        }
      }
    };
  }

  @Override
  public void setStorage(final JsonDBEntity localStorage) {
    __db.assertNotSuspendingTransaction();
    // The insert is committed only if it returns; otherwise endTransaction rolls it back and the
    // exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfJsonDBEntity.insert(localStorage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeStorage(final JsonDBEntity localStorage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the one row with this jsonId, or nothing if no row has it; the affected-row count
      // is dropped.
      __deletionAdapterOfJsonDBEntity.handle(localStorage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<JsonDBEntity> getAllStorage() {
    final String _sql = "Select * from JsonDBEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfJsonId = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonId");
      final int _cursorIndexOfJsonObject = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonObject");
      // Presized to the row count; an empty table gives an empty list, not null.
      final List<JsonDBEntity> _result = new ArrayList<JsonDBEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JsonDBEntity _item;
        _item = new JsonDBEntity();
        _item.setJsonId(_cursor.getString(_cursorIndexOfJsonId));
        _item.setJsonObject(Converters.StringToJSONObject(_cursor.getString(_cursorIndexOfJsonObject)));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public JsonDBEntity getStorage(final String jsonId) {
    // jsonId is a LIKE pattern rather than an equality test: % and _ in it match any text, SQLite
    // compares ASCII letters case-insensitively by default, and a null jsonId matches nothing.
    final String _sql = "Select * from JsonDBEntity where JsonDBEntity.jsonId like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (jsonId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jsonId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfJsonId = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonId");
      final int _cursorIndexOfJsonObject = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonObject");
      final JsonDBEntity _result;
      // Only the first matching row is read, and the query has no ORDER BY to fix which row that
      // is; with no match the method returns null, which callers must handle.
      if(_cursor.moveToFirst()) {
        _result = new JsonDBEntity();
        _result.setJsonId(_cursor.getString(_cursorIndexOfJsonId));
        _result.setJsonObject(Converters.StringToJSONObject(_cursor.getString(_cursorIndexOfJsonObject)));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released on every exit path.
      _cursor.close();
      _statement.release();
    }
  }
}
