/*
 * One Robolectric test puts the phone on the stored home WiFi, discovers a switch and a motion
 * sensor, and then silences the switch. Only the silent switch's icon turns to presence_busy,
 * while the sensor, kept alive by a heartbeat, stays online. Restarting the switch and sending a
 * state brings its online icon back.
 */
package com.jalbenix.app.quarkifihome.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** NetworkMonitor's silence limit is 3 minutes, checked every 10 s: this test waits that long. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOfflineTest {

    @Test
    public void aSilentDeviceGoesOfflineAndComesBackWhenItSendsItsState() throws Exception {
        DeviceRig rig = new DeviceRig();
        rig.devices.addDevice("SWITCH2", "542721", "{\"switch_1\":\"0\",\"switch_2\":\"0\"}");
        rig.devices.addDevice("MOTIONSENSOR", "880011", "{\"motion\":false}");
        rig.startStandIns();
        AppHost.startGateway();
        // Runs after the gateway start and before discovery, so the home WiFi is set when the
        // devices are found.
        atHome();
        rig.openDeviceList();
        rig.discover("542721");
        rig.discover("880011");
        // The heartbeat keeps the running devices reporting; 542721 is stopped right after, so it
        // alone goes silent.
        rig.devices.startHeartbeat(60);
        rig.devices.stopDevice("542721");
        AppHost.waitFor(() -> rig.shown().size() == 2, 5000);

        // Waits for NetworkMonitor.TIMEOUT plus a 30 s margin for the monitor's periodic check to
        // mark the switch.
        AppHost.waitFor(() -> rig.shown().get("542721") == android.R.drawable.presence_busy,
                NetworkMonitor.TIMEOUT + 30000);
        assertEquals(android.R.drawable.presence_online, (int) rig.shown().get("880011"));

        rig.devices.startDevice("542721");
        // The restart alone is not waited on; sending a state is what the online check below
        // expects within 5 s.
        rig.devices.setState("542721", "{\"switch_1\":\"1\",\"switch_2\":\"0\"}");
        AppHost.waitFor(() -> rig.shown().get("542721") == android.R.drawable.presence_online, 5000);
        rig.stop();
    }

    /** The phone is on the home WiFi the app has stored. */
    private static void atHome() {
        // The stored home network is named "HomeNet", and the connection set below must match it.
        StorageHandler.getInstance().getWifiHandler().setWifi(new WiFiConnectionInfo("HomeNet", "secret"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // Android keeps a WifiConfiguration SSID wrapped in double quotes.
        config.SSID = "\"HomeNet\"";
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // The network id that addNetwork returns ties the shadow connection to the configuration
        // above.
        shadowOf(connection).setNetworkId(wifi.addNetwork(config));
        shadowOf(wifi).setConnectionInfo(connection);
    }
}
