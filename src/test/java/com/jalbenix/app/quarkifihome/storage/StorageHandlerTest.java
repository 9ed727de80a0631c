/*
 * Checks one full storage life cycle. Entries written to the old Snappy stores before the first
 * start are moved into Room once. Data added afterwards survives a restart, and a Snappy entry
 * added after the migration stays where it is. The helpers device and restartStorage are imported
 * by the error-path tests too. restartStorage uses reflection, so it depends on a static field
 * named "instance" in both RoomDBManager and StorageHandler, and on DeviceCache keeping its data
 * in Map fields.
 */
package com.jalbenix.app.quarkifihome.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyAdvSynchStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyDeviceStorage;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class StorageHandlerTest {

    @Test
    public void freshInstallMigratesSnappyOnceAndWhatIsStoredComesBackAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn cloud = new CloudStandIn();
        // start(0) returns the bound port, which becomes the base URL the app uses.
        AppHost.pointAtThisMachine("http://127.0.0.1:" + cloud.start(0));
        try {
            // The old stores are filled before the gateway starts, so the first initialise has
            // something to migrate.
            SnappyDeviceStorage oldStore = new SnappyDeviceStorage(app);
            oldStore.addDevice(device("old-1", "Hall lamp"));
            new SnappyAdvSynchStorage(app).setSynchType("prop-1", true);

            AppHost.startGateway();
            // the gateway's start ends by adding the sync listener; let it finish before the restart
            AppHost.waitFor(() -> AppHost.storeListeners().stream()
                    .anyMatch(l -> l.getClass().getName().contains("SynchManager")), 20000);
            RoomDBManager room = RoomDBManager.getInstance(app);
            assertTrue(room.getDBMigrationStatus());
            // A single status row after the first migration.
            assertEquals(1, room.getRoomDBStatusStorage().getAllDBStatus().size());
            assertEquals("Hall lamp", room.db.deviceDao().getDevice("old-1").getName());
            // The migration empties the Snappy device store: old-1 now lives only in Room.
            assertTrue(new SnappyDeviceStorage(app).getDevices().isEmpty());
            assertTrue(StorageHandler.getInstance().getAdvSettingStorage().getSynchType("prop-1"));

            StorageHandler storage = StorageHandler.getInstance();
            storage.getDeviceStorage().addDevice(device("dev-1", "Fan"));
            storage.getLocationStorage().addLocation("loc-1", "{\"name\":\"Kitchen\"}");
            storage.getSceneInfoStorage().addScene("sc-1", new Scene("sc-1", "{\"name\":\"Movie\"}"));
            storage.getEventRulesStorage().addEventRule(
                    new EventRule("myhome", "r-1", "Night", "WHEN SWITCH-ON d1.k1 TRIGGER a1", true));
            // left in the old store after the migration: a later start must not move it
            oldStore.addDevice(device("late-1", "Porch"));

            restartStorage(app);

            storage = StorageHandler.getInstance();
            List<Device> devices = storage.getDeviceStorage().getDevices();
            // Two devices are expected: old-1 from the migration and dev-1 added later; late-1
            // must not be among them.
            assertEquals(2, devices.size());
            assertTrue(devices.stream().anyMatch(d -> d.getDeviceId().equals("dev-1") && d.getName().equals("Fan")));
            assertEquals(List.of("{\"name\":\"Kitchen\"}"), storage.getLocationStorage().getLocations());
            List<Scene> scenes = storage.getSceneInfoStorage().getAllScenes();
            assertEquals("sc-1", scenes.get(0).getSceneId());
            assertEquals("{\"name\":\"Movie\"}", scenes.get(0).getScene());
            List<EventRule> rules = storage.getEventRulesStorage().getAllEventRules();
            assertEquals("r-1", rules.get(0).getRuleId());
            assertEquals("WHEN SWITCH-ON d1.k1 TRIGGER a1", rules.get(0).getRule());
            assertNull(RoomDBManager.getInstance(app).db.deviceDao().getDevice("late-1"));
            // late-1 is the only Snappy entry, since old-1 was moved out by the migration.
            assertEquals(1, new SnappyDeviceStorage(app).getDevices().size());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            cloud.stop();
        }
    }

    /**
     * Builds a minimal device with a fixed type, SWITCH1; only the id and name vary.
     */
    static Device device(String id, String name) {
        Device device = new Device();
        device.setDeviceId(id);
        device.setName(name);
        device.setDeviceType("SWITCH1");
        return device;
    }

    /** A new start of the storage: closes the Room file, drops the singletons and the cache, initialises again. */
    static void restartStorage(Application app) throws Exception {
        Field room = RoomDBManager.class.getDeclaredField("instance");
        room.setAccessible(true);
        // A null field means no Room manager is open, so shutdown is skipped and only the handler
        // is replaced.
        if (room.get(null) != null) {
            StorageHandler.getInstance().shutdown();
            // The singleton field is cleared after shutdown, so the closed manager is not left in
            // it.
            room.set(null, null);
        }
        Constructor<StorageHandler> constructor = StorageHandler.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // A new handler, made through its private constructor, replaces the singleton, so
        // initialize works on an object with nothing left from the previous start.
        setStatic(StorageHandler.class, "instance", constructor.newInstance());
        // Only the Map fields of the existing cache instance are emptied; its other fields and the
        // instance itself stay as they are.
        for (Field f : DeviceCache.class.getDeclaredFields()) {
            if (Map.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                ((Map<?, ?>) f.get(DeviceCache.getInstance())).clear();
            }
        }
        // Initialise runs last, after every reset, so it starts from no open database, a new
        // handler and an empty cache.
        StorageHandler.getInstance().initialize(app);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The field is static, so set is given null as its target.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
