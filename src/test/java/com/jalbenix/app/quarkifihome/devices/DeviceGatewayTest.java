/*
 * One Robolectric test starts the gateway with no devices announced. It checks that the UDP packet
 * listener comes alive, that discovery is running, and that both DeviceStore and the device list
 * screen stay empty.
 */
package com.jalbenix.app.quarkifihome.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.endpoint.MessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceGatewayTest {

    @Test
    public void gatewayStartsDiscoveryAndThePacketListener() throws Exception {
        DeviceRig rig = new DeviceRig();
        rig.startStandIns();
        AppHost.startGateway();
        // startGateway returns before the listener is up, so the test polls checkUDPAlive for up
        // to 10 s.
        AppHost.waitFor(() -> MessageReceiver.getInstance().checkUDPAlive(), 10000);
        assertTrue(DeviceRig.discovering());
        assertEquals(0, DeviceStore.getInstance().getAllDevices().size());
        rig.openDeviceList();
        assertEquals(0, rig.shown().size());
        // Stops the rig's servers so later tests start fresh.
        rig.stop();
    }
}
