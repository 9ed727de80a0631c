package com.jalbenix.app.quarkifihome.service.dao.controller;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.ActionsStorage;
import com.jalbenix.app.quarkifihome.service.dao.AdvSettingStorage;
import com.jalbenix.app.quarkifihome.service.dao.DeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.EventRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.JSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.LocationStorage;
import com.jalbenix.app.quarkifihome.service.dao.PropertyStorage;
import com.jalbenix.app.quarkifihome.service.dao.RemDeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.SceneInfoStorage;
import com.jalbenix.app.quarkifihome.service.dao.SceneStorage;
import com.jalbenix.app.quarkifihome.service.dao.SynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.TimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyActionsStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyAdvSynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyDeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyEventRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyJSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyLocationStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyPropertyStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappySceneInfoStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappySceneStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappySynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyTimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyWifiStorage;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.snappydb.SnappydbException;

import java.util.List;

/* handles all DB storage access mechanism
* during intial setup of the application, based on db migration status keeps proper storage references */
public class StorageHandler {
    /**
     * The instance is created eagerly when the class loads. All storage fields stay null until
     * initialize has run.
     */
    private static StorageHandler instance = new StorageHandler();
    private DeviceStorage deviceStorage;
    private WifiHandler wifiHandler;
    private ActionsStorage actionsStorage;
    private EventRulesStorage eventRulesStorage;
    private TimedRulesStorage timedRulesStorage;
    private SceneStorage sceneStorage;
    private PropertyStorage propertyStorage;
    private LocationStorage locationStorage;
    private SynchStorage synchStorage;
    private SceneInfoStorage sceneInfoStorage;
    private RemDeviceStorage remDeviceStorage;
    private AdvSettingStorage advSettingStorage;
    private JSONStorage jsonStorage;
    private RoomDBManager roomDBManager;
    /**
     * This flag is true only while migrateToRoom is running. It is volatile so other threads
     * polling it see the change without locking.
     */
    public volatile boolean migrationProcessOn = false;

    private StorageHandler() {
    }

    // get singleton instance
    public static StorageHandler getInstance() {
        return instance;
    }

    // migrate all existing snappy db tables to corresponding room db tables
    // called only while the room db migration status is not yet set
    // this fn helps to retain existing data
    private void migrateToRoom(Context context) {
        try {
            DeviceStorage snappyDeviceStorage;
            WifiHandler snappyWifiStorage;
            ActionsStorage snappyActionsStorage;
            EventRulesStorage snappyEventRulesStorage;
            TimedRulesStorage snappyTimedRulesStorage;
            PropertyStorage snappyPropertyStorage;
            LocationStorage snappyLocationStorage;
            SceneInfoStorage snappySceneInfoStorage;
            SceneStorage snappySceneStorage;
            SynchStorage snappySynchStorage;
            AdvSettingStorage snappyAdvSettingStorage;
            JSONStorage snappyJSONStorage;

            // start migration
            try {
                String dbAccessCat = "RemDevice";
                // No snappy data is read for this table. Only the room storage reference is set
                // up, and it comes before the other tables.
                remDeviceStorage = roomDBManager.getRoomRemDeviceStorage();    // need to init at first
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate Device table
                dbAccessCat = "Device";
                snappyDeviceStorage = new SnappyDeviceStorage(context);
                List<Device> deviceList = snappyDeviceStorage.getDevices();
                deviceStorage = roomDBManager.getRoomDeviceStorage();
                // Each device is added to room before it is removed from snappy, one record at a
                // time. The other tables mostly read the whole list, write it to room and then
                // call removeAll, so a failed room write leaves the old data for the next start.
                for (Device deviceInfo : deviceList) {
                    deviceStorage.addDevice(deviceInfo);
                    snappyDeviceStorage.removeDevice(deviceInfo);
                }
                snappyDeviceStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate WiFiConnectionInfo table
                dbAccessCat = "WiFiConnectionInfo";
                snappyWifiStorage = new SnappyWifiStorage(context);
                WiFiConnectionInfo wiFiConnectionInfo = snappyWifiStorage.getWiFi();
                wifiHandler = roomDBManager.getRoomWifiStorage();
                // A null value means no wifi info was stored, so the room table is left empty. The
                // snappy side is cleared either way.
                if (wiFiConnectionInfo != null) {
                    wifiHandler.setWifi(wiFiConnectionInfo);
                }
                snappyWifiStorage.removeAll();
                snappyWifiStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate Action table
                dbAccessCat = "Action";
                snappyActionsStorage = new SnappyActionsStorage(context);
                List<Action> actionList = snappyActionsStorage.getAllActions();
                actionsStorage = roomDBManager.getRoomActionsStorage();
                actionsStorage.addActions(actionList);
                snappyActionsStorage.removeAll();
                snappyActionsStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate EventRules table
                dbAccessCat = "EventRule";
                snappyEventRulesStorage = new SnappyEventRulesStorage(context);
                List<EventRule> eventRuleList = snappyEventRulesStorage.getAllEventRules();
                eventRulesStorage = roomDBManager.getRoomEventRulesStorage();
                for (EventRule ruleInfo : eventRuleList) {
                    eventRulesStorage.addEventRule(ruleInfo);
                }
                snappyEventRulesStorage.removeAll();
                snappyEventRulesStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate TimedRules table
                dbAccessCat = "TimedRule";
                snappyTimedRulesStorage = new SnappyTimedRulesStorage(context);
                List<TimedRule> timedRuleList = snappyTimedRulesStorage.getAllTimedRules("");
                timedRulesStorage = roomDBManager.getRoomTimedRulesStorage();
                timedRulesStorage.addTimedRules(timedRuleList);
                snappyTimedRulesStorage.removeAll();
                snappyTimedRulesStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate Property table
                dbAccessCat = "Property";
                snappyPropertyStorage = new SnappyPropertyStorage(context);
                List<Property> pList = snappyPropertyStorage.getAllProperty();
                propertyStorage = roomDBManager.getRoomPropertyStorage();
                // null means the store could not be read
                if (pList != null)
                for (Property propertyInfo : pList) {
                    // Every property is written under the single key "myhome". Other code reading
                    // properties from room has to use the same key.
                    propertyStorage.setProperty("myhome", propertyInfo);
                }
                snappyPropertyStorage.removeAll();
                snappyPropertyStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate Location table
                dbAccessCat = "Location";
                snappyLocationStorage = new SnappyLocationStorage(context);
                List<String> locationList = snappyLocationStorage.getLocations();
                locationStorage = roomDBManager.getRoomLocationStorage();
                for (String s : locationList) {
                    // Each stored location string is passed as both arguments.
                    locationStorage.addLocation(s, s);
                }
                snappyLocationStorage.removeAll();
                snappyLocationStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate Scene table
                dbAccessCat = "Scene";
                snappySceneInfoStorage = new SnappySceneInfoStorage(context);
                List<Scene> sceneList = snappySceneInfoStorage.getAllScenes();
                sceneInfoStorage = roomDBManager.getRoomSceneInfoStorage();
                for (Scene sceneInfo : sceneList) {
                    // The scene id is used as the room key for its scene.
                    sceneInfoStorage.addScene(sceneInfo.getSceneId(), sceneInfo);
                }
                snappySceneInfoStorage.removeAll();
                snappySceneInfoStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate SceneDetail table
                dbAccessCat = "SceneDetail";
                snappySceneStorage = new SnappySceneStorage(context);
                List<SceneDetail> sceneDetailList = snappySceneStorage.getAllSceneDetails();
                sceneStorage = roomDBManager.getRoomSceneStorage();
                for (SceneDetail sceneDetail : sceneDetailList) {
                    // Devices are stored under the scene id of their detail row, which links them
                    // to the scene info written above.
                    sceneStorage.setDevices(sceneDetail.getSceneId(), sceneDetail.getDevices());
                    snappySceneStorage.removeScene(sceneDetail.getSceneId());
                }
                snappySceneStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate SynchReport table
                dbAccessCat = "SynchReport";
                snappySynchStorage = new SnappySynchStorage(context);
                // The last synch report is read and written under the key "mysynch", and both
                // reads and writes must use that same key. A null report means none was saved, and
                // then nothing is written to room.
                SynchReport lastSynchReport = snappySynchStorage.getLastSynch("mysynch");
                synchStorage = roomDBManager.getRoomSynchStorage();
                if (lastSynchReport != null) {
                    synchStorage.setLastSynch("mysynch", lastSynchReport);
                }
                snappySynchStorage.removeLastSynch();
                snappySynchStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate AdvSetting table
                dbAccessCat = "AdvSetting";
                snappyAdvSettingStorage = new SnappyAdvSynchStorage(context);
                List<AdvSetting> advSettingList = snappyAdvSettingStorage.getAllSynchType();
                advSettingStorage = roomDBManager.getRoomAdvSynchStorage();
                // Here each setting is written to room first and only then removed from snappy.
                // null means the store could not be read
                if (advSettingList != null)
                for (AdvSetting setting : advSettingList) {
                    advSettingStorage.setSynchType(setting.getSynchId(), setting.isSynch());
                    snappyAdvSettingStorage.removeSynchType(setting.getSynchId());
                }
                snappyAdvSettingStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");

                // migrate JsonDBEntity table
                dbAccessCat = "JsonDBEntity";
                snappyJSONStorage = new SnappyJSONStorage(context);
                List<JsonDBEntity> entityList = snappyJSONStorage.getAllStorage();
                jsonStorage = roomDBManager.getRoomJSONStorage();
                // Same as the settings above: each entry is copied to room before it is removed
                // from snappy.
                // null means the store could not be read
                if (entityList != null)
                for (JsonDBEntity entity : entityList) {
                    jsonStorage.setStorage(entity.getJsonId(), entity.getJsonObject());
                    snappyJSONStorage.removeStorage(entity.getJsonId());
                }

                snappyJSONStorage.shutdown();
                Log.i("DB migration", dbAccessCat + " table migration complete");
                Log.i("DB migration", "All tables are migrated");
                // Only a migration that reached every table is marked over; otherwise the next
                // start runs it again on what the old store still holds.
                roomDBManager.setDBMigrationStatus("true"); // migration process is over
            }
            catch (SnappydbException spe) {
                Log.e("Snappy Device DB", " Failed to create db " + spe.getMessage());
            }
        } finally {
            // If the try stopped early, some storage fields were never assigned. The checks below
            // fill each one from room so the getters never hand out null after this method runs.
            if (deviceStorage == null) {
                deviceStorage = roomDBManager.getRoomDeviceStorage();
            }

            if (remDeviceStorage == null) {
                remDeviceStorage = roomDBManager.getRoomRemDeviceStorage();
            }

            if (wifiHandler == null) {
                wifiHandler = roomDBManager.getRoomWifiStorage();
            }

            if (actionsStorage == null) {
                actionsStorage = roomDBManager.getRoomActionsStorage();
            }

            if (eventRulesStorage == null) {
                eventRulesStorage = roomDBManager.getRoomEventRulesStorage();
            }

            if (timedRulesStorage == null) {
                timedRulesStorage = roomDBManager.getRoomTimedRulesStorage();
            }

            if (propertyStorage == null) {
                propertyStorage = roomDBManager.getRoomPropertyStorage();
            }

            if (locationStorage == null) {
                locationStorage = roomDBManager.getRoomLocationStorage();
            }

            if (sceneInfoStorage == null) {
                sceneInfoStorage = roomDBManager.getRoomSceneInfoStorage();
            }

            if (sceneStorage == null) {
                sceneStorage = roomDBManager.getRoomSceneStorage();
            }

            if (synchStorage == null) {
                synchStorage = roomDBManager.getRoomSynchStorage();
            }

            if (advSettingStorage == null) {
                advSettingStorage = roomDBManager.getRoomAdvSynchStorage();
            }

            if (jsonStorage == null) {
                jsonStorage = roomDBManager.getRoomJSONStorage();
            }

        }
    }

    // set up room db storage references, migrating snappy db data first if not yet done
    public void initialize(Context context) {
        try {
            // create or open room db
            roomDBManager = RoomDBManager.getInstance(context);

            // A false status means snappy data may still exist, so the migration path is taken.
            // That path sets room references as a side effect and sets the status once every
            // table is copied, so this branch runs again only after a migration that stopped early.
            if (!RoomDBManager.getInstance(context).getDBMigrationStatus()) {
                Log.i("StorageHandler", "snappyDB to be migrated to roomDB. Initiate migration process");
                try {
                    migrationProcessOn = true;
                    migrateToRoom(context);
                } finally {
                    migrationProcessOn = false;
                }
            } else {
                // The status was already set, so the snappy stores are never opened here. Only
                // room storage references are taken.
                Log.i("StorageHandler", "DB already migrated to roomDB. Normal init");
                deviceStorage = roomDBManager.getRoomDeviceStorage();
                remDeviceStorage = roomDBManager.getRoomRemDeviceStorage();
                wifiHandler = roomDBManager.getRoomWifiStorage();
                actionsStorage = roomDBManager.getRoomActionsStorage();
                eventRulesStorage = roomDBManager.getRoomEventRulesStorage();
                timedRulesStorage = roomDBManager.getRoomTimedRulesStorage();
                propertyStorage = roomDBManager.getRoomPropertyStorage();
                locationStorage = roomDBManager.getRoomLocationStorage();
                sceneInfoStorage = roomDBManager.getRoomSceneInfoStorage();
                sceneStorage = roomDBManager.getRoomSceneStorage();
                synchStorage = roomDBManager.getRoomSynchStorage();
                advSettingStorage = roomDBManager.getRoomAdvSynchStorage();
                jsonStorage = roomDBManager.getRoomJSONStorage();
            }
        } catch (java.lang.Exception ex) {
            Log.e("Room DB", "AB-> Failed to create db " + ex.getMessage());
        }

        // This runs even when the try above failed. In that case deviceStorage may still be null,
        // or may still hold a value from an earlier call.
        DeviceStore.getInstance().initialize(deviceStorage);
    }

    // shut down the room db manager
    public void shutdown() {
        roomDBManager.shutdown();
    }

    // get actions storage
    public ActionsStorage getActionsStorage() {
        return actionsStorage;
    }

    // get advanced settings storage
    public AdvSettingStorage getAdvSettingStorage() {
        return advSettingStorage;
    }

    // get device storage, lookup DB. not the deviceStore
    public DeviceStorage getDeviceStorage() {
        return deviceStorage;
    }

    // get event rules storage
    public EventRulesStorage getEventRulesStorage() {
        return eventRulesStorage;
    }

    public JSONStorage getJSONStorage() {
        return jsonStorage;
    }

    // get location storage
    public LocationStorage getLocationStorage() {
        return locationStorage;
    }

    // get property storage
    public PropertyStorage getPropertyStorage() {
        return propertyStorage;
    }

    // get remdev storage
    public RemDeviceStorage getRemDeviceStorage() {
        return remDeviceStorage;
    }

    // get scene info storage
    public SceneInfoStorage getSceneInfoStorage() {
        return sceneInfoStorage;
    }

    // get scene storage
    public SceneStorage getSceneStorage() {
        return sceneStorage;
    }

    // get synch storage
    public SynchStorage getSynchStorage() {
        return synchStorage;
    }

    // get timed rule storage
    public TimedRulesStorage getTimedRulesStorage() {
        return timedRulesStorage;
    }

    // get wifi storage
    public WifiHandler getWifiHandler() {
        return wifiHandler;
    }
}
