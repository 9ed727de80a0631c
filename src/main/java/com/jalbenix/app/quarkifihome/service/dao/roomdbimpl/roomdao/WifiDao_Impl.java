/*
 * Reads and writes WiFiConnectionInfo rows through Room. setWifi and removeWifi each run one of
 * two adapters inside a transaction on the shared RoomDatabase, and getAllWiFi maps every row of
 * the table back into a new object. Both adapters are built once in the constructor and reused on
 * every call. Each binds the entity's getters to the positional parameters of its SQL.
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

import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import java.util.ArrayList;
import java.util.List;

public final class WifiDao_Impl implements WifiDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WiFiConnectionInfo> __insertionAdapterOfWiFiConnectionInfo;

  private final EntityDeletionOrUpdateAdapter<WiFiConnectionInfo> __deletionAdapterOfWiFiConnectionInfo;

  public WifiDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWiFiConnectionInfo = new EntityInsertionAdapter<WiFiConnectionInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert that conflicts with a unique constraint replace the existing
        // row instead of failing. Parameters 1 to 3 take SSID, access and key, in the order bound
        // below.
        return "INSERT OR REPLACE INTO `WiFiConnectionInfo` (`SSID`,`access`,`key`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WiFiConnectionInfo value) {
        // Each field is checked for null, so a missing value is stored as SQL NULL.
        if (value.getSSID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSSID());
        }
        if (value.getAccess() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccess());
        }
        if (value.getKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKey());
        }
      }
    };
    this.__deletionAdapterOfWiFiConnectionInfo = new EntityDeletionOrUpdateAdapter<WiFiConnectionInfo>(__db) {
      @Override
      public String createQuery() {
        // Only SSID is bound, so the other fields of the object passed to removeWifi play no part.
        // A null SSID binds NULL, and since NULL = NULL is not true in SQL, it deletes no row.
        return "DELETE FROM `WiFiConnectionInfo` WHERE `SSID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WiFiConnectionInfo value) {
        if (value.getSSID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSSID());
        }
      }
    };
  }

  @Override
  public void setWifi(WiFiConnectionInfo wiFiConnectionInfo) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWiFiConnectionInfo.insert(wiFiConnectionInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeWifi(WiFiConnectionInfo wiFiConnectionInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfWiFiConnectionInfo.handle(wiFiConnectionInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WiFiConnectionInfo> getAllWiFi() {
    final String _sql = "Select * from WiFiConnectionInfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "SSID");
      final int _cursorIndexOfAccess = CursorUtil.getColumnIndexOrThrow(_cursor, "access");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      // The list is sized to the row count; an empty table gives an empty list, not null.
      final List<WiFiConnectionInfo> _result = new ArrayList<WiFiConnectionInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WiFiConnectionInfo _item;
        _item = new WiFiConnectionInfo();
        final String _tmpSSID;
        _tmpSSID = _cursor.getString(_cursorIndexOfSSID);
        _item.setSSID(_tmpSSID);
        final String _tmpAccess;
        _tmpAccess = _cursor.getString(_cursorIndexOfAccess);
        _item.setAccess(_tmpAccess);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
