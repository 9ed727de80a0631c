/*
 * Checks the storage layer's edge paths under Robolectric. Each test calls
 * StorageHandlerTest.restartStorage so that it works on a freshly initialised handler. The tests
 * cover lookups of keys that are absent, the migration-status row, migration from old Snappy
 * stores that are empty or unreadable, overwriting a stored action, and reading timed rules for
 * one property or for all.
 */
package com.jalbenix.app.quarkifihome.storage;

import static com.jalbenix.app.quarkifihome.storage.StorageHandlerTest.device;
import static com.jalbenix.app.quarkifihome.storage.StorageHandlerTest.restartStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbenix.app.quarkifihome.service.dao.ActionsStorage;
import com.jalbenix.app.quarkifihome.service.dao.TimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyJSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappySynchStorage;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageErrorPathsTest {

    @Test
    public void missingRowsReadAsNullOrEmptyAndTheStatusRowIsUpdatedInPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        restartStorage(app);
        StorageHandler storage = StorageHandler.getInstance();
        RoomDBManager room = RoomDBManager.getInstance(app);

        // The expected answers differ by store: null for a single missing row, false for an
        // unknown synch type, and empty lists for collections.
        assertNull(room.db.deviceDao().getDevice("nope"));
        assertNull(storage.getDeviceStorage().getDevice("nope"));
        assertNull(storage.getSceneStorage().getDevices("nope"));
        assertNull(storage.getSynchStorage().getLastSynch("mysynch"));
        assertNull(storage.getJSONStorage().getStorage("nope"));
        assertNull(storage.getActionsStorage().getAction("myhome", "nope"));
        assertFalse(storage.getAdvSettingStorage().getSynchType("nope"));
        assertTrue(storage.getLocationStorage().getLocations().isEmpty());
        // On a fresh store the empty property id finds nothing; the last test shows the same empty
        // id reading every property's rules.
        assertTrue(storage.getTimedRulesStorage().getAllTimedRules("").isEmpty());
        // Nothing is asserted here: removing an unknown remote device must simply not throw.
        storage.getRemDeviceStorage().removeRemDevice("nope");

        // setWifi first looks up (and finds no) stored connection, then keeps exactly one
        assertNull(storage.getWifiHandler().getWiFi());
        WiFiConnectionInfo wifi = new WiFiConnectionInfo();
        wifi.setSSID("home");
        storage.getWifiHandler().setWifi(wifi);
        assertEquals("home", storage.getWifiHandler().getWiFi().getSSID());

        // the migration mark is one row, updated when set again
        room.setDBMigrationStatus("false");
        // The string "false" must read back as the boolean false.
        assertFalse(room.getDBMigrationStatus());
        assertEquals(1, room.getRoomDBStatusStorage().getAllDBStatus().size());
    }

    @Test
    public void missingSnappyKeysDoNotStopTheMigration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the last table migrated; the wifi and synch stores before it have no entries
        new SnappyJSONStorage(app).setStorage("prefs", new JSONObject().put("theme", "dark"));

        restartStorage(app);

        assertEquals("dark", StorageHandler.getInstance().getJSONStorage().getStorage("prefs").getString("theme"));
        // After the migration the key is gone from the Snappy store and is found only through the
        // handler's JSON storage.
        assertNull(new SnappyJSONStorage(app).getStorage("prefs"));
        // The synch and WiFi stores had no entries at all, and they must read as null after the
        // migration.
        assertNull(new SnappySynchStorage(app).getLastSynch("mysynch"));
        assertNull(StorageHandler.getInstance().getWifiHandler().getWiFi());
    }

    @Test
    public void anUnreadableSnappyStoreStillLeavesStorageMigratedAndUsable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These three bytes are written to the file named "devices" in the app's files directory,
        // and the test expects that store to be unreadable.
        Files.write(new File(app.getFilesDir(), "devices").toPath(), new byte[]{1, 2, 3});
        // a readable store migrated after the unreadable one
        new SnappyJSONStorage(app).setStorage("prefs", new JSONObject().put("theme", "dark"));

        restartStorage(app);

        StorageHandler storage = StorageHandler.getInstance();
        // The migration is still marked done, even though one store could not be read.
        assertTrue(RoomDBManager.getInstance(app).getDBMigrationStatus());
        assertNotNull(storage.getJSONStorage());
        storage.getDeviceStorage().addDevice(device("dev-1", "Fan"));
        // The device added through the handler must be readable straight from Room's device table.
        assertEquals("Fan", RoomDBManager.getInstance(app).db.deviceDao().getDevice("dev-1").getName());
        // The store migrated after the unreadable one still arrives, which shows that the failure
        // did not stop the stores that follow it.
        assertEquals("dark", storage.getJSONStorage().getStorage("prefs").getString("theme"));
    }

    @Test
    public void updatingAStoredActionOverwritesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        restartStorage(app);
        ActionsStorage actions = StorageHandler.getInstance().getActionsStorage();
        actions.addActions(List.of(new Action("p1", "d1", "d1-k1-ON", "d1-k1-ON", "SWITCH-ON d1.k1")));
        // The update uses the same property and action ids, so the size of 1 that follows shows it
        // replaced the stored action rather than adding a second one.
        actions.updateActions(List.of(new Action("p1", "d1", "d1-k1-ON", "d1-k1-ON", "Lamp on")));
        assertEquals("Lamp on", actions.getAction("p1", "d1-k1-ON").getAction());
        assertEquals(1, actions.getAllActions().size());
    }

    @Test
    public void timedRulesAreReadForOnePropertyOrForAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        restartStorage(app);
        TimedRulesStorage rules = StorageHandler.getInstance().getTimedRulesStorage();
        // Two rules for different properties, p1 and p2.
        rules.addTimedRules(List.of(
                new TimedRule("p1", "r1", "Morning", "07:30", "1111111", 0, "d1-k1-ON", true, true),
                new TimedRule("p2", "r2", "Evening", "19:30", "1111111", 0, "d2-k1-ON", true, true)));
        List<TimedRule> p1 = rules.getTimedRules("p1");
        assertEquals(1, p1.size());
        assertEquals("r1", p1.get(0).getRuleId());
        // An empty property id reads the rules of every property, 2 here, while "p1" gives only
        // r1.
        assertEquals(2, rules.getTimedRules("").size());
    }
}
