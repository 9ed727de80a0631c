/*
 * Saves and loads SynchReportRM records, each made of an id plus a SynchReport stored flat across
 * nine more columns of the SynchReportRM table. The insertion adapter writes all ten columns and
 * turns the operation state list into text through Converters. getLastSynch reads the first
 * matching row and, through the same converter, rebuilds the nested report only when at least one
 * of its columns holds a value. The writes in setLastSynch and removeSynch each run in their own
 * transaction on the shared database handle.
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
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.model.room.SynchReportRM;

public final class SynchDao_Impl implements SynchDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SynchReportRM> __insertionAdapterOfSynchReportRM;

  private final EntityDeletionOrUpdateAdapter<SynchReportRM> __deletionAdapterOfSynchReportRM;

  public SynchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSynchReportRM = new EntityInsertionAdapter<SynchReportRM>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means that calling setLastSynch again with a stored id overwrites that
        // row instead of failing on the key.
        return "INSERT OR REPLACE INTO `SynchReportRM` (`synchId`,`devicesDeleted`,`devicesAdded`,`devicesModified`,`propertyAdded`,`propertyModified`,`propertyDeleted`,`errorCode`,`operationStateList`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SynchReportRM value) {
        if (value.getSynchId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSynchId());
        }
        // A missing report is stored as NULL in all nine of its columns, which is the exact
        // pattern getLastSynch reads back as a null report.
        final SynchReport synchReport = value.getSynchReport();
        if (synchReport != null) {
          stmt.bindLong(2, synchReport.getDevicesDeleted());
          stmt.bindLong(3, synchReport.getDevicesAdded());
          stmt.bindLong(4, synchReport.getDevicesModified());
          stmt.bindLong(5, synchReport.getPropertyAdded());
          stmt.bindLong(6, synchReport.getPropertyModified());
          stmt.bindLong(7, synchReport.getPropertyDeleted());
          stmt.bindLong(8, synchReport.getErrorCode());
          // The operation state list is kept as a single text column; if the converter returns
          // null, the column is bound as NULL.
          final String _tmp = Converters.OperationStateListToString(synchReport.getOperationStateList());
          if (_tmp == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmp);
          }
          stmt.bindLong(10, synchReport.getTimestamp());
        } else {
          stmt.bindNull(2);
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
    this.__deletionAdapterOfSynchReportRM = new EntityDeletionOrUpdateAdapter<SynchReportRM>(__db) {
      @Override
      public String createQuery() {
        // Rows are removed by synchId alone, and a null id matches nothing because `= NULL` is
        // never true.
        return "DELETE FROM `SynchReportRM` WHERE `synchId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SynchReportRM value) {
        if (value.getSynchId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSynchId());
        }
      }
    };
  }

  @Override
  public SynchReportRM getLastSynch(String synchId) {
    // The match uses LIKE, not =, so % or _ in the argument act as wildcards: "sync%" matches both
    // "sync1" and "sync22". If several rows match, only the first is returned; a null argument
    // matches no row.
    final String _sql = "Select * from SynchReportRM where SynchReportRM.synchId like ?";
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
      final int _cursorIndexOfDevicesDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesDeleted");
      final int _cursorIndexOfDevicesAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesAdded");
      final int _cursorIndexOfDevicesModified = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesModified");
      final int _cursorIndexOfPropertyAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyAdded");
      final int _cursorIndexOfPropertyModified = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyModified");
      final int _cursorIndexOfPropertyDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyDeleted");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfOperationStateList = CursorUtil.getColumnIndexOrThrow(_cursor, "operationStateList");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final SynchReportRM _result;
      // An empty result gives null instead of throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpSynchId;
        if (_cursor.isNull(_cursorIndexOfSynchId)) {
          _tmpSynchId = null;
        } else {
          _tmpSynchId = _cursor.getString(_cursorIndexOfSynchId);
        }
        final SynchReport _tmpSynchReport;
        // The report is null only when all nine columns are NULL. If even one holds a value, a
        // report is built, and any NULL integer column in it reads as 0 through getInt.
        if (_cursor.isNull(_cursorIndexOfDevicesDeleted) && _cursor.isNull(_cursorIndexOfDevicesAdded) && _cursor.isNull(_cursorIndexOfDevicesModified) && _cursor.isNull(_cursorIndexOfPropertyAdded) && _cursor.isNull(_cursorIndexOfPropertyModified) && _cursor.isNull(_cursorIndexOfPropertyDeleted) && _cursor.isNull(_cursorIndexOfErrorCode) && _cursor.isNull(_cursorIndexOfOperationStateList) && _cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpSynchReport = null;
        } else {
          _tmpSynchReport = new SynchReport();
          final int _tmpDevicesDeleted;
          _tmpDevicesDeleted = _cursor.getInt(_cursorIndexOfDevicesDeleted);
          _tmpSynchReport.setDevicesDeleted(_tmpDevicesDeleted);
          final int _tmpDevicesAdded;
          _tmpDevicesAdded = _cursor.getInt(_cursorIndexOfDevicesAdded);
          _tmpSynchReport.setDevicesAdded(_tmpDevicesAdded);
          final int _tmpDevicesModified;
          _tmpDevicesModified = _cursor.getInt(_cursorIndexOfDevicesModified);
          _tmpSynchReport.setDevicesModified(_tmpDevicesModified);
          final int _tmpPropertyAdded;
          _tmpPropertyAdded = _cursor.getInt(_cursorIndexOfPropertyAdded);
          _tmpSynchReport.setPropertyAdded(_tmpPropertyAdded);
          final int _tmpPropertyModified;
          _tmpPropertyModified = _cursor.getInt(_cursorIndexOfPropertyModified);
          _tmpSynchReport.setPropertyModified(_tmpPropertyModified);
          final int _tmpPropertyDeleted;
          _tmpPropertyDeleted = _cursor.getInt(_cursorIndexOfPropertyDeleted);
          _tmpSynchReport.setPropertyDeleted(_tmpPropertyDeleted);
          final int _tmpErrorCode;
          _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
          _tmpSynchReport.setErrorCode(_tmpErrorCode);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfOperationStateList)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfOperationStateList);
          }
          // The stored text, or null, is passed to the converter, which turns it back into the
          // operation state list.
          _tmpSynchReport.setOperationStateList(Converters.StringToOperationStateList(_tmp));
          final long _tmpTimestamp;
          // timestamp is read as a long, while the counters and errorCode above are read as int.
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
          _tmpSynchReport.setTimestamp(_tmpTimestamp);
        }
        _result = new SynchReportRM();
        _result.setSynchId(_tmpSynchId);
        _result.setSynchReport(_tmpSynchReport);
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
  public void setLastSynch(SynchReportRM synch) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs in a transaction, and endTransaction commits only if setTransactionSuccessful was
      // reached.
      __insertionAdapterOfSynchReportRM.insert(synch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeSynch(SynchReportRM synch) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row is matched by synchId only, through the deletion adapter built in the constructor.
      __deletionAdapterOfSynchReportRM.handle(synch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
