/*
 * Stores TimedRuleRM records in a Room database and reads them back, implementing TimedRulesDao on
 * the shared __db. Each record keeps propId and key as its own columns, and its nested TimedRule
 * is flattened into twelve more columns. The constructor builds three statement adapters once:
 * insert, delete and update. The write methods run these adapters inside a transaction. The read
 * methods run SELECT queries and rebuild the nested object row by row, so writes and reads must
 * use the same column layout. Booleans are stored as 0/1 integers, and the deviceObjects array is
 * stored as text through Converters.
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
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.model.room.TimedRuleRM;

import java.util.ArrayList;
import java.util.List;

public final class TimedRulesDao_Impl implements TimedRulesDao {
  /**
   * Database shared by every method here; all writes open and close their transaction on it, and
   * reads query it directly.
   */
  private final RoomDatabase __db;

  /**
   * Reused for every insert; it is created once here so the SQL and binding logic are not rebuilt
   * on each call.
   */
  private final EntityInsertionAdapter<TimedRuleRM> __insertionAdapterOfTimedRuleRM;

  /**
   * Removes rows by key only; all other fields of the passed record are ignored.
   */
  private final EntityDeletionOrUpdateAdapter<TimedRuleRM> __deletionAdapterOfTimedRuleRM;

  /**
   * Rewrites every column of the row whose key matches the record's key.
   */
  private final EntityDeletionOrUpdateAdapter<TimedRuleRM> __updateAdapterOfTimedRuleRM;

  public TimedRulesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTimedRuleRM = new EntityInsertionAdapter<TimedRuleRM>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row whose key (or any other unique constraint) clashes with the new
        // one is deleted and replaced, not rejected. The placeholder order 1 to 14 must match the
        // bind indices below.
        return "INSERT OR REPLACE INTO `TimedRuleRM` (`propId`,`key`,`propertyId`,`ruleId`,`ruleName`,`time`,`days`,`period`,`rule`,`active`,`deviceObjects`,`cloudsynch`,`repeat`,`synchState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimedRuleRM value) {
        // Nullable strings go to bindNull so the column stores SQL NULL, and the read path gets
        // null back.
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
        // When the nested rule is null, the else branch binds NULL to all twelve of its columns.
        // The read path treats exactly that all-NULL shape as "no rule".
        final TimedRule _tmpTimedRule = value.getTimedRule();
        if (_tmpTimedRule != null) {
          if (_tmpTimedRule.getPropertyId() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpTimedRule.getPropertyId());
          }
          if (_tmpTimedRule.getRuleId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpTimedRule.getRuleId());
          }
          if (_tmpTimedRule.getRuleName() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpTimedRule.getRuleName());
          }
          if (_tmpTimedRule.getTime() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpTimedRule.getTime());
          }
          if (_tmpTimedRule.getDays() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpTimedRule.getDays());
          }
          if (_tmpTimedRule.getPeriod() == null) {
            stmt.bindNull(8);
          } else {
            // period is an Integer; it is widened to a long for binding, and null stays NULL.
            stmt.bindLong(8, _tmpTimedRule.getPeriod());
          }
          if (_tmpTimedRule.getRule() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpTimedRule.getRule());
          }
          // active is a three-state Boolean. null stores NULL, true stores 1 and false stores 0,
          // so "unset" stays distinct from false.
          final Integer _tmp;
          if (_tmpTimedRule.getActive() == null) {
            _tmp = null;
          } else {
            _tmp = _tmpTimedRule.getActive() ? 1 : 0;
          }
          if (_tmp == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, _tmp);
          }
          // The device array is stored as a string, and Converters.StringToJSONArray reverses this
          // when reading. If the conversion yields null, the column stores NULL.
          final String _tmp_1 = Converters.JSONArrayToString(_tmpTimedRule.getDeviceObjects());
          if (_tmp_1 == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmp_1);
          }
          // cloudsynch and repeat are stored as 1/0 and never as NULL while a rule is present.
          final int _tmp_2 = _tmpTimedRule.isCloudsynch() ? 1 : 0;
          stmt.bindLong(12, _tmp_2);
          final int _tmp_3 = _tmpTimedRule.getRepeat() ? 1 : 0;
          stmt.bindLong(13, _tmp_3);
          stmt.bindLong(14, _tmpTimedRule.getSynchState());
        } else {
          // With no nested rule, columns 3 to 14 are all NULL, so reading the row back yields a
          // record whose TimedRule is null.
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
      }
    };
    this.__deletionAdapterOfTimedRuleRM = new EntityDeletionOrUpdateAdapter<TimedRuleRM>(__db) {
      @Override
      public String createQuery() {
        // A null key binds NULL, and `key` = NULL is never true in SQL, so such a record deletes
        // nothing.
        return "DELETE FROM `TimedRuleRM` WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimedRuleRM value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
    this.__updateAdapterOfTimedRuleRM = new EntityDeletionOrUpdateAdapter<TimedRuleRM>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and throw, instead of replacing
        // or ignoring. Parameters 1 to 14 mirror the insert, and parameter 15 selects the row.
        return "UPDATE OR ABORT `TimedRuleRM` SET `propId` = ?,`key` = ?,`propertyId` = ?,`ruleId` = ?,`ruleName` = ?,`time` = ?,`days` = ?,`period` = ?,`rule` = ?,`active` = ?,`deviceObjects` = ?,`cloudsynch` = ?,`repeat` = ?,`synchState` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimedRuleRM value) {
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
        final TimedRule _tmpTimedRule = value.getTimedRule();
        if (_tmpTimedRule != null) {
          if (_tmpTimedRule.getPropertyId() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpTimedRule.getPropertyId());
          }
          if (_tmpTimedRule.getRuleId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpTimedRule.getRuleId());
          }
          if (_tmpTimedRule.getRuleName() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpTimedRule.getRuleName());
          }
          if (_tmpTimedRule.getTime() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpTimedRule.getTime());
          }
          if (_tmpTimedRule.getDays() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpTimedRule.getDays());
          }
          if (_tmpTimedRule.getPeriod() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindLong(8, _tmpTimedRule.getPeriod());
          }
          if (_tmpTimedRule.getRule() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpTimedRule.getRule());
          }
          final Integer _tmp;
          if (_tmpTimedRule.getActive() == null) {
            _tmp = null;
          } else {
            _tmp = _tmpTimedRule.getActive() ? 1 : 0;
          }
          if (_tmp == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, _tmp);
          }
          final String _tmp_1 = Converters.JSONArrayToString(_tmpTimedRule.getDeviceObjects());
          if (_tmp_1 == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmp_1);
          }
          final int _tmp_2 = _tmpTimedRule.isCloudsynch() ? 1 : 0;
          stmt.bindLong(12, _tmp_2);
          final int _tmp_3 = _tmpTimedRule.getRepeat() ? 1 : 0;
          stmt.bindLong(13, _tmp_3);
          stmt.bindLong(14, _tmpTimedRule.getSynchState());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
        // Parameter 15 is the same key bound at 2, so the key column is rewritten to its own
        // value. A record whose key is not stored updates nothing.
        if (value.getKey() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getKey());
        }
      }
    };
  }

  @Override
  public void addTimedRule(final TimedRuleRM rule) {
    // Room check that rejects this blocking call while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, so no
      // partial write stays.
      __insertionAdapterOfTimedRuleRM.insert(rule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTimedRules(final List<TimedRuleRM> timedRules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs one DELETE per list element inside one transaction: either all deletes commit or none
      // do. An empty list executes no statements.
      __deletionAdapterOfTimedRuleRM.handleMultiple(timedRules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TimedRuleRM> getAllTimedRules() {
    final String _sql = "SELECT * FROM TimedRuleRM";
    // The statement comes from a shared pool, takes zero arguments and must be released, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first; null means no cancellation signal is
    // passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query, so the order of columns in SELECT *
      // does not matter. A missing column throws before any row is read.
      final int _cursorIndexOfPropId = CursorUtil.getColumnIndexOrThrow(_cursor, "propId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleName");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfDeviceObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceObjects");
      final int _cursorIndexOfCloudsynch = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudsynch");
      final int _cursorIndexOfRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat");
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      // The list is presized to the row count, so it does not grow while rows are added.
      final List<TimedRuleRM> _result = new ArrayList<TimedRuleRM>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TimedRuleRM _item;
        final TimedRule _tmpTimedRule;
        // The nested rule is null only if all twelve of its columns are NULL, matching what the
        // insert writes for a null rule. If even one column is set, a TimedRule is built. For
        // example, a row with only ruleName set gives cloudsynch false, repeat false and
        // synchState 0, because getInt reads NULL as 0.
        if (_cursor.isNull(_cursorIndexOfPropertyId) && _cursor.isNull(_cursorIndexOfRuleId) && _cursor.isNull(_cursorIndexOfRuleName) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfDays) && _cursor.isNull(_cursorIndexOfPeriod) && _cursor.isNull(_cursorIndexOfRule) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfDeviceObjects) && _cursor.isNull(_cursorIndexOfCloudsynch) && _cursor.isNull(_cursorIndexOfRepeat) && _cursor.isNull(_cursorIndexOfSynchState)) {
          _tmpTimedRule = null;
        } else {
          _tmpTimedRule = new TimedRule();
          _tmpTimedRule.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _tmpTimedRule.setRuleId(_cursor.getString(_cursorIndexOfRuleId));
          _tmpTimedRule.setRuleName(_cursor.getString(_cursorIndexOfRuleName));
          _tmpTimedRule.setTime(_cursor.getString(_cursorIndexOfTime));
          _tmpTimedRule.setDays(_cursor.getString(_cursorIndexOfDays));
          // isNull is checked first because getInt would turn NULL into 0 and lose the "unset"
          // state of period.
          final Integer _tmpPeriod;
          if (_cursor.isNull(_cursorIndexOfPeriod)) {
            _tmpPeriod = null;
          } else {
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
          }
          _tmpTimedRule.setPeriod(_tmpPeriod);
          _tmpTimedRule.setRule(_cursor.getString(_cursorIndexOfRule));
          // Reverses the write encoding: NULL becomes null, 0 becomes false and any other value
          // becomes true. For example, 2 reads back as true.
          final Integer _tmpActive;
          if (_cursor.isNull(_cursorIndexOfActive)) {
            _tmpActive = null;
          } else {
            _tmpActive = _cursor.getInt(_cursorIndexOfActive);
          }
          final Boolean _tmp;
          if (_tmpActive == null) {
            _tmp = null;
          } else {
            _tmp = _tmpActive != 0;
          }
          _tmpTimedRule.setActive(_tmp);
          _tmpTimedRule.setDeviceObjects(Converters.StringToJSONArray(_cursor.getString(_cursorIndexOfDeviceObjects)));
          // These are plain booleans: any non-zero value is true, and NULL reads as 0, which gives
          // false.
          _tmpTimedRule.setCloudsynch(_cursor.getInt(_cursorIndexOfCloudsynch) != 0);
          _tmpTimedRule.setRepeat(_cursor.getInt(_cursorIndexOfRepeat) != 0);
          _tmpTimedRule.setSynchState(_cursor.getInt(_cursorIndexOfSynchState));
        }
        // propId and key are read for every row, whether or not the nested rule exists.
        _item = new TimedRuleRM();
        _item.setPropId(_cursor.getString(_cursorIndexOfPropId));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        _item.setTimedRule(_tmpTimedRule);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if mapping throws, so neither
      // leaks.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TimedRuleRM> getTimedRuleKeyStartWith(final String ruleKey) {
    // Prefix match: ruleKey "abc" becomes the pattern "abc%", which matches "abc" and "abc1".
    // SQLite's LIKE ignores ASCII case, and a '%' or '_' inside ruleKey acts as a wildcard. An
    // empty ruleKey matches every non-null key.
    final String _sql = "SELECT * FROM TimedRuleRM where TimedRuleRM.`key` LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null ruleKey makes the pattern NULL || '%', which is NULL, so the query returns an empty
    // list.
    if (ruleKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, ruleKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPropId = CursorUtil.getColumnIndexOrThrow(_cursor, "propId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleName");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfDeviceObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceObjects");
      final int _cursorIndexOfCloudsynch = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudsynch");
      final int _cursorIndexOfRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat");
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      final List<TimedRuleRM> _result = new ArrayList<TimedRuleRM>(_cursor.getCount());
      // Same row-to-record mapping as in getAllTimedRules: the nested rule is null only when all
      // twelve of its columns are NULL.
      while(_cursor.moveToNext()) {
        final TimedRuleRM _item;
        final TimedRule _tmpTimedRule;
        if (_cursor.isNull(_cursorIndexOfPropertyId) && _cursor.isNull(_cursorIndexOfRuleId) && _cursor.isNull(_cursorIndexOfRuleName) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfDays) && _cursor.isNull(_cursorIndexOfPeriod) && _cursor.isNull(_cursorIndexOfRule) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfDeviceObjects) && _cursor.isNull(_cursorIndexOfCloudsynch) && _cursor.isNull(_cursorIndexOfRepeat) && _cursor.isNull(_cursorIndexOfSynchState)) {
          _tmpTimedRule = null;
        } else {
          _tmpTimedRule = new TimedRule();
          _tmpTimedRule.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _tmpTimedRule.setRuleId(_cursor.getString(_cursorIndexOfRuleId));
          _tmpTimedRule.setRuleName(_cursor.getString(_cursorIndexOfRuleName));
          _tmpTimedRule.setTime(_cursor.getString(_cursorIndexOfTime));
          _tmpTimedRule.setDays(_cursor.getString(_cursorIndexOfDays));
          final Integer _tmpPeriod;
          if (_cursor.isNull(_cursorIndexOfPeriod)) {
            _tmpPeriod = null;
          } else {
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
          }
          _tmpTimedRule.setPeriod(_tmpPeriod);
          _tmpTimedRule.setRule(_cursor.getString(_cursorIndexOfRule));
          final Integer _tmpActive;
          if (_cursor.isNull(_cursorIndexOfActive)) {
            _tmpActive = null;
          } else {
            _tmpActive = _cursor.getInt(_cursorIndexOfActive);
          }
          final Boolean _tmp;
          if (_tmpActive == null) {
            _tmp = null;
          } else {
            _tmp = _tmpActive != 0;
          }
          _tmpTimedRule.setActive(_tmp);
          _tmpTimedRule.setDeviceObjects(Converters.StringToJSONArray(_cursor.getString(_cursorIndexOfDeviceObjects)));
          _tmpTimedRule.setCloudsynch(_cursor.getInt(_cursorIndexOfCloudsynch) != 0);
          _tmpTimedRule.setRepeat(_cursor.getInt(_cursorIndexOfRepeat) != 0);
          _tmpTimedRule.setSynchState(_cursor.getInt(_cursorIndexOfSynchState));
        }
        _item = new TimedRuleRM();
        _item.setPropId(_cursor.getString(_cursorIndexOfPropId));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        _item.setTimedRule(_tmpTimedRule);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TimedRuleRM> getTimedRules(final String propID) {
    // Prefix match on propId rather than equality. For example, propID "p1" also returns rows
    // whose propId is "p10". A null propID gives an empty list, and an empty string gives all rows
    // with a non-null propId.
    final String _sql = "SELECT * FROM TimedRuleRM where TimedRuleRM.propId LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (propID == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, propID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPropId = CursorUtil.getColumnIndexOrThrow(_cursor, "propId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfRuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleName");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfDeviceObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceObjects");
      final int _cursorIndexOfCloudsynch = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudsynch");
      final int _cursorIndexOfRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat");
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      final List<TimedRuleRM> _result = new ArrayList<TimedRuleRM>(_cursor.getCount());
      // Row mapping is identical to the other two queries. A change to the column layout must be
      // made in all three loops and in both write adapters.
      while(_cursor.moveToNext()) {
        final TimedRuleRM _item;
        final TimedRule _tmpTimedRule;
        if (_cursor.isNull(_cursorIndexOfPropertyId) && _cursor.isNull(_cursorIndexOfRuleId) && _cursor.isNull(_cursorIndexOfRuleName) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfDays) && _cursor.isNull(_cursorIndexOfPeriod) && _cursor.isNull(_cursorIndexOfRule) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfDeviceObjects) && _cursor.isNull(_cursorIndexOfCloudsynch) && _cursor.isNull(_cursorIndexOfRepeat) && _cursor.isNull(_cursorIndexOfSynchState)) {
          _tmpTimedRule = null;
        } else {
          _tmpTimedRule = new TimedRule();
          _tmpTimedRule.setPropertyId(_cursor.getString(_cursorIndexOfPropertyId));
          _tmpTimedRule.setRuleId(_cursor.getString(_cursorIndexOfRuleId));
          _tmpTimedRule.setRuleName(_cursor.getString(_cursorIndexOfRuleName));
          _tmpTimedRule.setTime(_cursor.getString(_cursorIndexOfTime));
          _tmpTimedRule.setDays(_cursor.getString(_cursorIndexOfDays));
          final Integer _tmpPeriod;
          if (_cursor.isNull(_cursorIndexOfPeriod)) {
            _tmpPeriod = null;
          } else {
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
          }
          _tmpTimedRule.setPeriod(_tmpPeriod);
          _tmpTimedRule.setRule(_cursor.getString(_cursorIndexOfRule));
          final Integer _tmpActive;
          if (_cursor.isNull(_cursorIndexOfActive)) {
            _tmpActive = null;
          } else {
            _tmpActive = _cursor.getInt(_cursorIndexOfActive);
          }
          final Boolean _tmp;
          if (_tmpActive == null) {
            _tmp = null;
          } else {
            _tmp = _tmpActive != 0;
          }
          _tmpTimedRule.setActive(_tmp);
          _tmpTimedRule.setDeviceObjects(Converters.StringToJSONArray(_cursor.getString(_cursorIndexOfDeviceObjects)));
          _tmpTimedRule.setCloudsynch(_cursor.getInt(_cursorIndexOfCloudsynch) != 0);
          _tmpTimedRule.setRepeat(_cursor.getInt(_cursorIndexOfRepeat) != 0);
          _tmpTimedRule.setSynchState(_cursor.getInt(_cursorIndexOfSynchState));
        }
        _item = new TimedRuleRM();
        _item.setPropId(_cursor.getString(_cursorIndexOfPropId));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        _item.setTimedRule(_tmpTimedRule);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateTimedRules(final List<TimedRuleRM> timedRules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs one UPDATE per element in one transaction. If any update aborts on a constraint, the
      // exception skips setTransactionSuccessful and the earlier updates in the batch roll back.
      // Elements whose key matches no row are skipped silently.
      __updateAdapterOfTimedRuleRM.handleMultiple(timedRules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
