/*
 * Follows Google sign-in from StartLoginLauncher twice. With no account set, sign-in must fail,
 * leave the user on the screen and give no token. With an account set through
 * GoogleSignInApi.setAccountForRun, it must give a token and open JalbenixHome. Home, holding a
 * token but no stored home WiFi, must then move on to PropertySetup. The cloud must end up holding
 * a property under the signed-in user's id.
 */
package com.jalbenix.app.quarkifihome.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.PropertySetup;
import com.jalbenix.app.quarkifihome.activity.StartLoginLauncher;
import com.jalbenix.app.quarkifihome.ui.usermgmt.LoginHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Test
    public void signInWithTheGivenAccountGetsATokenAndMovesOnToPropertySetup() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        // Port 0 makes the cloud server take a free port, and baseUrl points the app at that port.
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        AppHost.startGateway();
        LoginHandler user = UserManager.getInstance().getHandler();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StartLoginLauncher login = Robolectric.buildActivity(StartLoginLauncher.class).setup().get();

        // No account picked on Google's screen: the user stays here and may try again.
        login.findViewById(R.id.sign_in_button).performClick();
        // No account was set for this run, so the sign-in result comes back as a failure.
        Screens.answerSignIn(login);
        assertEquals("Login Failure", ShadowToast.getTextOfLatestToast());
        // Null means that no activity was started within 3 seconds.
        assertNull(Screens.next(3000));
        assertNull(user.getToken());

        // The account is set before the second tap, so only this attempt succeeds.
        GoogleSignInApi.setAccountForRun("g-1001", "ann@example.com", "Ann");
        login.findViewById(R.id.sign_in_button).performClick();
        Screens.answerSignIn(login);
        // The successful sign-in must start an activity within 3 seconds.
        Intent home = Screens.next(3000);
        Screens.assertStarts(JalbenixHome.class, home);
        assertNotNull(user.getToken());
        assertEquals("Ann", user.getUserDisplayName());

        // Home, with no home WiFi stored but a token, sends the user to property setup.
        Robolectric.buildActivity(JalbenixHome.class, home).setup();
        Screens.assertStarts(PropertySetup.class, Screens.next(2000));

        // The token let startup create the user's property in the cloud, under the signed-in id.
        String userId = user.getUserId();
        // The property is created in the background, so the test polls under the cloud's lock
        // until the user's store holds at least one property.
        AppHost.waitFor(() -> {
            synchronized (cloud) {
                return !cloud.store(userId).properties.isEmpty();
            }
        }, 10000);
        cloud.stop();
    }
}
