/*
 * Checks PropertySetup's save. A 5-character password sets an error on its field and stores no
 * WiFi. A valid password stores the SSID and password with a new 16-character key that differs
 * from the default key. The first save leaves the screen open, and JalbenixHome starts within 16
 * seconds. A later save with a new password keeps the same key and starts home with no wait.
 */
package com.jalbenix.app.quarkifihome.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.PropertySetup;
import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.util.DataControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class PropertySetupTest {

    @Test
    public void refusesAShortPasswordThenSavesTheWifiWithANewKeyWhichALaterSaveKeeps() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        // The test keeps the handler so that later reads see what each save stored.
        WifiHandler wifi = AppHost.startGateway().getWifiHandler();
        PropertySetup setup = Robolectric.buildActivity(PropertySetup.class).setup().get();
        Screens.run(200);
        ((TextView) setup.findViewById(R.id.wifisetupssid)).setText("HomeNet");
        EditText password = setup.findViewById(R.id.wifisetuppass);
        password.setText("abcde");
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        assertNotNull(password.getError());
        // The refused save stored nothing.
        assertNull(wifi.getWiFi());

        password.setText("garden-gate-9");
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        WiFiConnectionInfo saved = wifi.getWiFi();
        assertEquals("HomeNet", saved.getSSID());
        assertEquals("garden-gate-9", saved.getAccess());
        String key = saved.getKey();
        // The generated key is 16 characters, the length PropertyKeySetup requires.
        assertEquals(16, key.length());
        // The new key must differ from the default key.
        assertNotEquals(DataControl.retrieveDefaultKey(), key);
        // First setup: home opens after the sync wait.
        assertFalse(setup.isFinishing());
        // Allows up to 16 seconds for home to start after the first save.
        Screens.assertStarts(JalbenixHome.class, Screens.next(16000));

        // Again: the form shows what is stored; a new password keeps the key and home opens at once.
        PropertySetup again = Robolectric.buildActivity(PropertySetup.class).setup().get();
        Screens.run(200);
        // The new screen shows the stored SSID.
        assertEquals("HomeNet", ((TextView) again.findViewById(R.id.wifisetupssid)).getText().toString());
        ((TextView) again.findViewById(R.id.wifisetuppass)).setText("garden-gate-10");
        again.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        assertEquals("garden-gate-10", wifi.getWiFi().getAccess());
        // The key from the first save survives the password change.
        assertEquals(key, wifi.getWiFi().getKey());
        // A wait of zero means home must already have been started by the save.
        Screens.assertStarts(JalbenixHome.class, Screens.next(0));
        cloud.stop();
    }
}
