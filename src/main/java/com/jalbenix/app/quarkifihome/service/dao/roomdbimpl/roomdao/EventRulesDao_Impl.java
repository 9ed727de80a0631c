/*
 * Stores and loads event rules in the EventRuleRM table through Room, flattening each row's
 * embedded EventRule into eight columns next to propId and key. The constructor builds three
 * statement adapters: insert-or-replace, delete by key, and update by key. The insert and update
 * adapters share one binding order, and each write method runs its adapter inside its own
 * transaction. Both read methods map cursor rows back to objects the same way, rebuilding the
 * embedded EventRule or leaving it null when all eight of its columns are NULL. Every method is a
 * blocking call on the RoomDatabase passed to the constructor.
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
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.room.EventRuleRM;

import java.util.ArrayList;
import java.util.List;

public final class EventRulesDao_Impl implements EventRulesDao {
  /**
   * Shared by all three adapters and both queries, so every read and write goes through this one
   * database.
   */
  private final RoomDatabase __db;

  /**
   * On a conflicting primary key SQLite's REPLACE removes the old row and inserts the new one, so
   * adding a rule whose key already exists overwrites it instead of failing.
   */
  private final EntityInsertionAdapter<EventRuleRM> __insertionAdapterOfEventRuleRM;

  /**
   * Matches rows by `key` alone, the entity's primary key as Room uses it for deletes; the other
   * fields of the passed object play no part.
   */
  private final EntityDeletionOrUpdateAdapter<EventRuleRM> __deletionAdapterOfEventRuleRM;

  /**
   * Rewrites all ten columns of the row whose `key` equals the object's key; a key with no stored
   * row changes nothing and raises no error.
   */
  private final EntityDeletionOrUpdateAdapter<EventRuleRM> __updateAdapterOfEventRuleRM;

  public EventRulesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventRuleRM = new EntityInsertionAdapter<EventRuleRM>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 10 in bind below, and the update SQL
        // repeats the same order, so the SQL and both bind methods must be changed together.
        return "INSERT OR REPLACE INTO `EventRuleRM` (`propId`,`key`,`propertyId`,`ruleId`,`ruleName`,`rule`,`trigger`,`devices`,`synchState`,`active`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventRuleRM value) {
        // Nullable strings are bound as SQL NULL explicitly because Android's bindString rejects a
        // null value.
        if (value.getPropId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPropId());
        }
        if (value.getKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }
        // The embedded rule fills indexes 3 to 10; a null rule is written as NULL in all eight,
        // which is exactly the case the read path turns back into a null rule.
        final EventRule _tmpEventRule = value.getEventRule();
        if (_tmpEventRule != null) {
          if (_tmpEventRule.getPropertyId() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpEventRule.getPropertyId());
          }
          if (_tmpEventRule.getRuleId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpEventRule.getRuleId());
          }
          if (_tmpEventRule.getRuleName() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpEventRule.getRuleName());
          }
          if (_tmpEventRule.getRule() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpEventRule.getRule());
          }
          if (_tmpEventRule.getTrigger() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpEventRule.getTrigger());
          }
          // Devices are stored as the text Converters produces for the JSON array, and a null text
          // is written as NULL.
          final String _tmp = Converters.JSONArrayToString(_tmpEventRule.getDevices());
          if (_tmp == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmp);
          }
          // synchState is bound with no null check, so a present rule always stores a number here,
          // which keeps a rule whose other fields are all null from reading back as a null rule.
          stmt.bindLong(9, _tmpEventRule.getSynchState());
          // Active is tri-state: true becomes 1, false becomes 0 and null stays NULL, so an unset
          // flag survives the round trip.
          final Integer _tmpActive;
          if (_tmpEventRule.getActive() == null) {
            _tmpActive = null;
          } else {
            _tmpActive = _tmpEventRule.getActive() ? 1 : 0;
          }
          if (_tmpActive == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, _tmpActive);
          }
        } else {
          // All eight embedded columns are nulled so that the row meets the all-NULL test the read
          // methods use to restore a null EventRule.
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    this.__deletionAdapterOfEventRuleRM = new EntityDeletionOrUpdateAdapter<EventRuleRM>(__db) {
      @Override
      public String createQuery() {
        // A null key binds NULL, and `key = NULL` is never true in SQL, so such an object deletes
        // nothing.
        return "DELETE FROM `EventRuleRM` WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventRuleRM value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
    this.__updateAdapterOfEventRuleRM = new EntityDeletionOrUpdateAdapter<EventRuleRM>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, and the caller's transaction then rolls
        // back every update made earlier from the same list.
        return "UPDATE OR ABORT `EventRuleRM` SET `propId` = ?,`key` = ?,`propertyId` = ?,`ruleId` = ?,`ruleName` = ?,`rule` = ?,`trigger` = ?,`devices` = ?,`synchState` = ?,`active` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventRuleRM value) {
        if (value.getPropId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPropId());
        }
        if (value.getKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }
        final EventRule _tmpEventRule = value.getEventRule();
        if (_tmpEventRule != null) {
          if (_tmpEventRule.getPropertyId() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpEventRule.getPropertyId());
          }
          if (_tmpEventRule.getRuleId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpEventRule.getRuleId());
          }
          if (_tmpEventRule.getRuleName() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpEventRule.getRuleName());
          }
          if (_tmpEventRule.getRule() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpEventRule.getRule());
          }
          if (_tmpEventRule.getTrigger() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpEventRule.getTrigger());
          }
          final String _tmp = Converters.JSONArrayToString(_tmpEventRule.getDevices());
          if (_tmp == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmp);
          }
          stmt.bindLong(9, _tmpEventRule.getSynchState());
          final Integer _tmpActive;
          if (_tmpEventRule.getActive() == null) {
            _tmpActive = null;
          } else {
            _tmpActive = _tmpEventRule.getActive() ? 1 : 0;
          }
          if (_tmpActive == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, _tmpActive);
          }
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
        // Index 11 is the WHERE key and comes from the same getter as index 2, so an update
        // rewrites `key` with its own value and never moves a row to another key.
        if (value.getKey() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getKey());
        }
      }
    };
  }

  @Override
  public void addEventRule(final EventRuleRM rule) {
    // Room's check that this blocking call is not made inside a suspending (coroutine)
    // transaction.
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert returns; endTransaction in finally
    // then commits, or rolls back and lets the exception through.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventRuleRM.insert(rule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEventRules(final List<EventRuleRM> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each element by its key inside the one transaction, so a failure on any element
      // undoes the deletions already made; an empty list runs no statement, and the row count
      // handleMultiple returns is dropped.
      __deletionAdapterOfEventRuleRM.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EventRuleRM> getAllEventRules(final String propertyId) {
    // Prefix match: SQL appends '%' to the argument, so "abc" matches propertyId "abc" and "abc12"
    // but not "xabc". A % or _ inside the argument also acts as a wildcard, and SQLite's LIKE
    // ignores ASCII case by default. A null argument makes the whole pattern NULL, so no row
    // matches and the list is empty.
    final String _sql = "SELECT * FROM EventRuleRM where EventRuleRM.propertyId LIKE ? || '%'";
    // The statement is taken from a shared pool and must be released, which the finally block does
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (propertyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, propertyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop; a missing column throws here
      // instead of yielding -1.
      final int _cursorIndexOfPropId = CursorUtil.getColumnIndexOrThrow(_cursor, "propId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleName");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger");
      final int _cursorIndexOfDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "devices");
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      // Presized to the row count; a query with no matching rows yields an empty list, never null.
      final List<EventRuleRM> _result = new ArrayList<EventRuleRM>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventRuleRM _item;
        final EventRule _tmpEventRule;
        // Only a row with all eight embedded columns NULL gives a null EventRule; any one non-null
        // column builds an object. Example: a row whose only non-NULL embedded column is
        // synchState = 1 still gives an EventRule with synchState 1 and null strings.
        final boolean _tmp =  (_cursor.isNull(_cursorIndexOfPropertyId)) && (_cursor.isNull(_cursorIndexOfRuleId)) && (_cursor.isNull(_cursorIndexOfRuleName)) && (_cursor.isNull(_cursorIndexOfRule)) && (_cursor.isNull(_cursorIndexOfTrigger)) && (_cursor.isNull(_cursorIndexOfDevices)) && (_cursor.isNull(_cursorIndexOfSynchState)) && (_cursor.isNull(_cursorIndexOfActive));
        if (_tmp) {
          _tmpEventRule = null;
        } else {
          _tmpEventRule = new EventRule();
          _tmpEventRule.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _tmpEventRule.setRuleId(_cursor.getString(_cursorIndexOfRuleId));
          _tmpEventRule.setRuleName(_cursor.getString(_cursorIndexOfRuleName));
          _tmpEventRule.setRule(_cursor.getString(_cursorIndexOfRule));
          _tmpEventRule.setTrigger(_cursor.getString(_cursorIndexOfTrigger));
          // StringToJSONArray is the read-side counterpart of the JSONArrayToString call in the
          // insert and update adapters.
          _tmpEventRule.setDevices(Converters.StringToJSONArray(_cursor.getString(_cursorIndexOfDevices)));
          _tmpEventRule.setSynchState(_cursor.getInt(_cursorIndexOfSynchState));
          // Active reads back tri-state: NULL gives null, 0 gives false and any other integer
          // gives true, so a stored 2 also reads as true.
          final Integer _tmpActiveInt;
          if (_cursor.isNull(_cursorIndexOfActive)) {
            _tmpActiveInt = null;
          } else {
            _tmpActiveInt = _cursor.getInt(_cursorIndexOfActive);
          }
          final Boolean _tmpActive;
          if (_tmpActiveInt == null) {
            _tmpActive = null;
          } else {
            _tmpActive = _tmpActiveInt != 0;
          }
          _tmpEventRule.setActive(_tmpActive);
        }
        // propId and key are set on every row whether or not the embedded rule is null.
        _item = new EventRuleRM();
        _item.setPropId(_cursor.getString(_cursorIndexOfPropId));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        _item.setEventRule(_tmpEventRule);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both success and exception: the cursor is closed first, then the pooled statement
      // is returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateEventRules(final List<EventRuleRM> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates each element by key in one transaction; an OR ABORT failure on any element rolls
      // back the updates made before it, and an empty list changes nothing.
      __updateAdapterOfEventRuleRM.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EventRuleRM> getAllEventRules() {
    // Same row mapping as the prefix query above, but with no filter and no argument to bind.
    final String _sql = "SELECT * FROM EventRuleRM";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPropId = CursorUtil.getColumnIndexOrThrow(_cursor, "propId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleName");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger");
      final int _cursorIndexOfDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "devices");
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final List<EventRuleRM> _result = new ArrayList<EventRuleRM>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventRuleRM _item;
        final EventRule _tmpEventRule;
        final boolean _tmp =  (_cursor.isNull(_cursorIndexOfPropertyId)) && (_cursor.isNull(_cursorIndexOfRuleId)) && (_cursor.isNull(_cursorIndexOfRuleName)) && (_cursor.isNull(_cursorIndexOfRule)) && (_cursor.isNull(_cursorIndexOfTrigger)) && (_cursor.isNull(_cursorIndexOfDevices)) && (_cursor.isNull(_cursorIndexOfSynchState)) && (_cursor.isNull(_cursorIndexOfActive));
        if (_tmp) {
          _tmpEventRule = null;
        } else {
          _tmpEventRule = new EventRule();
          _tmpEventRule.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _tmpEventRule.setRuleId(_cursor.getString(_cursorIndexOfRuleId));
          _tmpEventRule.setRuleName(_cursor.getString(_cursorIndexOfRuleName));
          _tmpEventRule.setRule(_cursor.getString(_cursorIndexOfRule));
          _tmpEventRule.setTrigger(_cursor.getString(_cursorIndexOfTrigger));
          _tmpEventRule.setDevices(Converters.StringToJSONArray(_cursor.getString(_cursorIndexOfDevices)));
          _tmpEventRule.setSynchState(_cursor.getInt(_cursorIndexOfSynchState));
          final Integer _tmpActiveInt;
          if (_cursor.isNull(_cursorIndexOfActive)) {
            _tmpActiveInt = null;
          } else {
            _tmpActiveInt = _cursor.getInt(_cursorIndexOfActive);
          }
          final Boolean _tmpActive;
          if (_tmpActiveInt == null) {
            _tmpActive = null;
          } else {
            _tmpActive = _tmpActiveInt != 0;
          }
          _tmpEventRule.setActive(_tmpActive);
        }
        _item = new EventRuleRM();
        _item.setPropId(_cursor.getString(_cursorIndexOfPropId));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        _item.setEventRule(_tmpEventRule);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // As in the other query, the pooled statement is released on every exit path, including an
      // exception during mapping.
      _statement.release();
    }
  }
}
