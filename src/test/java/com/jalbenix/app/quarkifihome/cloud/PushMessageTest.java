/*
 * One Robolectric test feeds push messages straight into QuarkMessagingService for a switch that
 * has been discovered and synced. A message without an action updates the device's state, and an
 * older change counter is ignored. A "device_delete" message removes the device locally even when
 * the cloud has already dropped it, and the resulting sync report counts no deletion.
 */
package com.jalbenix.app.quarkifihome.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.messaging.RemoteMessage;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.firebase.QuarkMessagingService;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushMessagesSwitchAKnownDeviceAndDeleteIt() throws Exception {
        CloudSetup s = new CloudSetup().start();
        // The device is discovered, seen in the cloud and its jobs settled before any message
        // arrives, so later reports come only from the messages.
        s.discover("SWITCH2", "31337");
        AppHost.waitFor(() -> s.cloudHas("31337"), 20000);
        CloudSetup.settle();
        // The service is built through Robolectric so its creation runs; messages are then passed
        // to onMessageReceived directly.
        QuarkMessagingService messaging = Robolectric.buildService(QuarkMessagingService.class).create().get();

        // With no action, the message carries a state update with change counter 4.
        messaging.onMessageReceived(message(null, "{deviceId:'31337',deviceState:{switch_1:'1',switch_2:'0'},"
                + "connectionState:true,deviceChangeCounter:4}"));
        assertEquals("1", new JSONObject(phone("31337").getDeviceState()).getString("switch_1"));
        assertEquals(4, phone("31337").getDeviceChangeCounter());
        // an older change counter is a stale update and is dropped
        messaging.onMessageReceived(message(null, "{deviceId:'31337',deviceState:{switch_1:'0',switch_2:'0'},"
                + "connectionState:true,deviceChangeCounter:3}"));
        // Counter 3 is below the stored 4, so switch_1 keeps its value of "1".
        assertEquals("1", new JSONObject(phone("31337").getDeviceState()).getString("switch_1"));

        // deleted from another phone: the cloud no longer has it, so the phone's own delete sync
        // is answered with a status error (404) and counts no deletion
        synchronized (s.cloud) {
            s.cloud.store(s.userId).devices.remove("31337");
        }
        // The timestamp of the report before the delete, so the wait below can spot the new one.
        long before = DeviceSynchJobTest.lastReport().getTimestamp();
        messaging.onMessageReceived(message("device_delete", "{deviceId:'31337'}"));
        assertNull(StorageHandler.getInstance().getDeviceStorage().getDevice("31337"));
        AppHost.waitFor(() -> DeviceSynchJobTest.lastReport().getTimestamp() > before, 10000);
        assertEquals(0, DeviceSynchJobTest.lastReport().getDevicesDeleted());
        // The phone still sends exactly one DELETE to the cloud, which no longer has the device.
        assertEquals(1, s.cloud.requests().stream().filter(r -> r.contains("\"DELETE\"")).count());
    }

    /**
     * Puts "action" into the data map only when one is given. The device text is parsed and
     * re-serialized, so the single-quoted form used in the test reaches the service as standard
     * JSON.
     */
    static RemoteMessage message(String action, String device) throws Exception {
        Map<String, String> data = new HashMap<>();
        if (action != null) {
            data.put("action", action);
        }
        data.put("device", new JSONObject(device).toString());
        return new RemoteMessage(data);
    }

    /**
     * Unlike the phone helper in DeviceStateSynchTest, this one returns null when the device is
     * not stored.
     */
    static Device phone(String id) {
        return StorageHandler.getInstance().getDeviceStorage().getDevice(id);
    }
}
