package com.jalbenix.app.quarkifihome.storage;

import static com.jalbenix.app.quarkifihome.storage.StorageHandlerTest.device;
import static com.jalbenix.app.quarkifihome.storage.StorageHandlerTest.restartStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappyJSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.snappyimpl.SnappySynchStorage;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageErrorPathsTest {

    @Test
    public void missingRowsReadAsNullOrEmptyAndTheStatusRowIsUpdatedInPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        restartStorage(app);
        StorageHandler storage = StorageHandler.getInstance();
        RoomDBManager room = RoomDBManager.getInstance(app);

        assertNull(room.db.deviceDao().getDevice("nope"));
        assertNull(storage.getDeviceStorage().getDevice("nope"));
        assertNull(storage.getSceneStorage().getDevices("nope"));
        assertNull(storage.getSynchStorage().getLastSynch("mysynch"));
        assertNull(storage.getJSONStorage().getStorage("nope"));
        assertNull(storage.getActionsStorage().getAction("myhome", "nope"));
        assertFalse(storage.getAdvSettingStorage().getSynchType("nope"));
        assertTrue(storage.getLocationStorage().getLocations().isEmpty());
        assertTrue(storage.getTimedRulesStorage().getAllTimedRules("").isEmpty());
        storage.getRemDeviceStorage().removeRemDevice("nope");

        // setWifi first looks up (and finds no) stored connection, then keeps exactly one
        assertNull(storage.getWifiHandler().getWiFi());
        WiFiConnectionInfo wifi = new WiFiConnectionInfo();
        wifi.setSSID("home");
        storage.getWifiHandler().setWifi(wifi);
        assertEquals("home", storage.getWifiHandler().getWiFi().getSSID());

        // the migration mark is one row, updated when set again
        room.setDBMigrationStatus("false");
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
        assertNull(new SnappyJSONStorage(app).getStorage("prefs"));
        assertNull(new SnappySynchStorage(app).getLastSynch("mysynch"));
        assertNull(StorageHandler.getInstance().getWifiHandler().getWiFi());
    }

    @Test
    public void anUnreadableSnappyStoreStillLeavesStorageMigratedAndUsable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "devices").toPath(), new byte[]{1, 2, 3});

        restartStorage(app);

        StorageHandler storage = StorageHandler.getInstance();
        assertTrue(RoomDBManager.getInstance(app).getDBMigrationStatus());
        assertNotNull(storage.getJSONStorage());
        storage.getDeviceStorage().addDevice(device("dev-1", "Fan"));
        assertEquals("Fan", RoomDBManager.getInstance(app).db.deviceDao().getDevice("dev-1").getName());
    }
}
