/*
 * Persists Device objects in the Device table of a Room database and reads them back. The
 * constructor builds three statement adapters around one shared database: an insert-or-replace, a
 * delete matched on deviceId, and an update matched on deviceId, and each one binds Device fields
 * into numbered placeholders. addDevice, removeDevice and modifyDevice each run one adapter inside
 * their own transaction. getDevice and getDevices run a SELECT, look up every column index once,
 * and copy each cursor row into a new Device through its setters. Booleans are stored as 0/1
 * integers and null strings as SQL NULL.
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

import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DeviceDao on top of a RoomDatabase. Every public method blocks the calling thread
 * until its SQL has finished.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDao_Impl implements DeviceDao {
  // Database shared by the three adapters and both queries; every write runs its transaction on
  // it.
  private final RoomDatabase __db;

  // Runs the INSERT OR REPLACE statement for addDevice.
  private final EntityInsertionAdapter<Device> __insertionAdapterOfDevice;

  // Runs the DELETE statement for removeDevice; only deviceId is read from the Device passed in.
  private final EntityDeletionOrUpdateAdapter<Device> __deletionAdapterOfDevice;

  // Runs the UPDATE statement for modifyDevice, which rewrites every column of the row whose
  // deviceId matches.
  private final EntityDeletionOrUpdateAdapter<Device> __updateAdapterOfDevice;

  // Only builds the adapters here. No SQL runs until one of the DAO methods is called, so building
  // this object does not touch the database.
  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter binds each Device into a statement it can reuse, so addDevice does not build a
    // new SQL string on every call.
    this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order must match the column order in this list, because bind() fills
        // them by 1-based position. For example, deviceId is the fifth column, so it is bound with
        // index 5. If a column is added or reordered here, every index in bind() has to be
        // renumbered.
        return "INSERT OR REPLACE INTO `Device` (`deviceType`,`synchState`,`excludeScene`,`defaultssid`,`deviceId`,`hostName`,`lastAlive`,`connectionState`,`deviceChangeCounter`,`name`,`version`,`macId`,`make`,`deviceLocation`,`propertyId`,`ownerId`,`deviceState`,`deviceInfo`,`getServiceURL`,`setServiceURL`,`getWifiURL`,`setWifiURL`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Nullable String fields go through bindNull so that a null field becomes SQL NULL.
      // Primitive fields are bound directly, because they can never be null.
      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        // Each String column follows the same pattern: bindNull when the getter returns null,
        // bindString otherwise.
        if (value.getDeviceType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceType());
        }
        stmt.bindLong(2, value.getSynchState());
        // SQLite has no boolean type, so excludeScene is stored as 1 for true and 0 for false; the
        // readers turn any non-zero value back into true.
        final int _tmp;
        _tmp = value.isExcludeScene() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getDefaultssid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDefaultssid());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceId());
        }
        if (value.getHostName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHostName());
        }
        // lastAlive and, below, deviceChangeCounter are bound as 64-bit integers. The readers use
        // getLong for both, so no range is lost.
        stmt.bindLong(7, value.getLastAlive());
        final int _tmp_1;
        _tmp_1 = value.isConnectionState() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        stmt.bindLong(9, value.getDeviceChangeCounter());
        if (value.getName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getName());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVersion());
        }
        if (value.getMacId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMacId());
        }
        if (value.getMake() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMake());
        }
        if (value.getDeviceLocation() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDeviceLocation());
        }
        if (value.getPropertyId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPropertyId());
        }
        if (value.getOwnerId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getOwnerId());
        }
        if (value.getDeviceState() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDeviceState());
        }
        if (value.getDeviceInfo() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDeviceInfo());
        }
        if (value.getGetServiceURL() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getGetServiceURL());
        }
        if (value.getSetServiceURL() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSetServiceURL());
        }
        if (value.getGetWifiURL() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getGetWifiURL());
        }
        if (value.getSetWifiURL() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getSetWifiURL());
        }
      }
    };
    // Deletes by deviceId alone. A Device whose other fields differ from the stored row still
    // removes that row.
    this.__deletionAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Device` WHERE `deviceId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        // If deviceId is null, the WHERE clause becomes deviceId = NULL, which matches no row in
        // SQL, so nothing is deleted.
        if (value.getDeviceId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceId());
        }
      }
    };
    // The first 22 placeholders set the columns, and placeholder 23 selects the row by deviceId.
    this.__updateAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation fails this statement and throws, which makes
        // modifyDevice skip setTransactionSuccessful.
        return "UPDATE OR ABORT `Device` SET `deviceType` = ?,`synchState` = ?,`excludeScene` = ?,`defaultssid` = ?,`deviceId` = ?,`hostName` = ?,`lastAlive` = ?,`connectionState` = ?,`deviceChangeCounter` = ?,`name` = ?,`version` = ?,`macId` = ?,`make` = ?,`deviceLocation` = ?,`propertyId` = ?,`ownerId` = ?,`deviceState` = ?,`deviceInfo` = ?,`getServiceURL` = ?,`setServiceURL` = ?,`getWifiURL` = ?,`setWifiURL` = ? WHERE `deviceId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        if (value.getDeviceType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceType());
        }
        stmt.bindLong(2, value.getSynchState());
        final int _tmp;
        _tmp = value.isExcludeScene() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getDefaultssid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDefaultssid());
        }
        // Position 5 writes deviceId back into the row. Because the WHERE clause at position 23
        // uses the same value, the key stays the same.
        if (value.getDeviceId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceId());
        }
        if (value.getHostName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHostName());
        }
        stmt.bindLong(7, value.getLastAlive());
        final int _tmp_1;
        _tmp_1 = value.isConnectionState() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        stmt.bindLong(9, value.getDeviceChangeCounter());
        if (value.getName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getName());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVersion());
        }
        if (value.getMacId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMacId());
        }
        if (value.getMake() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMake());
        }
        if (value.getDeviceLocation() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDeviceLocation());
        }
        if (value.getPropertyId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPropertyId());
        }
        if (value.getOwnerId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getOwnerId());
        }
        if (value.getDeviceState() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDeviceState());
        }
        if (value.getDeviceInfo() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDeviceInfo());
        }
        if (value.getGetServiceURL() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getGetServiceURL());
        }
        if (value.getSetServiceURL() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSetServiceURL());
        }
        if (value.getGetWifiURL() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getGetWifiURL());
        }
        if (value.getSetWifiURL() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getSetWifiURL());
        }
        // Placeholder 23 fills the WHERE clause. A null deviceId matches no row, so the update
        // changes nothing.
        if (value.getDeviceId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getDeviceId());
        }
      }
    };
  }

  // INSERT OR REPLACE removes any existing row that clashes on the key before it inserts, so
  // adding a device with a known deviceId overwrites all 22 stored columns.
  @Override
  public void addDevice(final Device device) {
    // Room's guard against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDevice.insert(device);
      // Marks the transaction for commit only if the insert returned normally. If it threw, this
      // line is skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure, so the transaction begun above is always closed.
      __db.endTransaction();
    }
  }

  // The number of deleted rows returned by handle is dropped, so removing a device that is not
  // stored completes quietly and makes no change.
  @Override
  public void removeDevice(final Device device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDevice.handle(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updating a deviceId that is not in the table affects zero rows and raises no error, so callers
  // cannot use this method to create rows; addDevice does that.
  @Override
  public void modifyDevice(final Device device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDevice.handle(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the first row the cursor yields whose deviceId matches, or null when no row matches.
  @Override
  public Device getDevice(final String deviceId) {
    // Because this uses LIKE, a '%' or '_' inside deviceId acts as a wildcard and ASCII letters
    // compare without regard to case. When several rows match, only the first one returned is
    // used.
    final String _sql = "SELECT * FROM Device where Device.deviceId LIKE ?";
    // Takes a query object with one argument slot. The finally block releases it again after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceId is bound as NULL. LIKE NULL is never true, so the query returns no rows and
    // the method returns null.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal and uses the cursor as returned.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks up every column index once by name and throws if the table lacks a column. SELECT *
      // does not fix the column order, so reading by position would be fragile.
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      final int _cursorIndexOfExcludeScene = CursorUtil.getColumnIndexOrThrow(_cursor, "excludeScene");
      final int _cursorIndexOfDefaultssid = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultssid");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfHostName = CursorUtil.getColumnIndexOrThrow(_cursor, "hostName");
      final int _cursorIndexOfLastAlive = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAlive");
      final int _cursorIndexOfConnectionState = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionState");
      final int _cursorIndexOfDeviceChangeCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceChangeCounter");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfMacId = CursorUtil.getColumnIndexOrThrow(_cursor, "macId");
      final int _cursorIndexOfMake = CursorUtil.getColumnIndexOrThrow(_cursor, "make");
      final int _cursorIndexOfDeviceLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceLocation");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfDeviceState = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceState");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceInfo");
      final int _cursorIndexOfGetServiceURL = CursorUtil.getColumnIndexOrThrow(_cursor, "getServiceURL");
      final int _cursorIndexOfSetServiceURL = CursorUtil.getColumnIndexOrThrow(_cursor, "setServiceURL");
      final int _cursorIndexOfGetWifiURL = CursorUtil.getColumnIndexOrThrow(_cursor, "getWifiURL");
      final int _cursorIndexOfSetWifiURL = CursorUtil.getColumnIndexOrThrow(_cursor, "setWifiURL");
      final Device _result;
      // moveToFirst is false on an empty result, which leads to the null return.
      if(_cursor.moveToFirst()) {
        _result = new Device();
        final String _tmpDeviceType;
        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
        _result.setDeviceType(_tmpDeviceType);
        _result.setSynchState(_cursor.getInt(_cursorIndexOfSynchState));
        final boolean _tmpExcludeScene;
        // Reverses the 0/1 encoding used by bind(). Any non-zero stored value gives true.
        _tmpExcludeScene = _cursor.getInt(_cursorIndexOfExcludeScene) != 0;
        _result.setExcludeScene(_tmpExcludeScene);
        final String _tmpDefaultssid;
        _tmpDefaultssid = _cursor.getString(_cursorIndexOfDefaultssid);
        _result.setDefaultssid(_tmpDefaultssid);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _result.setDeviceId(_tmpDeviceId);
        final String _tmpHostName;
        _tmpHostName = _cursor.getString(_cursorIndexOfHostName);
        _result.setHostName(_tmpHostName);
        _result.setLastAlive(_cursor.getLong(_cursorIndexOfLastAlive));
        final boolean _tmpConnectionState;
        _tmpConnectionState = _cursor.getInt(_cursorIndexOfConnectionState) != 0;
        _result.setConnectionState(_tmpConnectionState);
        _result.setDeviceChangeCounter(_cursor.getLong(_cursorIndexOfDeviceChangeCounter));
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
        final String _tmpMacId;
        _tmpMacId = _cursor.getString(_cursorIndexOfMacId);
        _result.setMacId(_tmpMacId);
        final String _tmpMake;
        _tmpMake = _cursor.getString(_cursorIndexOfMake);
        _result.setMake(_tmpMake);
        final String _tmpDeviceLocation;
        _tmpDeviceLocation = _cursor.getString(_cursorIndexOfDeviceLocation);
        _result.setDeviceLocation(_tmpDeviceLocation);
        final String _tmpPropertyId;
        _tmpPropertyId = _cursor.getString(_cursorIndexOfPropertyId);
        _result.setPropertyId(_tmpPropertyId);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        _result.setOwnerId(_tmpOwnerId);
        final String _tmpDeviceState;
        _tmpDeviceState = _cursor.getString(_cursorIndexOfDeviceState);
        _result.setDeviceState(_tmpDeviceState);
        final String _tmpDeviceInfo;
        _tmpDeviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        _result.setDeviceInfo(_tmpDeviceInfo);
        final String _tmpGetServiceURL;
        _tmpGetServiceURL = _cursor.getString(_cursorIndexOfGetServiceURL);
        _result.setGetServiceURL(_tmpGetServiceURL);
        final String _tmpSetServiceURL;
        _tmpSetServiceURL = _cursor.getString(_cursorIndexOfSetServiceURL);
        _result.setSetServiceURL(_tmpSetServiceURL);
        final String _tmpGetWifiURL;
        _tmpGetWifiURL = _cursor.getString(_cursorIndexOfGetWifiURL);
        _result.setGetWifiURL(_tmpGetWifiURL);
        final String _tmpSetWifiURL;
        _tmpSetWifiURL = _cursor.getString(_cursorIndexOfSetWifiURL);
        _result.setSetWifiURL(_tmpSetWifiURL);
      } else {
        // Callers must check for null; no exception is thrown when no row is found.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, and both steps run even when
      // reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every stored device as a new list. An empty table gives an empty list, not null.
  @Override
  public List<Device> getDevices() {
    final String _sql = "SELECT * FROM Device";
    // This query has no parameters, so it is acquired with zero argument slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      final int _cursorIndexOfExcludeScene = CursorUtil.getColumnIndexOrThrow(_cursor, "excludeScene");
      final int _cursorIndexOfDefaultssid = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultssid");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfHostName = CursorUtil.getColumnIndexOrThrow(_cursor, "hostName");
      final int _cursorIndexOfLastAlive = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAlive");
      final int _cursorIndexOfConnectionState = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionState");
      final int _cursorIndexOfDeviceChangeCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceChangeCounter");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfMacId = CursorUtil.getColumnIndexOrThrow(_cursor, "macId");
      final int _cursorIndexOfMake = CursorUtil.getColumnIndexOrThrow(_cursor, "make");
      final int _cursorIndexOfDeviceLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceLocation");
      final int _cursorIndexOfPropertyId = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyId");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfDeviceState = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceState");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceInfo");
      final int _cursorIndexOfGetServiceURL = CursorUtil.getColumnIndexOrThrow(_cursor, "getServiceURL");
      final int _cursorIndexOfSetServiceURL = CursorUtil.getColumnIndexOrThrow(_cursor, "setServiceURL");
      final int _cursorIndexOfGetWifiURL = CursorUtil.getColumnIndexOrThrow(_cursor, "getWifiURL");
      final int _cursorIndexOfSetWifiURL = CursorUtil.getColumnIndexOrThrow(_cursor, "setWifiURL");
      // The list is sized to the row count up front, so adding the rows never makes it grow.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      // A new cursor starts before the first row, so moveToNext visits every row exactly once and
      // stops after the last one.
      while(_cursor.moveToNext()) {
        final Device _item;
        _item = new Device();
        final String _tmpDeviceType;
        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
        _item.setDeviceType(_tmpDeviceType);
        _item.setSynchState(_cursor.getInt(_cursorIndexOfSynchState));
        final boolean _tmpExcludeScene;
        // The same 0/1 decoding as in getDevice: any non-zero stored value becomes true.
        _tmpExcludeScene = _cursor.getInt(_cursorIndexOfExcludeScene) != 0;
        _item.setExcludeScene(_tmpExcludeScene);
        final String _tmpDefaultssid;
        _tmpDefaultssid = _cursor.getString(_cursorIndexOfDefaultssid);
        _item.setDefaultssid(_tmpDefaultssid);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.setDeviceId(_tmpDeviceId);
        final String _tmpHostName;
        _tmpHostName = _cursor.getString(_cursorIndexOfHostName);
        _item.setHostName(_tmpHostName);
        _item.setLastAlive(_cursor.getLong(_cursorIndexOfLastAlive));
        final boolean _tmpConnectionState;
        _tmpConnectionState = _cursor.getInt(_cursorIndexOfConnectionState) != 0;
        _item.setConnectionState(_tmpConnectionState);
        _item.setDeviceChangeCounter(_cursor.getLong(_cursorIndexOfDeviceChangeCounter));
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _item.setVersion(_tmpVersion);
        final String _tmpMacId;
        _tmpMacId = _cursor.getString(_cursorIndexOfMacId);
        _item.setMacId(_tmpMacId);
        final String _tmpMake;
        _tmpMake = _cursor.getString(_cursorIndexOfMake);
        _item.setMake(_tmpMake);
        final String _tmpDeviceLocation;
        _tmpDeviceLocation = _cursor.getString(_cursorIndexOfDeviceLocation);
        _item.setDeviceLocation(_tmpDeviceLocation);
        final String _tmpPropertyId;
        _tmpPropertyId = _cursor.getString(_cursorIndexOfPropertyId);
        _item.setPropertyId(_tmpPropertyId);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        _item.setOwnerId(_tmpOwnerId);
        final String _tmpDeviceState;
        _tmpDeviceState = _cursor.getString(_cursorIndexOfDeviceState);
        _item.setDeviceState(_tmpDeviceState);
        final String _tmpDeviceInfo;
        _tmpDeviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        _item.setDeviceInfo(_tmpDeviceInfo);
        final String _tmpGetServiceURL;
        _tmpGetServiceURL = _cursor.getString(_cursorIndexOfGetServiceURL);
        _item.setGetServiceURL(_tmpGetServiceURL);
        final String _tmpSetServiceURL;
        _tmpSetServiceURL = _cursor.getString(_cursorIndexOfSetServiceURL);
        _item.setSetServiceURL(_tmpSetServiceURL);
        final String _tmpGetWifiURL;
        _tmpGetWifiURL = _cursor.getString(_cursorIndexOfGetWifiURL);
        _item.setGetWifiURL(_tmpGetWifiURL);
        final String _tmpSetWifiURL;
        _tmpSetWifiURL = _cursor.getString(_cursorIndexOfSetWifiURL);
        _item.setSetWifiURL(_tmpSetWifiURL);
        _result.add(_item);
      }
      // Rows appear in the order SQLite returned them. Because the query has no ORDER BY, callers
      // should not rely on that order.
      return _result;
    } finally {
      // Closes the cursor and releases the query on both normal return and exception.
      _cursor.close();
      _statement.release();
    }
  }
}
