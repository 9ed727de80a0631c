/*
 * Drives the manual add flow under Robolectric, from the device list's add menu through
 * DeviceAddChoice and the three ManualDeviceStep screens. Each screen is built from the intent its
 * predecessor started. The shared SetupRig brings up the cloud server, the gateway and the home
 * WiFi, and its waitUntil keeps the main looper and clock moving while background work runs. The
 * device object records the last WiFi payload sent to it, which shows what step three pushed. A
 * hand-fired discovery then lets step three finish and store the device.
 */
package com.jalbenix.app.quarkifihome.setup;

import static com.jalbenix.app.quarkifihome.setup.SetupRig.stored;
import static com.jalbenix.app.quarkifihome.setup.SetupRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceAddChoice;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.ManualDeviceStepOne;
import com.jalbenix.app.quarkifihome.activity.ManualDeviceStepThree;
import com.jalbenix.app.quarkifihome.activity.ManualDeviceStepTwo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import device.DeviceStandIn;

/** The manual path: add choice, step one, step two reaches the access point, step three pushes the WiFi. */
@RunWith(RobolectricTestRunner.class)
public class ManualAddTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own rig.
     */
    final SetupRig rig = new SetupRig();

    /**
     * Runs even when an assertion fails, so the servers started by rig.start are always stopped.
     */
    @After
    public void stop() {
        rig.stop();
    }

    @Test
    public void manualStepsReachTheDeviceAndFinish() throws Exception {
        rig.start();
        // Registered before devices.start(), using the three-argument form with no address or key.
        DeviceStandIn.Device sw = rig.devices.addDevice("SWITCH1", "5151", "{}");
        rig.devices.start();
        // The phone starts on the home network with location granted; connectTo later replaces
        // this connection.
        WifiManager wifi = rig.atHome();
        DeviceManager list = SetupRig.openDeviceList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.adddevice));
        // Robolectric does not start activities by itself, so the intent the list launched is
        // taken from its shadow and used to build the next screen.
        DeviceAddChoice choice = Robolectric.buildActivity(DeviceAddChoice.class, shadowOf(list).getNextStartedActivity()).setup().get();
        choice.findViewById(R.id.buttonmanualswitch).performClick();
        Intent one = shadowOf(choice).getNextStartedActivity();
        // The manual switch button must put type SWITCH into the intent for the step screens.
        assertEquals("SWITCH", one.getStringExtra("type"));
        ManualDeviceStepOne stepOne = Robolectric.buildActivity(ManualDeviceStepOne.class, one).setup().get();
        stepOne.findViewById(R.id.button11).performClick();
        ManualDeviceStepTwo stepTwo = Robolectric.buildActivity(ManualDeviceStepTwo.class, shadowOf(stepOne).getNextStartedActivity()).setup().get();
        // the user has put the phone on the device's access point by hand
        WifiConfiguration ap = new WifiConfiguration();
        // Android keeps configured SSIDs in double quotes, and SetupRig.configured compares
        // against the quoted form too.
        ap.SSID = "\"MH_5151_SWITCH1\"";
        // Makes the access point the current connection, using the id that addNetwork returned,
        // before step two's button is pressed.
        SetupRig.connectTo(wifi, "MH_5151_SWITCH1", wifi.addNetwork(ap));
        stepTwo.findViewById(R.id.button10).performClick();
        // Step two's button starts work that doesn't finish at once, so the looper runs until the
        // activity calls finish, for up to 10 seconds.
        waitUntil(stepTwo::isFinishing, 10000);
        Intent three = shadowOf(stepTwo).getNextStartedActivity();
        // The intent carries a component name rather than a class, so the class names are
        // compared.
        assertEquals(ManualDeviceStepThree.class.getName(), three.getComponent().getClassName());

        ManualDeviceStepThree stepThree = Robolectric.buildActivity(ManualDeviceStepThree.class, three).setup().get();
        stepThree.findViewById(R.id.button10).performClick();
        // getLastWifi stays null until a WiFi payload reaches the device.
        waitUntil(() -> sw.getLastWifi() != null, 10000);
        assertEquals("HomeNet", sw.getLastWifi().getString("ssid"));
        // css must hold the key that SetupRig.start generated for the home WiFi.
        assertEquals(rig.home.getKey(), sw.getLastWifi().getString("css"));
        // the device joins the home network and announces itself
        rig.discover("5151");
        waitUntil(stepThree::isFinishing, 40000);
        // The toast text is matched exactly, including the newline and the dot after it.
        assertEquals("Device Added Successfully.\n.Please visit manage devices to configure", ShadowToast.getTextOfLatestToast());
        // stored() returns null for an unknown id, so this line also proves that the device was
        // saved.
        assertEquals("Hall", stored("5151").getDeviceLocationR());
    }
}
