/*
 * Stores and reads SceneDetail rows on a RoomDatabase, keeping each device list in one text
 * column. Writes pass the list through Converters.DeviceListToString before binding, and reads
 * pass the stored text through Converters.StringToDeviceList. The two converters must therefore
 * stay inverse of each other for a saved list to read back unchanged. Saves and deletes use
 * adapters built once in the constructor and run inside transactions. The two reads build each
 * SceneDetail through its two-argument constructor, then close the cursor and release the pooled
 * query in finally.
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
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;
import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.ArrayList;
import java.util.List;

public final class SceneDao_Impl implements SceneDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SceneDetail> __insertionAdapterOfSceneDetail;

    /**
     * Used by removeSceneDetail; only sceneId from the passed object is bound to it.
     */
    private final EntityDeletionOrUpdateAdapter<SceneDetail> __deletionAdapterOfSceneDetail;

    public SceneDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSceneDetail = new EntityInsertionAdapter<SceneDetail>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `SceneDetail` (`sceneId`,`devices`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SceneDetail value) {
                if (value.getSceneId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSceneId());
                }
                final String _tmp;
                // The whole device list becomes one string for the devices column, and a null
                // result from the converter is stored as SQL NULL.
                _tmp = Converters.DeviceListToString(value.getDevices());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
            }
        };
        this.__deletionAdapterOfSceneDetail = new EntityDeletionOrUpdateAdapter<SceneDetail>(__db) {
            @Override
            public String createQuery() {
                // The delete keys only on sceneId, so the devices held by the passed object have
                // no effect on which row is removed.
                return "DELETE FROM `SceneDetail` WHERE `sceneId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SceneDetail value) {
                if (value.getSceneId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSceneId());
                }
            }
        };
    }

    @Override
    public void setDevicesForScene(final SceneDetail sceneDetail) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfSceneDetail.insert(sceneDetail);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void removeSceneDetail(final SceneDetail sceneDetail) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Wrapped in a transaction so the delete commits only if handle completes without
            // throwing.
            __deletionAdapterOfSceneDetail.handle(sceneDetail);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<SceneDetail> getAllSceneDetails() {
        final String _sql = "Select * from SceneDetail";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "devices");
            // Sized to the row count; an empty table yields an empty list.
            final List<SceneDetail> _result = new ArrayList<SceneDetail>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SceneDetail _item;
                final String _tmpSceneId;
                _tmpSceneId = _cursor.getString(_cursorIndexOfSceneId);
                final List<Device> _tmpDevices;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfDevices);
                // The stored text, NULL included, goes straight to the converter, so the
                // converter's handling of null decides what device list the SceneDetail receives.
                _tmpDevices = Converters.StringToDeviceList(_tmp);
                // Unlike the other entities in these files, SceneDetail is built through its
                // constructor with sceneId and devices rather than through setters.
                _item = new SceneDetail(_tmpSceneId,_tmpDevices);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public SceneDetail getDevicesForScene(String sceneId) {
        // Lowercase like works the same as LIKE: % and _ in sceneId act as wildcards. For example,
        // "s%" matches both "s1" and "s2", and only the first row returned is used.
        final String _sql = "Select * from SceneDetail where SceneDetail.sceneId like ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (sceneId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sceneId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "devices");
            final SceneDetail _result;
            // Only the first matching row is mapped. A null or unmatched sceneId leaves the cursor
            // empty, and the method returns null.
            if(_cursor.moveToFirst()) {
                final String _tmpSceneId;
                _tmpSceneId = _cursor.getString(_cursorIndexOfSceneId);
                final List<Device> _tmpDevices;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfDevices);
                _tmpDevices = Converters.StringToDeviceList(_tmp);
                _result = new SceneDetail(_tmpSceneId,_tmpDevices);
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
