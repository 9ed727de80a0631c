/*
 * Persists ActionRM rows in the ActionRM table through Room, flattening each row's nested Action
 * into five columns on write and rebuilding it on read. The constructor builds two adapters once:
 * an insert-or-replace adapter shared by addActions and updateAction, and a delete-by-key adapter
 * used by deleteAction. Each write runs in its own transaction. The four readers acquire a pooled
 * query, bind arguments by position starting at 1, map cursor columns by name, and release both
 * cursor and query in a finally block. Readers filter key as a prefix with LIKE, so they can
 * return rows for more than one exact key.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.service.model.room.ActionRM;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method runs synchronously on the calling thread and returns its result directly; nothing
 * here is deferred or observable.
 */
public final class ActionsDao_Impl implements ActionsDao {
  /**
   * The database both adapters are created against and on which every method opens its transaction
   * or cursor.
   */
  private final RoomDatabase __db;

  /**
   * Used by addActions and updateAction. INSERT OR REPLACE means a row that clashes on a unique
   * or primary-key constraint is deleted and the new one is written in its place.
   */
  private final EntityInsertionAdapter<ActionRM> __insertionAdapterOfActionRM;

  /**
   * Used only by deleteAction. Its WHERE clause compares key alone, so deleting one ActionRM
   * removes every stored row sharing that key, whatever its actId.
   */
  private final EntityDeletionOrUpdateAdapter<ActionRM> __deletionAdapterOfActionRM;

  public ActionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActionRM = new EntityInsertionAdapter<ActionRM>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes below: 1 is actId, 2 is key, and 3 to 7 are
        // the Action fields. Adding a column means changing both this list and bind together.
        return "INSERT OR REPLACE INTO `ActionRM` (`actId`,`key`,`propertyId`,`deviceId`,`actionId`,`actionName`,`action`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActionRM value) {
        if (value.getActId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getActId());
        }
        if (value.getKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }

        // A missing Action writes NULL into all five of its columns, and the readers turn a row
        // whose five columns are all NULL back into a null Action, so null round-trips. An Action
        // whose five fields are all null also reads back as null rather than as an empty Action.
        final Action _action = value.getAction();
        if (_action != null) {
          if (_action.getPropertyId() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _action.getPropertyId());
          }
          if (_action.getDeviceId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _action.getDeviceId());
          }
          if (_action.getActionId() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _action.getActionId());
          }
          if (_action.getActionName() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _action.getActionName());
          }
          if (_action.getAction() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _action.getAction());
          }
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
        }
      }
    };
    this.__deletionAdapterOfActionRM = new EntityDeletionOrUpdateAdapter<ActionRM>(__db) {
      @Override
      public String createQuery() {
        // Only key is bound, at index 1. A null key binds NULL, and key = NULL is never true in
        // SQL, so such an entity deletes nothing.
        return "DELETE FROM `ActionRM` WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActionRM value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
  }

  @Override
  public void addActions(ActionRM actions) {
    // Room's check that this blocking call is not made inside a suspending transaction; it fails
    // before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfActionRM.insert(actions);
      // This must come after the insert: if insert throws, the flag is never set, and
      // endTransaction in the finally rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Each row in the list goes in with OR REPLACE, so a stored row with the same key is
   * overwritten. All inserts share one transaction. An empty list writes nothing.
   */
  @Override
  public void updateAction(List<ActionRM> actions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows share one transaction, so a failure part way through the list also rolls back the
      // rows already inserted in this call.
      __insertionAdapterOfActionRM.insert(actions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAction(List<ActionRM> actions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per entity in list order. The deleted-row count it
      // returns is discarded, so a caller cannot tell whether anything matched. An empty list
      // deletes nothing but still commits an empty transaction.
      __deletionAdapterOfActionRM.handleMultiple(actions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ActionRM getAction(String key, String actId) {
    // The key argument is followed by '%', so it matches as a prefix: key "room1" matches stored
    // keys "room1", "room1a" and "room10". actId gets no wildcard, so it must match whole. A % or
    // _ inside either argument still acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII case
    // by default.
    final String _sql = "SELECT * FROM `ActionRM` where `ActionRM`.`key` LIKE ?  || '%' and `ActionRM`.actId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // With a null key, NULL || '%' is NULL, so the LIKE is never true and the method returns null
    // without error.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    _argIndex = 2;
    if (actId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, actId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read as returned rather than copied (false), and no cancellation signal is
    // passed (null).
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per call; a missing column makes
      // getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfActId = CursorUtil.getColumnIndexOrThrow(_cursor, "actId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "actionId");
      final int _cursorIndexOfActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "actionName");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final ActionRM _result;
      // Only the first row is mapped. With no ORDER BY, SQLite decides which row that is when
      // several keys share the prefix. No match returns null.
      if(_cursor.moveToFirst()) {
        _result = new ActionRM();
        _result.setActId(_cursor.getString(_cursorIndexOfActId));
        _result.setKey(_cursor.getString(_cursorIndexOfKey));
        final Action _action;
        // The Action is built when at least one of its five columns is non-null; the columns that
        // are null stay null within the built Action.
        if (!(_cursor.isNull(_cursorIndexOfPropertyId) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfActionId) && _cursor.isNull(_cursorIndexOfActionName) && _cursor.isNull(_cursorIndexOfAction))) {
          _action = new Action();
          _action.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _action.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
          _action.setActionId(_cursor.getString(_cursorIndexOfActionId));
          _action.setActionName(_cursor.getString(_cursorIndexOfActionName));
          _action.setAction(_cursor.getString(_cursorIndexOfAction));
        }  else  {
          _action = null;
        }
        _result.setAction(_action);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen on every path, including a throw
      // during mapping, so the query object returns to Room's pool for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ActionRM> getActions(String key) {
    // Uses the same prefix match on key as getAction, but returns every matching row; no match
    // gives an empty list, never null.
    final String _sql = "SELECT * FROM `ActionRM` where `ActionRM`.`key` LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfActId = CursorUtil.getColumnIndexOrThrow(_cursor, "actId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "actionId");
      final int _cursorIndexOfActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "actionName");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      // getCount presizes the list to the number of matched rows, so it does not grow while
      // filling.
      final List<ActionRM> _result = new ArrayList<ActionRM>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ActionRM _item;
        _item = new ActionRM();
        _item.setActId(_cursor.getString(_cursorIndexOfActId));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        final Action _action;
        if (!(_cursor.isNull(_cursorIndexOfPropertyId) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfActionId) && _cursor.isNull(_cursorIndexOfActionName) && _cursor.isNull(_cursorIndexOfAction))) {
          _action = new Action();
          _action.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _action.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
          _action.setActionId(_cursor.getString(_cursorIndexOfActionId));
          _action.setActionName(_cursor.getString(_cursorIndexOfActionName));
          _action.setAction(_cursor.getString(_cursorIndexOfAction));
        }  else  {
          _action = null;
        }
        _item.setAction(_action);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ActionRM> getActions(String key, List<String> actId) {
    // The SQL is assembled per call because the IN list needs one placeholder per actId element.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM `ActionRM` where `ActionRM`.`key` LIKE ");
    _stringBuilder.append("?");
    _stringBuilder.append("  || '%' and `ActionRM`.actId IN (");
    // A null actId list throws a NullPointerException here, before any query runs.
    final int _inputSize = actId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // There is one slot for key plus one per id. For actId ["a","b","c"], the clause becomes IN
    // (?,?,?) and _argCount is 4; key binds at 1 and the ids at 2, 3 and 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    _argIndex = 2;
    for (String _item : actId) {
      // A null entry binds NULL, which never equals any actId under IN, so it adds no matches.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfActId = CursorUtil.getColumnIndexOrThrow(_cursor, "actId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "actionId");
      final int _cursorIndexOfActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "actionName");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final List<ActionRM> _result = new ArrayList<ActionRM>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ActionRM _item_1;
        _item_1 = new ActionRM();
        _item_1.setActId(_cursor.getString(_cursorIndexOfActId));
        _item_1.setKey(_cursor.getString(_cursorIndexOfKey));
        final Action _action;
        if (!(_cursor.isNull(_cursorIndexOfPropertyId) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfActionId) && _cursor.isNull(_cursorIndexOfActionName) && _cursor.isNull(_cursorIndexOfAction))) {
          _action = new Action();
          _action.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _action.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
          _action.setActionId(_cursor.getString(_cursorIndexOfActionId));
          _action.setActionName(_cursor.getString(_cursorIndexOfActionName));
          _action.setAction(_cursor.getString(_cursorIndexOfAction));
        }  else  {
          _action = null;
        }
        _item_1.setAction(_action);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ActionRM> getAllActions() {
    // Has no filter and no ORDER BY, so rows come in whatever order SQLite returns; an empty table
    // gives an empty list.
    final String _sql = "SELECT * FROM `ActionRM`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfActId = CursorUtil.getColumnIndexOrThrow(_cursor, "actId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "actionId");
      final int _cursorIndexOfActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "actionName");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final List<ActionRM> _result = new ArrayList<ActionRM>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ActionRM _item;
        _item = new ActionRM();
        _item.setActId(_cursor.getString(_cursorIndexOfActId));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        final Action _action;
        if (!(_cursor.isNull(_cursorIndexOfPropertyId) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfActionId) && _cursor.isNull(_cursorIndexOfActionName) && _cursor.isNull(_cursorIndexOfAction))) {
          _action = new Action();
          _action.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _action.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
          _action.setActionId(_cursor.getString(_cursorIndexOfActionId));
          _action.setActionName(_cursor.getString(_cursorIndexOfActionName));
          _action.setAction(_cursor.getString(_cursorIndexOfAction));
        }  else  {
          _action = null;
        }
        _item.setAction(_action);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
