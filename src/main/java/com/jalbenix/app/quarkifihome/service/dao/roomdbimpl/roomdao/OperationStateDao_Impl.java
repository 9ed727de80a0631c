/*
 * Implements the WiFi record access on a RoomDatabase. The constructor builds one insertion
 * adapter that holds the INSERT OR REPLACE statement and binds a record's three string columns,
 * and setWifi runs that adapter inside a transaction. getWiFi runs the select-all query and copies
 * each cursor row into a new WiFiConnectionInfo through its setters. In both the success and
 * exception paths it closes the cursor and releases the pooled query in finally.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import java.util.ArrayList;
import java.util.List;

public final class OperationStateDao_Impl implements OperationStateDao {
    private final RoomDatabase __db;

    /**
     * Built once and reused for every setWifi call; it holds the insert SQL and maps a record's
     * fields onto the three placeholders.
     */
    private final EntityInsertionAdapter<WiFiConnectionInfo> __insertionAdapterOfWiFiConnectionInfo;

    public OperationStateDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWiFiConnectionInfo = new EntityInsertionAdapter<WiFiConnectionInfo>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `WiFiConnectionInfo` (`SSID`,`access`,`key`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WiFiConnectionInfo value) {
                // Placeholders 1 to 3 follow the column order SSID, access, key in the SQL above.
                // A null getter result is bound with bindNull instead of bindString, so it is
                // stored as SQL NULL.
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
    }

    @Override
    public void setWifi(final WiFiConnectionInfo wiFiConnectionInfo) {
        // The insert runs in its own transaction. endTransaction in finally commits only if
        // setTransactionSuccessful was reached, so an exception from insert rolls the write back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfWiFiConnectionInfo.insert(wiFiConnectionInfo);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<WiFiConnectionInfo> getWiFi() {
        final String _sql = "Select * from WiFiConnectionInfo";
        // Acquires a pooled query with zero bind arguments; it must be released in the finally
        // block below so it returns to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. A missing column makes
            // getColumnIndexOrThrow throw before any row is read.
            final int _cursorIndexOfSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "SSID");
            final int _cursorIndexOfAccess = CursorUtil.getColumnIndexOrThrow(_cursor, "access");
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            // The list is sized to the row count; an empty table yields an empty list, not null.
            final List<WiFiConnectionInfo> _result = new ArrayList<WiFiConnectionInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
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
            _cursor.close();
            _statement.release();
        }
    }
}
