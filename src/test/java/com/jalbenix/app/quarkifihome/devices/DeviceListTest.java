/*
 * One Robolectric test announces three devices and expects only the two that use this home's key
 * to be listed. Both show the online icon and the icon for their type. It then changes the
 * devices' states and checks that DeviceStore takes the new state. The neighbour's device is never
 * stored.
 */
package com.jalbenix.app.quarkifihome.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void discoveredDevicesAreListedOnlineWithTheirLiveState() throws Exception {
        DeviceRig rig = new DeviceRig();
        rig.devices.addDevice("SWITCH2", "542721", "{\"switch_1\":\"0\",\"switch_2\":\"1\"}");
        rig.devices.addDevice("MOTIONSENSOR", "880011", "{\"motion\":false}");
        // This switch is announced from its own address and with a key other than this home's.
        rig.devices.addDevice("SWITCH1", "777001", "{\"switch_1\":\"0\"}", "127.0.0.3", "NeighboursKey001");
        rig.startStandIns();
        AppHost.startGateway();
        rig.openDeviceList();
        rig.discover("777001");   // a neighbour's device, announced with another home's key
        rig.discover("542721");
        rig.discover("880011");
        // The list settles at 2 entries: the neighbour's switch is announced but never listed.
        AppHost.waitFor(() -> rig.shown().size() == 2, 5000);
        assertEquals(android.R.drawable.presence_online, (int) rig.shown().get("542721"));
        assertEquals(android.R.drawable.presence_online, (int) rig.shown().get("880011"));
        assertEquals(R.drawable.switch_2, rig.typeIcon("542721"));
        assertEquals(R.drawable.motion_icon, rig.typeIcon("880011"));

        // The sensor resends its current state while the switch changes switch_1 to "1", and the
        // wait then checks that DeviceStore took both.
        rig.devices.pushState("880011");
        rig.devices.setState("542721", "{\"switch_1\":\"1\",\"switch_2\":\"1\"}");
        AppHost.waitFor(() -> DeviceStore.getInstance().getDevice("542721").getDeviceState().contains("\"switch_1\":\"1\"")
                && DeviceStore.getInstance().getDevice("880011").getDeviceState().contains("motion"), 5000);
        assertEquals("127.0.0.2", DeviceStore.getInstance().getDevice("880011").getHostName());
        assertEquals(2, rig.shown().size());
        assertNull(DeviceStore.getInstance().getDevice("777001"));
        rig.stop();
    }
}
