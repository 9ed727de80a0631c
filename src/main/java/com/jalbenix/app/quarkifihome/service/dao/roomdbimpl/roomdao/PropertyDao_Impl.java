/*
 * Implements Property storage on a RoomDatabase through three paths. setProperty binds a
 * Property's nine string fields into an INSERT OR REPLACE statement held by one reusable adapter
 * and runs it in a transaction. getAllProperty and getProperty each acquire a pooled query, run it
 * through DBUtil, and look up the nine column indexes by name. They then copy rows into new
 * Property objects through the setters; getProperty reads only the first row and returns null when
 * nothing matches. Both reads close the cursor and release the query in finally, so every exit
 * returns the statement to the pool.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalbenix.app.quarkifihome.service.model.Property;

import java.util.ArrayList;
import java.util.List;

public final class PropertyDao_Impl implements PropertyDao {
    private final RoomDatabase __db;

    /**
     * Created once in the constructor and shared by all setProperty calls, so the insert SQL and
     * binding rules live in one place.
     */
    private final EntityInsertionAdapter<Property> __insertionAdapterOfProperty;

    public PropertyDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProperty = new EntityInsertionAdapter<Property>(__db) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes below, from 1 for propertyId to 9
                // for ownerId; changing the order means renumbering every bind call. With OR
                // REPLACE, a row whose key conflicts is removed and the new values are written
                // instead of the insert failing.
                return "INSERT OR REPLACE INTO `Property` (`propertyId`,`name`,`address`,`type`,`longitude`,`latitude`,`ccs`,`parentPropertyId`,`ownerId`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Property value) {
                // Every field, including longitude and latitude, is stored as a string. A null
                // getter result becomes SQL NULL through bindNull.
                if (value.getPropertyId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPropertyId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getAddress() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAddress());
                }
                if (value.getType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getType());
                }
                if (value.getLongitude() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLongitude());
                }
                if (value.getLatitude() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getLatitude());
                }
                if (value.getCcs() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCcs());
                }
                if (value.getParentPropertyId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getParentPropertyId());
                }
                if (value.getOwnerId() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getOwnerId());
                }
            }
        };
    }

    @Override
    public void setProperty(final Property property) {
        // Fails fast if called from within a suspending transaction. The insert then commits only
        // if setTransactionSuccessful runs before endTransaction in finally; otherwise it is
        // rolled back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfProperty.insert(property);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Property> getAllProperty() {
        final String _sql = "SELECT * FROM Property";
        // The query has no bind arguments, so the pooled statement is acquired with a count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are resolved once by column name, so the mapping does not depend on the
            // table's physical column order. A missing column throws before any row is read.
            final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfCcs = CursorUtil.getColumnIndexOrThrow(_cursor, "ccs");
            final int _cursorIndexOfParentPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentPropertyId");
            final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
            // Capacity equals the row count; with no rows the method returns an empty list, never
            // null.
            final List<Property> _result = new ArrayList<Property>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Property _item;
                _item = new Property();
                final String _tmpPropertyId;
                _tmpPropertyId = _cursor.getString(_cursorIndexOfPropertyId);
                _item.setPropertyId(_tmpPropertyId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                _item.setAddress(_tmpAddress);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                _item.setType(_tmpType);
                final String _tmpLongitude;
                _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                _item.setLongitude(_tmpLongitude);
                final String _tmpLatitude;
                _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                _item.setLatitude(_tmpLatitude);
                final String _tmpCcs;
                _tmpCcs = _cursor.getString(_cursorIndexOfCcs);
                _item.setCcs(_tmpCcs);
                final String _tmpParentPropertyId;
                _tmpParentPropertyId = _cursor.getString(_cursorIndexOfParentPropertyId);
                _item.setParentPropertyId(_tmpParentPropertyId);
                final String _tmpOwnerId;
                _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
                _item.setOwnerId(_tmpOwnerId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Property getProperty(String propId) {
        // LIKE makes this a pattern match on name, not an exact match: % and _ in propId act as
        // wildcards, and SQLite compares ASCII letters without regard to case by default. For
        // example, the propId "kit%" matches a row named "Kitchen".
        final String _sql = "SELECT * FROM Property where Property.name LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The single placeholder is index 1. A null propId is bound as NULL, and name LIKE NULL is
        // never true, so the lookup then returns null.
        int _argIndex = 1;
        if (propId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, propId);
        }
        __db.assertNotSuspendingTransaction();
        // Opens the cursor with the copy option off and no cancellation signal; the same column
        // lookup as in getAllProperty follows.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfCcs = CursorUtil.getColumnIndexOrThrow(_cursor, "ccs");
            final int _cursorIndexOfParentPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentPropertyId");
            final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
            final Property _result;
            // Only the first matching row is mapped. When several names match, the rest are
            // ignored, and which row comes first is up to SQLite because the query has no ORDER
            // BY.
            if(_cursor.moveToFirst()) {
                _result = new Property();
                final String _tmpPropertyId;
                _tmpPropertyId = _cursor.getString(_cursorIndexOfPropertyId);
                _result.setPropertyId(_tmpPropertyId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.setName(_tmpName);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                _result.setAddress(_tmpAddress);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                _result.setType(_tmpType);
                final String _tmpLongitude;
                _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                _result.setLongitude(_tmpLongitude);
                final String _tmpLatitude;
                _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                _result.setLatitude(_tmpLatitude);
                final String _tmpCcs;
                _tmpCcs = _cursor.getString(_cursorIndexOfCcs);
                _result.setCcs(_tmpCcs);
                final String _tmpParentPropertyId;
                _tmpParentPropertyId = _cursor.getString(_cursorIndexOfParentPropertyId);
                _result.setParentPropertyId(_tmpParentPropertyId);
                final String _tmpOwnerId;
                _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
                _result.setOwnerId(_tmpOwnerId);
            } else {
                // No match gives null rather than an empty Property, so callers must check for
                // null.
                _result = null;
            }
            return _result;
        } finally {
            // Runs on every exit (a found row, a null result or an exception), closing the cursor
            // and then returning the statement to the pool.
            _cursor.close();
            _statement.release();
        }
    }
}
