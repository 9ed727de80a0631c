/*
 * Owns the app's single Room database and one storage wrapper per table group, and hands them to
 * the rest of the service layer. getInstance creates the manager on first use, and its constructor
 * calls initialize, which builds the database and then the storage objects. The same step seeds
 * DeviceStore with the device storage. Once that is done, callers fetch storages through the
 * getters. The migration-flag methods read and write one key/value row, "dbMigrated", through the
 * DBStatus storage. shutdown closes the shared database.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomActionsStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomAdvSynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomDBStatusStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomDeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomEventRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomJSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomLocationStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomPropertyStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomRemDeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomSceneInfoStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomSceneStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomSynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomTimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl.RoomWifiStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.DBStatus;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;

public class RoomDBManager {

    /**
     * Lazily created shared manager. Only the Context of the first getInstance call is used; later
     * calls return this object whatever context they pass.
     */
    private static RoomDBManager instance = null;

    /**
     * Built by initialize, and stays null if the Room build throws. It is public so callers can
     * reach DAOs directly, alongside the storage getters.
     */
    public AppDatabase db;

    /**
     * Creates the manager on the first call only. Each later call skips construction, and
     * therefore skips initialize.
     */
    public static RoomDBManager getInstance(Context context) {
        if(instance == null) {
            instance = new RoomDBManager(context);
        }
        return instance;
    }

    public RoomDBManager(Context context){
        initialize(context);
    }

    private RoomDBStatusStorage dbStatusStorage;
    private RoomDeviceStorage deviceStorage;
    private RoomRemDeviceStorage remDeviceStorage;
    private RoomWifiStorage wifiStorage;
    private RoomActionsStorage actionsStorage;
    private RoomEventRulesStorage eventRulesStorage;
    private RoomTimedRulesStorage timedRulesStorage;
    private RoomPropertyStorage propertyStorage;
    private RoomLocationStorage locationStorage;
    private RoomSceneStorage sceneStorage;
    private RoomSceneInfoStorage sceneInfoStorage;
    private RoomSynchStorage synchStorage;
    private RoomAdvSynchStorage advSynchStorage;
    private RoomJSONStorage jsonStorage;

    /**
     * The db null check makes a repeated call a no-op once the database exists. So the storages
     * and the DeviceStore seeding happen at most once per successful build.
     */
    public void initialize(Context context) {
//      initialize room DB

        if(db == null) {
            try {
                // allowMainThreadQueries lets DAO calls run on the UI thread; without it Room
                // throws IllegalStateException for queries made there.
                db = Room
                        .databaseBuilder(context, AppDatabase.class, "qcenz-db")
                        .addCallback(new RoomDatabase.Callback() {
                            @Override
                            public void onCreate(@NonNull SupportSQLiteDatabase db) {
                                super.onCreate(db);
                                Log.e("RoomDBManager","Room DB is ready!");
                            }
                        })
                        .allowMainThreadQueries()
                        .build();
            } catch (Exception ex) {
                // Build failures are logged and not rethrown, so construction continues with db
                // still null.
                Log.e("RoomDBManager","Failed to initialize Room DB " + ex.getMessage());
            }
            // The storages are built only after the database build attempt. Each one receives the
            // same Context that was passed to initialize.
            dbStatusStorage = new RoomDBStatusStorage(context);
            deviceStorage = new RoomDeviceStorage(context);
            remDeviceStorage = new RoomRemDeviceStorage(context);
            wifiStorage = new RoomWifiStorage(context);
            actionsStorage = new RoomActionsStorage(context);
            eventRulesStorage = new RoomEventRulesStorage(context);
            timedRulesStorage = new RoomTimedRulesStorage(context);
            propertyStorage = new RoomPropertyStorage(context);
            locationStorage = new RoomLocationStorage(context);
            sceneStorage = new RoomSceneStorage(context);
            sceneInfoStorage = new RoomSceneInfoStorage(context);
            synchStorage = new RoomSynchStorage(context);
            advSynchStorage = new RoomAdvSynchStorage(context);
            jsonStorage = new RoomJSONStorage(context);

            // Must run after deviceStorage is assigned, because DeviceStore is handed that exact
            // object as its backing storage.
            DeviceStore.getInstance().initialize(deviceStorage);
        }
    }

    public void shutdown(){
        db.close();
    }

    /**
     * Returns true only when a "dbMigrated" row exists and its value is "true" in any letter case.
     * Boolean.valueOf maps "TRUE" to true, but "yes", "1" or a null value to false. A missing row
     * also yields false.
     */
    public boolean getDBMigrationStatus(){
        Boolean status = false;
        Log.i("RoomDBManager migration", "Check DB migration state on init");
        // The row is looked up twice, once for the null check and once to read it.
        if(dbStatusStorage.getDBStatus("dbMigrated")!= null) {
            DBStatus dbStatus = dbStatusStorage.getDBStatus("dbMigrated");
            status = Boolean.valueOf(dbStatus.getValue());
        }

        return status;
    }

    /**
     * Writes the flag as an upsert. An existing "dbMigrated" row is modified; otherwise a new one
     * is added. The string is stored as given, so only "true" in some case reads back as true from
     * getDBMigrationStatus.
     */
    public void setDBMigrationStatus(String value){
        Log.i("RoomDBManager migration", "Change DB migration state to " + value);
        DBStatus dbStatus = new DBStatus();
        dbStatus.setKey("dbMigrated");
        dbStatus.setValue(value);
        if(dbStatusStorage.getDBStatus("dbMigrated")!= null) {
            dbStatusStorage.modifyDBStatus(dbStatus);
        } else dbStatusStorage.addDBStatus(dbStatus);
    }

    public RoomActionsStorage getRoomActionsStorage() {
        return actionsStorage;
    }

    public RoomAdvSynchStorage getRoomAdvSynchStorage() {
        return advSynchStorage;
    }

    public RoomDBStatusStorage getRoomDBStatusStorage() {
        return dbStatusStorage;
    }

    public RoomDeviceStorage getRoomDeviceStorage() {
        return deviceStorage;
    }

    public RoomEventRulesStorage getRoomEventRulesStorage() {
        return eventRulesStorage;
    }

    public RoomJSONStorage getRoomJSONStorage() {
        return jsonStorage;
    }

    public RoomLocationStorage getRoomLocationStorage() {
        return locationStorage;
    }

    public RoomPropertyStorage getRoomPropertyStorage() {
        return propertyStorage;
    }

    public RoomRemDeviceStorage getRoomRemDeviceStorage() {
        return remDeviceStorage;
    }

    public RoomSceneInfoStorage getRoomSceneInfoStorage() {
        return sceneInfoStorage;
    }

    public RoomSceneStorage getRoomSceneStorage() {
        return sceneStorage;
    }

    public RoomSynchStorage getRoomSynchStorage() {
        return synchStorage;
    }

    public RoomTimedRulesStorage getRoomTimedRulesStorage() {
        return timedRulesStorage;
    }

    public RoomWifiStorage getRoomWifiStorage() {
        return wifiStorage;
    }

}
