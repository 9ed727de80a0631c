/*
 * Checks PropertyKeySetup's save rules. A key is kept even before a home WiFi is saved. A key that
 * isn't 16 characters is refused with a toast and the screen stays open. A valid key replaces both
 * the WiFi key and the stored property's ccs. Once a device is stored, saving closes the screen
 * without changing the key. Each phase builds a new activity against the same gateway, so it reads
 * the state the phase before it left.
 */
package com.jalbenix.app.quarkifihome.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.PropertyKeySetup;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class PropertyKeySetupTest {

    @Test
    public void storesOnlyASixteenCharacterKeyAndOnlyWhileNoDeviceIsStored() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        DeviceGateway gateway = AppHost.startGateway();
        // A property named myhome exists so that a valid save has a ccs to update.
        gateway.getPropertyStorage().setProperty("myhome", new Property());

        // Before the home WiFi is saved, the key is kept all the same.
        PropertyKeySetup first = Robolectric.buildActivity(PropertyKeySetup.class).setup().get();
        Screens.run(200);
        ((TextView) first.findViewById(R.id.propkey)).setText("FirstKey01234567");
        first.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        assertEquals("Saved Property Key!!!", ShadowToast.getTextOfLatestToast());
        // getWiFi returns a record holding the key, even though no WiFi was saved.
        assertEquals("FirstKey01234567", gateway.getWifiHandler().getWiFi().getKey());

        WiFiConnectionInfo wifi = new WiFiConnectionInfo("HomeNet", "garden-gate-9");
        wifi.setKey("OldKeyOldKeyOld1");
        // Replaces that record with a full one, and the next screen must show its key.
        gateway.getWifiHandler().setWifi(wifi);

        PropertyKeySetup setup = Robolectric.buildActivity(PropertyKeySetup.class).setup().get();
        Screens.run(200);
        TextView key = setup.findViewById(R.id.propkey);
        // The form starts filled with the stored key.
        assertEquals("OldKeyOldKeyOld1", key.getText().toString());
        // This key has 13 characters, so the 16-character rule refuses it.
        key.setText("TooShortKey12");
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        assertEquals("FAILURE!!!! Key must be 16 characters !!!!", ShadowToast.getTextOfLatestToast());
        // After a refused save the screen stays open for correction.
        assertFalse(setup.isFinishing());

        key.setText("NewKey0123456789");
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        assertTrue(setup.isFinishing());
        assertEquals("NewKey0123456789", gateway.getWifiHandler().getWiFi().getKey());
        // The same save also updates the property's ccs.
        assertEquals("NewKey0123456789", gateway.getPropertyStorage().getProperty("myhome").getCcs());

        // Devices hold the key: with one stored, the key is not changed and the screen closes.
        Device device = new Device();
        device.setDeviceId("542721");
        device.setDeviceType("SWITCH2");
        // Only id and type are set, and any stored device is enough to block a key change.
        gateway.getDeviceStorage().addDevice(device);
        PropertyKeySetup refused = Robolectric.buildActivity(PropertyKeySetup.class).setup().get();
        Screens.run(200);
        ((TextView) refused.findViewById(R.id.propkey)).setText("Other01234567890");
        refused.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        // The screen closes, yet the key checked below is unchanged.
        assertTrue(refused.isFinishing());
        assertEquals("NewKey0123456789", gateway.getWifiHandler().getWiFi().getKey());
        cloud.stop();
    }
}
