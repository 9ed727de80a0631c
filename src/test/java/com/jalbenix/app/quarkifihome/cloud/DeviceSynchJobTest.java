/*
 * One Robolectric test follows a discovered switch through add, rename, a manual full sync from
 * SynchView, and delete. At each step it checks the device record in the cloud and the report the
 * phone stores under "mysynch". The static helpers lastReport and cloudDevice return empty values
 * instead of null, so the waits here and in DeviceStateSynchTest and PushMessageTest can poll them
 * safely. The text and button helpers read and press SynchView's widgets.
 */
package com.jalbenix.app.quarkifihome.cloud;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.SynchView;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSynchJobTest {

    @Test
    public void addedRenamedAndDeletedDevicesReachTheCloudAndSynchViewShowsTheLastReport() throws Exception {
        CloudSetup s = new CloudSetup().start();
        String home = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();

        s.discover("SWITCH2", "542721");
        // The add reaches the cloud with the home's propertyId and the signed-in user as ownerId,
        // as asserted next.
        AppHost.waitFor(() -> s.cloudHas("542721"), 20000);
        JSONObject stored = cloudDevice(s, "542721");
        assertEquals(home, stored.getString("propertyId"));
        assertEquals(s.userId, stored.getString("ownerId"));
        // Waits for the queued sync jobs, so the report read next belongs to the add.
        CloudSetup.settle();
        assertEquals(1, lastReport().getDevicesAdded());

        // renamed and placed the way DeviceSetup saves it
        Device d = StorageHandler.getInstance().getDeviceStorage().getDevice("542721");
        d.setName("Desk");
        d.setDeviceLocation("Study");
        d.setDeviceInfo("{\"switch_1\":\"Lamp\",\"switch_2\":\"Fan\"}");
        // A synch state of 0 marks the device as changed. It is saved both to storage and to
        // DeviceStore, and the wait on the cloud name shows that the update went up.
        d.setSynchState(0);
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
        DeviceStore.getInstance().updateDevice(d);
        AppHost.waitFor(() -> "Desk".equals(cloudDevice(s, "542721").optString("name")), 20000);
        CloudSetup.settle();
        assertEquals("Study", cloudDevice(s, "542721").getString("deviceLocation"));
        // The flat switch labels set on the phone land under "extra" in the cloud's deviceInfo.
        assertEquals("Lamp", cloudDevice(s, "542721").getJSONObject("deviceInfo").getJSONObject("extra").getString("switch_1"));

        // the sync screen shows the report of that last sync, then runs a full sync on a tap
        SynchView view = Robolectric.buildActivity(SynchView.class).setup().get();
        // The screen fills in the stored last report: one device modified, none added.
        AppHost.waitFor(() -> text(view, R.id.dev_mod).equals("1"), 10000);
        assertEquals("0", text(view, R.id.dev_add));

        d = StorageHandler.getInstance().getDeviceStorage().getDevice("542721");
        d.setDeviceInfo("{\"switch_1\":\"Lamp\",\"switch_2\":\"Heater\"}");
        // Only storage is changed here, not DeviceStore, so the new "Heater" label can reach the
        // cloud only through the full sync that the button starts.
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
        ((TextView) view.findViewById(R.id.dev_mod)).setText("");
        button(view.getWindow().getDecorView(), "Synch now").performClick();
        AppHost.waitFor(() -> text(view, R.id.dev_mod).equals("1"), 20000);
        assertEquals("Heater", cloudDevice(s, "542721").getJSONObject("deviceInfo").getJSONObject("extra").getString("switch_2"));

        // Removing the device from DeviceStore starts its delete sync, and the following waits
        // expect the cloud record gone and one deletion counted.
        DeviceStore.getInstance().removeDevice(d);
        AppHost.waitFor(() -> !s.cloudHas("542721"), 20000);
        AppHost.waitFor(() -> lastReport().getDevicesDeleted() == 1, 10000);
    }

    /**
     * Returns a SynchReport built with -1 when none is stored, so waits can call its getters
     * before the first sync.
     */
    static SynchReport lastReport() {
        SynchReport r = StorageHandler.getInstance().getSynchStorage().getLastSynch("mysynch");
        return r == null ? new SynchReport(-1) : r;
    }

    /**
     * Reads under the cloud lock. A missing device gives an empty JSONObject, on which optString
     * returns "" and getString throws.
     */
    static JSONObject cloudDevice(CloudSetup s, String id) {
        synchronized (s.cloud) {
            JSONObject d = s.cloud.store(s.userId).devices.get(id);
            return d == null ? new JSONObject() : d;
        }
    }

    static String text(SynchView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first and returns the first Button whose text equals the label
     * exactly, or null if there is none.
     */
    static Button button(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
