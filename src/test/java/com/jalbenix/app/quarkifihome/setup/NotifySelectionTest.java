/*
 * Checks that per-switch notification choices made on DeviceNotifySelection are saved in local
 * JSON storage under NOTIF-<id> and then reach the signed-in user's cloud preferences. A device
 * that already has the home key is discovered, and the test signs in so that the sync has a user
 * id. It then reaches the screen through the device list and DeviceSetup's menu. The cloud store
 * is read only inside a lock on the cloud object, because the app writes to it from other threads.
 */
package com.jalbenix.app.quarkifihome.setup;

import static com.jalbenix.app.quarkifihome.setup.SetupRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.DeviceNotifySelection;
import com.jalbenix.app.quarkifihome.activity.DeviceSetup;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Per-output notifications of a device: chosen on DeviceNotifySelection, kept, synced to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class NotifySelectionTest {
    /**
     * A new rig for each test instance.
     */
    final SetupRig rig = new SetupRig();

    /**
     * Stops the device and cloud servers even when the test fails.
     */
    @After
    public void stop() {
        rig.stop();
    }

    @Test
    public void choicesAreSavedAndReachTheCloud() throws Exception {
        rig.start();
        // The five-argument form passes the loopback address and rig.home's key, so rig.start must
        // run first.
        rig.devices.addDevice("SWITCH4", "4242", "{}", "127.0.0.1", rig.home.getKey());
        rig.devices.start();
        // Discovering the device before the list opens lets tapRow find the row showing 4242.
        rig.discover("4242");
        DeviceManager list = SetupRig.openDeviceList();
        // The cloud preferences checked below are kept under the user id that sign-in returns.
        String userId = SetupRig.signIn(list);
        SetupRig.tapRow(list, "4242");
        DeviceSetup setup = Robolectric.buildActivity(DeviceSetup.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The change_notif menu item starts the notification screen, and its intent is taken from
        // the shadow.
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.change_notif));
        Intent next = shadowOf(setup).getNextStartedActivity();
        DeviceNotifySelection screen = Robolectric.buildActivity(DeviceNotifySelection.class, next).setup().get();
        ViewGroup rows = screen.findViewById(R.id.swxholder);
        // Four rows are expected, and rows 0 to 2 map to switch_1 to switch_3 in the stored JSON.
        assertEquals(4, rows.getChildCount());
        // switch 1: notify on; switch 3 (the high-power channel, on by default): high power off
        ((Switch) ((ViewGroup) rows.getChildAt(0)).getChildAt(2)).setChecked(true);
        ViewGroup third = (ViewGroup) rows.getChildAt(2);
        // In a row, child 3 toggles high power and child 4 is the label that reports the result.
        third.getChildAt(3).performClick();
        assertEquals("High Power Notifications Disabled", ((TextView) third.getChildAt(4)).getText().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        // Saving finishes the screen at once, so storage can be read straight after.
        assertTrue(screen.isFinishing());

        JSONObject kept = StorageHandler.getInstance().getJSONStorage().getStorage("NOTIF-4242");
        assertTrue(kept.getJSONObject("switch_1").getBoolean("notif"));
        // switch_2 was left untouched and stays off.
        assertFalse(kept.getJSONObject("switch_2").getBoolean("notif"));
        // switch_3's notify flag is true even though only its high-power toggle was changed.
        assertTrue(kept.getJSONObject("switch_3").getBoolean("notif"));
        assertFalse(kept.getJSONObject("switch_3").getBoolean("highpwr"));
        // The cloud sync runs in the background, so the test polls under the cloud's lock until
        // the key arrives.
        waitUntil(() -> {
            synchronized (rig.cloud) {
                return rig.cloud.store(userId).preferences.containsKey("NOTIF-4242");
            }
        }, 10000);
        JSONObject synced;
        synchronized (rig.cloud) {
            // The value is rebuilt from its string while the lock is held, so the assertions run
            // on a separate JSONObject.
            synced = new JSONObject(rig.cloud.store(userId).preferences.get("NOTIF-4242").toString());
        }
        assertTrue(synced.getJSONObject("switch_1").getBoolean("notif"));
        assertFalse(synced.getJSONObject("switch_3").getBoolean("highpwr"));
    }
}
