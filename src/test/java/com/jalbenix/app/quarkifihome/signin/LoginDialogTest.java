/*
 * Checks that JalbenixHome, with a home WiFi stored but no signed-in user, shows the LoginLauncher
 * dialog fragment. Signing in through that dialog must give a token and close the dialog. The app
 * must then send the cloud a property whose ccs is the stored home key.
 */
package com.jalbenix.app.quarkifihome.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Test
    public void homeWithNoKnownUserShowsTheLoginDialogWhichSignsInAndStartsTheSync() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        DeviceGateway gateway = AppHost.startGateway();
        WiFiConnectionInfo wifi = new WiFiConnectionInfo("HomeNet", "secret-pass");
        // This is a 16-character key, the length PropertyKeySetup accepts, and the cloud
        // property's ccs must later match it exactly.
        wifi.setKey("K1K2K3K4K5K6K7K8");
        gateway.getWifiHandler().setWifi(wifi);

        JalbenixHome home = Robolectric.buildActivity(JalbenixHome.class).setup().get();
        // Gives home looper time to find that no user is known and to show the dialog.
        Screens.run(500);
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("LoginLauncher");
        assertTrue(dialog.getDialog().isShowing());

        GoogleSignInApi.setAccountForRun("g-2002", "bob@example.com", "Bob");
        dialog.getDialog().findViewById(R.id.sign_in_button).performClick();
        // The sign-in result goes to the home activity, because it hosts the dialog.
        Screens.answerSignIn(home);
        assertNotNull(UserManager.getInstance().getHandler().getToken());
        // Either outcome counts: the dialog may be gone (getDialog returns null) or only hidden.
        AppHost.waitFor(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing(), 5000);

        // The token starts the property sync: the cloud gets the property with the home key.
        String userId = UserManager.getInstance().getHandler().getUserId();
        AppHost.waitFor(() -> {
            synchronized (cloud) {
                return !cloud.store(userId).properties.isEmpty();
            }
        }, 10000);
        // Reads whichever property the iterator returns first, which is enough when only one
        // exists.
        synchronized (cloud) {
            assertEquals("K1K2K3K4K5K6K7K8",
                    cloud.store(userId).properties.values().iterator().next().optString("ccs"));
        }
        cloud.stop();
    }
}
