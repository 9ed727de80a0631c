/*
 * Implements RemDevice storage on a RoomDatabase with two reusable adapters built in the
 * constructor. One runs INSERT OR REPLACE over deviceId and delTime, and the other runs a DELETE
 * keyed only on deviceId. setRemDevice and removeRemDevice each run their adapter inside a
 * transaction. getRemDevice runs a LIKE query on deviceId, maps the first row to a new RemDevice
 * or returns null, and closes the cursor and releases the query in finally.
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

import com.jalbenix.app.quarkifihome.service.model.RemDevice;

public final class RemDeviceDao_Impl implements RemDeviceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<RemDevice> __insertionAdapterOfRemDevice;

    /**
     * Holds the DELETE statement used by removeRemDevice; only the object's deviceId is bound to
     * it.
     */
    private final EntityDeletionOrUpdateAdapter<RemDevice> __deletionAdapterOfRemDevice;

    public RemDeviceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRemDevice = new EntityInsertionAdapter<RemDevice>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `RemDevice` (`deviceId`,`delTime`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RemDevice value) {
                if (value.getDeviceId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDeviceId());
                }
                // delTime comes from a primitive long getter, so it is bound with bindLong and
                // needs no null branch.
                stmt.bindLong(2, value.getDelTime());
            }
        };
        this.__deletionAdapterOfRemDevice = new EntityDeletionOrUpdateAdapter<RemDevice>(__db) {
            @Override
            public String createQuery() {
                // Only deviceId is bound, so passing a RemDevice with any delTime deletes the row
                // with that deviceId. If no row matches, nothing is removed and no error is
                // raised.
                return "DELETE FROM `RemDevice` WHERE `deviceId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RemDevice value) {
                if (value.getDeviceId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDeviceId());
                }
            }
        };
    }

    @Override
    public void setRemDevice(final RemDevice rem) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfRemDevice.insert(rem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void removeRemDevice(final RemDevice rem) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Runs in a transaction like the insert; the row count returned by handle is not used.
            __deletionAdapterOfRemDevice.handle(rem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public RemDevice getRemDevice(String deviceId) {
        final String _sql = "SELECT * FROM RemDevice where RemDevice.deviceId LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null deviceId binds NULL, which LIKE never matches, so the method returns null.
        if (deviceId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, deviceId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
            final int _cursorIndexOfDelTime = CursorUtil.getColumnIndexOrThrow(_cursor, "delTime");
            final RemDevice _result;
            // Only the first row is read. % or _ inside deviceId act as wildcards and can match
            // several devices, of which just one is returned.
            if(_cursor.moveToFirst()) {
                _result = new RemDevice();
                final String _tmpDeviceId;
                _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                _result.setDeviceId(_tmpDeviceId);
                final long _tmpDelTime;
                _tmpDelTime = _cursor.getLong(_cursorIndexOfDelTime);
                _result.setDelTime(_tmpDelTime);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
