/*
 * Builds and serves the app's local SQLite database through Room: it creates, checks and empties
 * fourteen tables, and hands out one cached DAO object per accessor. createOpenHelper wraps a
 * RoomOpenHelper callback whose delegate runs createAllTables and onCreate for a new database
 * file, checks an existing file with onValidateSchema, and in onOpen stores the open database and
 * starts invalidation tracking. createInvalidationTracker, clearAllTables, dropAllTables and the
 * create and validate steps each name the same tables, so a table added to or renamed in one list
 * has to be changed in all of them. Each DAO accessor builds its implementation at most once,
 * bound to this database object, and returns that same instance afterwards.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.ActionsDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.ActionsDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.AdvSynchDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.AdvSynchDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.DBStatusDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.DBStatusDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.DeviceDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.DeviceDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.EventRulesDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.EventRulesDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.JSONDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.JSONDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.LocationDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.LocationDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.OperationStateDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.OperationStateDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.PropertyDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.PropertyDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.RemDeviceDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.RemDeviceDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SceneDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SceneDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SceneInfoDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SceneInfoDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SynchDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SynchDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.TimedRulesDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.TimedRulesDao_Impl;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.WifiDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.WifiDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is a room generated class. It is not intended to be changed
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Holds the DAO built by dbStatusDao(), and stays null until that method is first called. It is
   * volatile so that a reference written inside the synchronized block is seen by threads that
   * read it on the unlocked fast path.
   */
  private volatile DBStatusDao _dBStatusDao;

  /**
   * Cache for deviceDao(). It is filled once, under the lock on this object, and every later call
   * returns that same instance.
   */
  private volatile DeviceDao _deviceDao;

  /**
   * Cache for remDeviceDao(). It follows the same null-until-first-use rule as the other DAO
   * fields.
   */
  private volatile RemDeviceDao _remDeviceDao;

  /**
   * Cache for wifiDao(). It is only written while the lock on this database object is held.
   */
  private volatile WifiDao _wifiDao;

  /**
   * Cache for actionsDao(). It stays null until the first call builds the implementation.
   */
  private volatile ActionsDao _actionsDao;

  /**
   * Cache for eventRulesDao(). It is written once and never cleared by this class.
   */
  private volatile EventRulesDao _eventRulesDao;

  /**
   * Cache for timedRulesDao(). It is set on first use under the shared lock.
   */
  private volatile TimedRulesDao _timedRulesDao;

  /**
   * Cache for propertyDao(). It is read without locking once it is non-null.
   */
  private volatile PropertyDao _propertyDao;

  /**
   * Cache for locationDao(). It follows the same volatile, lazily filled pattern as its
   * neighbours.
   */
  private volatile LocationDao _locationDao;

  /**
   * Cache for sceneInfoDao(). It stays null until first requested.
   */
  private volatile SceneInfoDao _sceneInfoDao;

  /**
   * Cache for sceneDao(). It is built on demand and then reused.
   */
  private volatile SceneDao _sceneDao;

  /**
   * Cache for synchDao(). It is set once under the lock on this object.
   */
  private volatile SynchDao _synchDao;

  /**
   * Cache for advSynchDao(). It is filled on the first call only.
   */
  private volatile AdvSynchDao _advSynchDao;

  /**
   * Cache for operationStateDao(). Like every DAO field here, it is written only inside a
   * synchronized block on this database object.
   */
  private volatile OperationStateDao _operationStateDao;

  /**
   * Cache for jsonDao(). It stays null until the first call builds the implementation.
   */
  private volatile JSONDao _jSONDao;

  /**
   * Room calls this while setting up the database object to get the helper that opens the file.
   * The method builds a RoomOpenHelper callback around the schema delegate and places it in a
   * SupportSQLiteOpenHelper configuration, together with the context and database name taken from
   * the DatabaseConfiguration. It then asks the configured factory to create the helper. Nothing
   * is opened here; the delegate methods run only when the helper first opens the database.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 1. The two strings passed after the delegate are the
    // identity values that RoomOpenHelper compares with what is stored in room_master_table of an
    // existing file, to decide whether the stored schema is the expected one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Runs when the database file is new. Every statement uses IF NOT EXISTS, so running it
      // again over tables that already exist leaves them and their rows in place. The final two
      // statements record the identity hash that later opens compare against.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // A key/value table. The text key is the primary key and cannot be null, while value may
        // be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DBStatus` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        // Device has 22 columns and is keyed by deviceId. The four INTEGER columns synchState,
        // excludeScene, lastAlive, connectionState and deviceChangeCounter are NOT NULL, and the
        // validation map below must mark the same columns as not null or every open will fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`deviceType` TEXT, `synchState` INTEGER NOT NULL, `excludeScene` INTEGER NOT NULL, `defaultssid` TEXT, `deviceId` TEXT NOT NULL, `hostName` TEXT, `lastAlive` INTEGER NOT NULL, `connectionState` INTEGER NOT NULL, `deviceChangeCounter` INTEGER NOT NULL, `name` TEXT, `version` TEXT, `macId` TEXT, `make` TEXT, `deviceLocation` TEXT, `propertyId` TEXT, `ownerId` TEXT, `deviceState` TEXT, `deviceInfo` TEXT, `getServiceURL` TEXT, `setServiceURL` TEXT, `getWifiURL` TEXT, `setWifiURL` TEXT, PRIMARY KEY(`deviceId`))");
        // Keyed by deviceId, with a NOT NULL integer delTime. No foreign key ties this table to
        // Device, so rows here do not depend on rows existing there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `RemDevice` (`deviceId` TEXT NOT NULL, `delTime` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))");
        // Keyed by the SSID text column. The columns access and key may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `WiFiConnectionInfo` (`SSID` TEXT NOT NULL, `access` TEXT, `key` TEXT, PRIMARY KEY(`SSID`))");
        // The primary key is the text column key, not actId or actionId, so those two may repeat
        // across rows or be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ActionRM` (`actId` TEXT, `key` TEXT NOT NULL, `propertyId` TEXT, `deviceId` TEXT, `actionId` TEXT, `actionName` TEXT, `action` TEXT, PRIMARY KEY(`key`))");
        // A non-unique index on actId. Its name must match the Index entry built in
        // onValidateSchema, because index names are part of the compared schema.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ActionRM_actId` ON `ActionRM` (`actId`)");
        // Keyed by key. Unlike Device, the synchState and active INTEGER columns here carry no NOT
        // NULL, so they accept null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `EventRuleRM` (`propId` TEXT, `key` TEXT NOT NULL, `propertyId` TEXT, `ruleId` TEXT, `ruleName` TEXT, `rule` TEXT, `trigger` TEXT, `devices` TEXT, `synchState` INTEGER, `active` INTEGER, PRIMARY KEY(`key`))");
        // A non-unique index on propId, which lets many rules share one propId value.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_EventRuleRM_propId` ON `EventRuleRM` (`propId`)");
        // TimedRuleRM has 14 columns, all nullable except the primary key column key; period,
        // active, cloudsynch, repeat and synchState are nullable integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `TimedRuleRM` (`propId` TEXT, `key` TEXT NOT NULL, `propertyId` TEXT, `ruleId` TEXT, `ruleName` TEXT, `time` TEXT, `days` TEXT, `period` INTEGER, `rule` TEXT, `active` INTEGER, `deviceObjects` TEXT, `cloudsynch` INTEGER, `repeat` INTEGER, `synchState` INTEGER, PRIMARY KEY(`key`))");
        // A non-unique index on propId for TimedRuleRM, checked by name during validation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_TimedRuleRM_propId` ON `TimedRuleRM` (`propId`)");
        // Property is keyed by name, not propertyId. Two rows therefore cannot share a name, while
        // propertyId may be null or repeated.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Property` (`propertyId` TEXT, `name` TEXT NOT NULL, `address` TEXT, `type` TEXT, `longitude` TEXT, `latitude` TEXT, `ccs` TEXT, `parentPropertyId` TEXT, `ownerId` TEXT, PRIMARY KEY(`name`))");
        // A single text column keyed by locationId.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Location` (`locationId` TEXT NOT NULL, `location` TEXT, PRIMARY KEY(`locationId`))");
        // SceneInfo is keyed by sceneId and requires a non-null synchState.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SceneInfo` (`synchState` INTEGER NOT NULL, `sceneId` TEXT NOT NULL, `scene` TEXT, `drawableImg` TEXT, PRIMARY KEY(`sceneId`))");
        // SceneDetail is keyed by sceneId and holds devices as one text column. No foreign key
        // links it to SceneInfo.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SceneDetail` (`sceneId` TEXT NOT NULL, `devices` TEXT, PRIMARY KEY(`sceneId`))");
        // SynchReportRM is keyed by synchId. All eight INTEGER columns and the operationStateList
        // text column are nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SynchReportRM` (`synchId` TEXT NOT NULL, `devicesDeleted` INTEGER, `devicesAdded` INTEGER, `devicesModified` INTEGER, `propertyAdded` INTEGER, `propertyModified` INTEGER, `propertyDeleted` INTEGER, `errorCode` INTEGER, `operationStateList` TEXT, `timestamp` INTEGER, PRIMARY KEY(`synchId`))");
        // AdvSetting is keyed by synchId, and isSynch must be a non-null integer.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AdvSetting` (`synchId` TEXT NOT NULL, `isSynch` INTEGER NOT NULL, PRIMARY KEY(`synchId`))");
        // JsonDBEntity is keyed by jsonId, with the stored object kept as nullable text.
        db.execSQL("CREATE TABLE IF NOT EXISTS `JsonDBEntity` (`jsonId` TEXT NOT NULL, `jsonObject` TEXT, PRIMARY KEY(`jsonId`))");
        // This bookkeeping table holds the identity hash outside the app's own tables. It is not
        // listed in dropAllTables, clearAllTables or the invalidation tracker.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the same id, so rerunning the create step
        // overwrites the stored hash instead of adding a second row. The quoted hash must equal
        // the first identity string passed to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eb9f0217a83ee40f050587efb28c9c73')");
      }

      // Used when the open helper rebuilds the schema destructively instead of migrating. It drops
      // the same fourteen tables that createAllTables creates and then tells every registered
      // callback through onDestructiveMigration, so the callbacks run only after all the drops
      // have succeeded.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `DBStatus`");
        db.execSQL("DROP TABLE IF EXISTS `Device`");
        db.execSQL("DROP TABLE IF EXISTS `RemDevice`");
        db.execSQL("DROP TABLE IF EXISTS `WiFiConnectionInfo`");
        db.execSQL("DROP TABLE IF EXISTS `ActionRM`");
        db.execSQL("DROP TABLE IF EXISTS `EventRuleRM`");
        db.execSQL("DROP TABLE IF EXISTS `TimedRuleRM`");
        db.execSQL("DROP TABLE IF EXISTS `Property`");
        db.execSQL("DROP TABLE IF EXISTS `Location`");
        db.execSQL("DROP TABLE IF EXISTS `SceneInfo`");
        db.execSQL("DROP TABLE IF EXISTS `SceneDetail`");
        db.execSQL("DROP TABLE IF EXISTS `SynchReportRM`");
        db.execSQL("DROP TABLE IF EXISTS `AdvSetting`");
        db.execSQL("DROP TABLE IF EXISTS `JsonDBEntity`");
        // mCallbacks is inherited and may be null when no callbacks were registered, so the loop
        // is guarded. An indexed loop visits the callbacks in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables for a newly created database and only forwards the event to
      // registered callbacks. Tables already exist by the time a callback sees the database.
      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs each time the database is opened. The open database is stored in the inherited
      // mDatabase before the invalidation tracker is set up on it, and user callbacks run last, so
      // they see a database whose change tracking is already active.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Called before migrations run. It removes FTS sync triggers through the library helper; the
      // create step shown here makes no FTS tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty because the create step makes only tables and indices, so there are no triggers
      // or views to rebuild after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Checks an existing database against the expected schema, one table at a time in create
      // order. For each table it builds the expected TableInfo from columns, foreign keys and
      // indices, reads the actual one from the file with TableInfo.read, and compares the two with
      // equals. The first mismatch returns an invalid result whose message shows both forms; only
      // if all fourteen tables match does it return a valid result.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column takes name, SQL type, notNull, primary-key position and default value. For
        // example, key here is TEXT, not null and position 1 of the primary key, while value is
        // nullable with position 0, meaning it is not part of the key. The map capacity equals the
        // column count.
        final HashMap<String, TableInfo.Column> _columnsDBStatus = new HashMap<String, TableInfo.Column>(2);
        _columnsDBStatus.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBStatus.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign key and index sets mean the file must also have none on DBStatus. Any
        // extra index on this table would make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDBStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDBStatus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDBStatus = new TableInfo("DBStatus", _columnsDBStatus, _foreignKeysDBStatus, _indicesDBStatus);
        final TableInfo _existingDBStatus = TableInfo.read(db, "DBStatus");
        // A mismatch stops validation at this table; the remaining tables are not checked. The
        // message puts Expected before Found so the differing column or index can be spotted.
        if (! _infoDBStatus.equals(_existingDBStatus)) {
          return new RoomOpenHelper.ValidationResult(false, "DBStatus(com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.DBStatus).\n"
                  + " Expected:\n" + _infoDBStatus + "\n"
                  + " Found:\n" + _existingDBStatus);
        }
        // Capacity 22 equals the 22 columns declared in the CREATE statement for Device. The
        // entries must agree with it one for one in type, nullability and key position.
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(22);
        _columnsDevice.put("deviceType", new TableInfo.Column("deviceType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is true because the CREATE statement declares synchState NOT NULL. Flipping
        // either side without the other would fail every open of an existing file.
        _columnsDevice.put("synchState", new TableInfo.Column("synchState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("excludeScene", new TableInfo.Column("excludeScene", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("defaultssid", new TableInfo.Column("defaultssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // deviceId is primary-key position 1 and not null, matching PRIMARY KEY(`deviceId`). Every
        // other Device column has position 0.
        _columnsDevice.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("hostName", new TableInfo.Column("hostName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("lastAlive", new TableInfo.Column("lastAlive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("connectionState", new TableInfo.Column("connectionState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("deviceChangeCounter", new TableInfo.Column("deviceChangeCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("macId", new TableInfo.Column("macId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("make", new TableInfo.Column("make", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("deviceLocation", new TableInfo.Column("deviceLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("propertyId", new TableInfo.Column("propertyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("ownerId", new TableInfo.Column("ownerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("deviceState", new TableInfo.Column("deviceState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("deviceInfo", new TableInfo.Column("deviceInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("getServiceURL", new TableInfo.Column("getServiceURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("setServiceURL", new TableInfo.Column("setServiceURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("getWifiURL", new TableInfo.Column("getWifiURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("setWifiURL", new TableInfo.Column("setWifiURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(db, "Device");
        if (! _infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "Device(com.jalbenix.app.quarkifihome.service.model.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        // RemDevice expects exactly two non-null columns, with deviceId as the sole key.
        final HashMap<String, TableInfo.Column> _columnsRemDevice = new HashMap<String, TableInfo.Column>(2);
        _columnsRemDevice.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemDevice.put("delTime", new TableInfo.Column("delTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRemDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRemDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRemDevice = new TableInfo("RemDevice", _columnsRemDevice, _foreignKeysRemDevice, _indicesRemDevice);
        final TableInfo _existingRemDevice = TableInfo.read(db, "RemDevice");
        if (! _infoRemDevice.equals(_existingRemDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "RemDevice(com.jalbenix.app.quarkifihome.service.model.RemDevice).\n"
                  + " Expected:\n" + _infoRemDevice + "\n"
                  + " Found:\n" + _existingRemDevice);
        }
        // WiFiConnectionInfo expects three TEXT columns. Only SSID is not null, because it is the
        // primary key.
        final HashMap<String, TableInfo.Column> _columnsWiFiConnectionInfo = new HashMap<String, TableInfo.Column>(3);
        _columnsWiFiConnectionInfo.put("SSID", new TableInfo.Column("SSID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWiFiConnectionInfo.put("access", new TableInfo.Column("access", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWiFiConnectionInfo.put("key", new TableInfo.Column("key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWiFiConnectionInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWiFiConnectionInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWiFiConnectionInfo = new TableInfo("WiFiConnectionInfo", _columnsWiFiConnectionInfo, _foreignKeysWiFiConnectionInfo, _indicesWiFiConnectionInfo);
        final TableInfo _existingWiFiConnectionInfo = TableInfo.read(db, "WiFiConnectionInfo");
        if (! _infoWiFiConnectionInfo.equals(_existingWiFiConnectionInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "WiFiConnectionInfo(com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo).\n"
                  + " Expected:\n" + _infoWiFiConnectionInfo + "\n"
                  + " Found:\n" + _existingWiFiConnectionInfo);
        }
        // ActionRM expects seven TEXT columns, with key as the only primary-key column.
        final HashMap<String, TableInfo.Column> _columnsActionRM = new HashMap<String, TableInfo.Column>(7);
        _columnsActionRM.put("actId", new TableInfo.Column("actId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionRM.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionRM.put("propertyId", new TableInfo.Column("propertyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionRM.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionRM.put("actionId", new TableInfo.Column("actionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionRM.put("actionName", new TableInfo.Column("actionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionRM.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActionRM = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 1 because ActionRM has exactly one index.
        final HashSet<TableInfo.Index> _indicesActionRM = new HashSet<TableInfo.Index>(1);
        // The expected index is non-unique on the single column actId, and its name repeats the
        // one used in the CREATE INDEX statement. The name, uniqueness and column list all take
        // part in the comparison.
        _indicesActionRM.add(new TableInfo.Index("index_ActionRM_actId", false, Arrays.asList("actId")));
        final TableInfo _infoActionRM = new TableInfo("ActionRM", _columnsActionRM, _foreignKeysActionRM, _indicesActionRM);
        final TableInfo _existingActionRM = TableInfo.read(db, "ActionRM");
        if (! _infoActionRM.equals(_existingActionRM)) {
          return new RoomOpenHelper.ValidationResult(false, "ActionRM(com.jalbenix.app.quarkifihome.service.model.room.ActionRM).\n"
                  + " Expected:\n" + _infoActionRM + "\n"
                  + " Found:\n" + _existingActionRM);
        }
        // Ten columns for EventRuleRM. synchState and active are INTEGER with notNull false,
        // matching their lack of NOT NULL in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsEventRuleRM = new HashMap<String, TableInfo.Column>(10);
        _columnsEventRuleRM.put("propId", new TableInfo.Column("propId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("propertyId", new TableInfo.Column("propertyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("ruleId", new TableInfo.Column("ruleId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("ruleName", new TableInfo.Column("ruleName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("rule", new TableInfo.Column("rule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("trigger", new TableInfo.Column("trigger", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("devices", new TableInfo.Column("devices", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("synchState", new TableInfo.Column("synchState", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventRuleRM.put("active", new TableInfo.Column("active", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventRuleRM = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventRuleRM = new HashSet<TableInfo.Index>(1);
        // The one expected index on EventRuleRM, non-unique on propId, mirroring its CREATE INDEX
        // statement by name.
        _indicesEventRuleRM.add(new TableInfo.Index("index_EventRuleRM_propId", false, Arrays.asList("propId")));
        final TableInfo _infoEventRuleRM = new TableInfo("EventRuleRM", _columnsEventRuleRM, _foreignKeysEventRuleRM, _indicesEventRuleRM);
        final TableInfo _existingEventRuleRM = TableInfo.read(db, "EventRuleRM");
        if (! _infoEventRuleRM.equals(_existingEventRuleRM)) {
          return new RoomOpenHelper.ValidationResult(false, "EventRuleRM(com.jalbenix.app.quarkifihome.service.model.room.EventRuleRM).\n"
                  + " Expected:\n" + _infoEventRuleRM + "\n"
                  + " Found:\n" + _existingEventRuleRM);
        }
        // Fourteen columns for TimedRuleRM. Only key is not null, and it holds primary-key
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsTimedRuleRM = new HashMap<String, TableInfo.Column>(14);
        _columnsTimedRuleRM.put("propId", new TableInfo.Column("propId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("propertyId", new TableInfo.Column("propertyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("ruleId", new TableInfo.Column("ruleId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("ruleName", new TableInfo.Column("ruleName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("days", new TableInfo.Column("days", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("period", new TableInfo.Column("period", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("rule", new TableInfo.Column("rule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("active", new TableInfo.Column("active", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("deviceObjects", new TableInfo.Column("deviceObjects", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("cloudsynch", new TableInfo.Column("cloudsynch", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("repeat", new TableInfo.Column("repeat", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimedRuleRM.put("synchState", new TableInfo.Column("synchState", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimedRuleRM = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimedRuleRM = new HashSet<TableInfo.Index>(1);
        // The one expected index on TimedRuleRM, non-unique on propId.
        _indicesTimedRuleRM.add(new TableInfo.Index("index_TimedRuleRM_propId", false, Arrays.asList("propId")));
        final TableInfo _infoTimedRuleRM = new TableInfo("TimedRuleRM", _columnsTimedRuleRM, _foreignKeysTimedRuleRM, _indicesTimedRuleRM);
        final TableInfo _existingTimedRuleRM = TableInfo.read(db, "TimedRuleRM");
        if (! _infoTimedRuleRM.equals(_existingTimedRuleRM)) {
          return new RoomOpenHelper.ValidationResult(false, "TimedRuleRM(com.jalbenix.app.quarkifihome.service.model.room.TimedRuleRM).\n"
                  + " Expected:\n" + _infoTimedRuleRM + "\n"
                  + " Found:\n" + _existingTimedRuleRM);
        }
        // Nine columns for Property. name is the not-null key column, and propertyId has position
        // 0, so it is an ordinary nullable column.
        final HashMap<String, TableInfo.Column> _columnsProperty = new HashMap<String, TableInfo.Column>(9);
        _columnsProperty.put("propertyId", new TableInfo.Column("propertyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("longitude", new TableInfo.Column("longitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("latitude", new TableInfo.Column("latitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("ccs", new TableInfo.Column("ccs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("parentPropertyId", new TableInfo.Column("parentPropertyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProperty.put("ownerId", new TableInfo.Column("ownerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProperty = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProperty = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProperty = new TableInfo("Property", _columnsProperty, _foreignKeysProperty, _indicesProperty);
        final TableInfo _existingProperty = TableInfo.read(db, "Property");
        if (! _infoProperty.equals(_existingProperty)) {
          return new RoomOpenHelper.ValidationResult(false, "Property(com.jalbenix.app.quarkifihome.service.model.Property).\n"
                  + " Expected:\n" + _infoProperty + "\n"
                  + " Found:\n" + _existingProperty);
        }
        // Location expects locationId as the not-null key and location as nullable text.
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(2);
        _columnsLocation.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("Location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(db, "Location");
        if (! _infoLocation.equals(_existingLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "Location(com.jalbenix.app.quarkifihome.service.model.Location).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        // SceneInfo expects synchState as a not-null INTEGER outside the key and sceneId as the
        // key.
        final HashMap<String, TableInfo.Column> _columnsSceneInfo = new HashMap<String, TableInfo.Column>(4);
        _columnsSceneInfo.put("synchState", new TableInfo.Column("synchState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneInfo.put("sceneId", new TableInfo.Column("sceneId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneInfo.put("scene", new TableInfo.Column("scene", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneInfo.put("drawableImg", new TableInfo.Column("drawableImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneInfo = new TableInfo("SceneInfo", _columnsSceneInfo, _foreignKeysSceneInfo, _indicesSceneInfo);
        final TableInfo _existingSceneInfo = TableInfo.read(db, "SceneInfo");
        if (! _infoSceneInfo.equals(_existingSceneInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "SceneInfo(com.jalbenix.app.quarkifihome.service.model.Scene).\n"
                  + " Expected:\n" + _infoSceneInfo + "\n"
                  + " Found:\n" + _existingSceneInfo);
        }
        // SceneDetail expects sceneId as the key and devices as nullable text, with no indices.
        final HashMap<String, TableInfo.Column> _columnsSceneDetail = new HashMap<String, TableInfo.Column>(2);
        _columnsSceneDetail.put("sceneId", new TableInfo.Column("sceneId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneDetail.put("devices", new TableInfo.Column("devices", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneDetail = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneDetail = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneDetail = new TableInfo("SceneDetail", _columnsSceneDetail, _foreignKeysSceneDetail, _indicesSceneDetail);
        final TableInfo _existingSceneDetail = TableInfo.read(db, "SceneDetail");
        if (! _infoSceneDetail.equals(_existingSceneDetail)) {
          return new RoomOpenHelper.ValidationResult(false, "SceneDetail(com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail).\n"
                  + " Expected:\n" + _infoSceneDetail + "\n"
                  + " Found:\n" + _existingSceneDetail);
        }
        // Ten columns for SynchReportRM. synchId is the only not-null column, and timestamp is
        // stored as a nullable INTEGER.
        final HashMap<String, TableInfo.Column> _columnsSynchReportRM = new HashMap<String, TableInfo.Column>(10);
        _columnsSynchReportRM.put("synchId", new TableInfo.Column("synchId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("devicesDeleted", new TableInfo.Column("devicesDeleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("devicesAdded", new TableInfo.Column("devicesAdded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("devicesModified", new TableInfo.Column("devicesModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("propertyAdded", new TableInfo.Column("propertyAdded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("propertyModified", new TableInfo.Column("propertyModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("propertyDeleted", new TableInfo.Column("propertyDeleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("operationStateList", new TableInfo.Column("operationStateList", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSynchReportRM.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSynchReportRM = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSynchReportRM = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSynchReportRM = new TableInfo("SynchReportRM", _columnsSynchReportRM, _foreignKeysSynchReportRM, _indicesSynchReportRM);
        final TableInfo _existingSynchReportRM = TableInfo.read(db, "SynchReportRM");
        if (! _infoSynchReportRM.equals(_existingSynchReportRM)) {
          return new RoomOpenHelper.ValidationResult(false, "SynchReportRM(com.jalbenix.app.quarkifihome.service.model.room.SynchReportRM).\n"
                  + " Expected:\n" + _infoSynchReportRM + "\n"
                  + " Found:\n" + _existingSynchReportRM);
        }
        // AdvSetting expects two columns, both not null: synchId as key and isSynch as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsAdvSetting = new HashMap<String, TableInfo.Column>(2);
        _columnsAdvSetting.put("synchId", new TableInfo.Column("synchId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdvSetting.put("isSynch", new TableInfo.Column("isSynch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdvSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdvSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdvSetting = new TableInfo("AdvSetting", _columnsAdvSetting, _foreignKeysAdvSetting, _indicesAdvSetting);
        final TableInfo _existingAdvSetting = TableInfo.read(db, "AdvSetting");
        if (! _infoAdvSetting.equals(_existingAdvSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "AdvSetting(com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting).\n"
                  + " Expected:\n" + _infoAdvSetting + "\n"
                  + " Found:\n" + _existingAdvSetting);
        }
        // JsonDBEntity expects jsonId as the not-null key and jsonObject as nullable text. This is
        // the last table checked.
        final HashMap<String, TableInfo.Column> _columnsJsonDBEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsJsonDBEntity.put("jsonId", new TableInfo.Column("jsonId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJsonDBEntity.put("jsonObject", new TableInfo.Column("jsonObject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJsonDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJsonDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJsonDBEntity = new TableInfo("JsonDBEntity", _columnsJsonDBEntity, _foreignKeysJsonDBEntity, _indicesJsonDBEntity);
        final TableInfo _existingJsonDBEntity = TableInfo.read(db, "JsonDBEntity");
        if (! _infoJsonDBEntity.equals(_existingJsonDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "JsonDBEntity(com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity).\n"
                  + " Expected:\n" + _infoJsonDBEntity + "\n"
                  + " Found:\n" + _existingJsonDBEntity);
        }
        // Reached only after all fourteen tables compared equal. The null message is unused
        // because the result is valid.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "eb9f0217a83ee40f050587efb28c9c73", "9dda52c6ecc7871c5b006007c581e8de");
    // The name from the Room configuration is passed through unchanged as the database name. The
    // callback built above is what ties creation, validation and open handling to this helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so this method does not decide which SQLite helper
    // implementation is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Builds the tracker that watches the listed tables for writes, so Room can notify observers of
   * changes. The shadow-table and view maps are empty because this schema has no FTS tables or
   * views. The table names must match those in createAllTables exactly, or writes to a missing
   * name would not be tracked.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DBStatus","Device","RemDevice","WiFiConnectionInfo","ActionRM","EventRuleRM","TimedRuleRM","Property","Location","SceneInfo","SceneDetail","SynchReportRM","AdvSetting","JsonDBEntity");
  }

  /**
   * Empties every table but keeps the tables, their indices and the stored identity hash. It must
   * not run on the main thread, since the first call checks for that and fails there.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // Takes the writable database from the open helper, which opens it first if it is not open
    // yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through the database object rather than on _db, so the fourteen
      // deletes commit or roll back together.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DBStatus`");
      _db.execSQL("DELETE FROM `Device`");
      _db.execSQL("DELETE FROM `RemDevice`");
      _db.execSQL("DELETE FROM `WiFiConnectionInfo`");
      _db.execSQL("DELETE FROM `ActionRM`");
      _db.execSQL("DELETE FROM `EventRuleRM`");
      _db.execSQL("DELETE FROM `TimedRuleRM`");
      _db.execSQL("DELETE FROM `Property`");
      _db.execSQL("DELETE FROM `Location`");
      _db.execSQL("DELETE FROM `SceneInfo`");
      _db.execSQL("DELETE FROM `SceneDetail`");
      _db.execSQL("DELETE FROM `SynchReportRM`");
      _db.execSQL("DELETE FROM `AdvSetting`");
      _db.execSQL("DELETE FROM `JsonDBEntity`");
      // Only reached if every DELETE succeeded. If any statement throws, this is skipped and
      // endTransaction rolls back all of the deletes.
      super.setTransactionSuccessful();
    } finally {
      // Runs on success and failure alike, so the transaction opened above is always ended before
      // the cleanup below.
      super.endTransaction();
      // Forces a full write-ahead-log checkpoint. The cursor's contents are not read; it is closed
      // at once so it is not left open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction in SQLite. If a caller had its own transaction
      // still open around this method, the file is left unshrunk rather than failing.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Returns the DBStatusDao for this database, creating it on first use. A non-null field is
   * returned without locking; otherwise the method locks this object and checks again, so two
   * threads that both saw null do not each build an instance. The implementation receives this
   * database object in its constructor.
   */
  @Override
  public DBStatusDao dbStatusDao() {
    // Fast path: once the volatile field is set, no lock is taken.
    if (_dBStatusDao != null) {
      return _dBStatusDao;
    } else {
      // Every DAO accessor locks the same object, so first calls to different accessors wait for
      // each other briefly, while later calls use the unlocked path.
      synchronized(this) {
        // The second check catches the case where another thread built the DAO while this one
        // waited for the lock.
        if(_dBStatusDao == null) {
          _dBStatusDao = new DBStatusDao_Impl(this);
        }
        return _dBStatusDao;
      }
    }
  }

  /**
   * Returns one DeviceDao_Impl bound to this database. It is created at most once, using the same
   * locked re-check as dbStatusDao().
   */
  @Override
  public DeviceDao deviceDao() {
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  /**
   * Returns the cached RemDeviceDao, building RemDeviceDao_Impl on the first call under the lock.
   */
  @Override
  public RemDeviceDao remDeviceDao() {
    if (_remDeviceDao != null) {
      return _remDeviceDao;
    } else {
      synchronized(this) {
        if(_remDeviceDao == null) {
          _remDeviceDao = new RemDeviceDao_Impl(this);
        }
        return _remDeviceDao;
      }
    }
  }

  /**
   * Returns the cached WifiDao. A WifiDao_Impl is created only when the field is still null inside
   * the synchronized block.
   */
  @Override
  public WifiDao wifiDao() {
    if (_wifiDao != null) {
      return _wifiDao;
    } else {
      synchronized(this) {
        if(_wifiDao == null) {
          _wifiDao = new WifiDao_Impl(this);
        }
        return _wifiDao;
      }
    }
  }

  /**
   * Returns the cached ActionsDao. Repeated calls return the identical instance.
   */
  @Override
  public ActionsDao actionsDao() {
    if (_actionsDao != null) {
      return _actionsDao;
    } else {
      synchronized(this) {
        if(_actionsDao == null) {
          _actionsDao = new ActionsDao_Impl(this);
        }
        return _actionsDao;
      }
    }
  }

  /**
   * Returns the cached EventRulesDao, creating EventRulesDao_Impl with this database on first use.
   */
  @Override
  public EventRulesDao eventRulesDao() {
    if (_eventRulesDao != null) {
      return _eventRulesDao;
    } else {
      synchronized(this) {
        if(_eventRulesDao == null) {
          _eventRulesDao = new EventRulesDao_Impl(this);
        }
        return _eventRulesDao;
      }
    }
  }

  /**
   * Returns the cached TimedRulesDao. The unlocked read covers every call after the first.
   */
  @Override
  public TimedRulesDao timedRulesDao() {
    if (_timedRulesDao != null) {
      return _timedRulesDao;
    } else {
      synchronized(this) {
        if(_timedRulesDao == null) {
          _timedRulesDao = new TimedRulesDao_Impl(this);
        }
        return _timedRulesDao;
      }
    }
  }

  /**
   * Returns the cached PropertyDao, built at most once under the lock on this object.
   */
  @Override
  public PropertyDao propertyDao() {
    if (_propertyDao != null) {
      return _propertyDao;
    } else {
      synchronized(this) {
        if(_propertyDao == null) {
          _propertyDao = new PropertyDao_Impl(this);
        }
        return _propertyDao;
      }
    }
  }

  /**
   * Returns the cached LocationDao, built lazily on the first call.
   */
  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  /**
   * Returns the cached SceneInfoDao. It is distinct from sceneDao(), and each has its own field
   * and implementation class.
   */
  @Override
  public SceneInfoDao sceneInfoDao() {
    if (_sceneInfoDao != null) {
      return _sceneInfoDao;
    } else {
      synchronized(this) {
        if(_sceneInfoDao == null) {
          _sceneInfoDao = new SceneInfoDao_Impl(this);
        }
        return _sceneInfoDao;
      }
    }
  }

  /**
   * Returns the cached SceneDao, creating SceneDao_Impl on first use.
   */
  @Override
  public SceneDao sceneDao() {
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_Impl(this);
        }
        return _sceneDao;
      }
    }
  }

  /**
   * Returns the cached SynchDao, built once and then reused.
   */
  @Override
  public SynchDao synchDao() {
    if (_synchDao != null) {
      return _synchDao;
    } else {
      synchronized(this) {
        if(_synchDao == null) {
          _synchDao = new SynchDao_Impl(this);
        }
        return _synchDao;
      }
    }
  }

  /**
   * Returns the cached AdvSynchDao. It is created inside the synchronized block only when still
   * null.
   */
  @Override
  public AdvSynchDao advSynchDao() {
    if (_advSynchDao != null) {
      return _advSynchDao;
    } else {
      synchronized(this) {
        if(_advSynchDao == null) {
          _advSynchDao = new AdvSynchDao_Impl(this);
        }
        return _advSynchDao;
      }
    }
  }

  /**
   * Returns the cached OperationStateDao, built with this database on the first call.
   */
  @Override
  public OperationStateDao operationStateDao() {
    if (_operationStateDao != null) {
      return _operationStateDao;
    } else {
      synchronized(this) {
        if(_operationStateDao == null) {
          _operationStateDao = new OperationStateDao_Impl(this);
        }
        return _operationStateDao;
      }
    }
  }

  /**
   * Returns the cached JSONDao. The accessor is named jsonDao while the field is _jSONDao; both
   * refer to the same lazily built JSONDao_Impl.
   */
  @Override
  public JSONDao jsonDao() {
    if (_jSONDao != null) {
      return _jSONDao;
    } else {
      synchronized(this) {
        if(_jSONDao == null) {
          _jSONDao = new JSONDao_Impl(this);
        }
        return _jSONDao;
      }
    }
  }
}
