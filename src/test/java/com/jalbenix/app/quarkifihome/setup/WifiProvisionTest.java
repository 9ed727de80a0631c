package com.jalbenix.app.quarkifihome.setup;

import static com.jalbenix.app.quarkifihome.setup.SetupRig.row;
import static com.jalbenix.app.quarkifihome.setup.SetupRig.stored;
import static com.jalbenix.app.quarkifihome.setup.SetupRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceAddChoice;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import device.DeviceStandIn;

/** Adding a device from the device list: scan for MH_ access points, push the home WiFi to one. */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisionTest {
    final SetupRig rig = new SetupRig();

    @After
    public void stop() {
        rig.stop();
    }

    @Test
    public void scannedDeviceIsProvisionedAndListed() throws Exception {
        rig.start();
        // an unconfigured switch: its access point answers at the device address with the default key
        DeviceStandIn.Device sw = rig.devices.addDevice("SWITCH4", "4711", "{}");
        rig.devices.start();
        WifiManager wifi = rig.atHome();
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Neighbour", "00:00:00:00:00:01", "", -60, 2437),
                ShadowScanResult.newInstance("MH_4711_SWITCH4", "00:00:00:00:00:02", "", -40, 2437)));
        ActivityController<DeviceManager> c = Robolectric.buildActivity(DeviceManager.class).setup();
        DeviceManager list = c.get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.adddevice));
        Intent choice = shadowOf(list).getNextStartedActivity();
        DeviceAddChoice add = Robolectric.buildActivity(DeviceAddChoice.class, choice).setup().get();
        add.findViewById(R.id.buttonsearch).performClick();
        assertTrue(add.isFinishing());
        c.pause().resume();
        waitUntil(() -> row(list, "4711") != null, 5000);
        assertNull(row(list, "Neighbour"));

        SetupRig.tapRow(list, "4711");
        SetupRig.dialogTitled(R.string.add_device).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the phone joins the device's access point once the app has asked for it
        SetupRig.joinNetwork(wifi, "MH_4711_SWITCH4", 20000);
        waitUntil(() -> sw.getLastWifi() != null, 10000);
        JSONObject pushed = sw.getLastWifi();
        assertEquals("HomeNet", pushed.getString("ssid"));
        assertEquals("secret123", pushed.getString("pwd"));
        assertEquals(rig.home.getKey(), pushed.getString("css"));
        // the device joins the home network with the home key and announces itself
        rig.discover("4711");
        waitUntil(() -> stored("4711") != null && "Hall".equals(stored("4711").getDeviceLocationR())
                && row(list, "4711") != null, 40000);
        assertEquals("SWITCH4", stored("4711").getDeviceType());
        // once the device network is dropped, the phone's home network is still saved and enabled
        waitUntil(() -> SetupRig.configured(wifi, "MH_4711_SWITCH4") == null, 15000);
        WifiConfiguration home = SetupRig.configured(wifi, "HomeNet");
        assertNotNull(home);
        assertTrue(shadowOf(wifi).isNetworkEnabled(home.networkId));
    }
}
