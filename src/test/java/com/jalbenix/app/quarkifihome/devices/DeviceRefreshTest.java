/*
 * One Robolectric test checks the device list's refresh action for a returning user. A Firebase
 * sign-in is in place before the gateway starts, and the discovered switch is synced to the cloud.
 * Then the cloud record is renamed and refresh is chosen from the menu. The refresh stops
 * discovery, fetches devices from the cloud with a GET to /api/device so the list shows the new
 * name, and then discovery starts again.
 */
package com.jalbenix.app.quarkifihome.devices;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DeviceRefreshTest {

    @Test
    public void refreshRediscoversAndPullsNamesFromTheCloud() throws Exception {
        DeviceRig rig = new DeviceRig();
        rig.devices.addDevice("SWITCH2", "542721", "{\"switch_1\":\"0\",\"switch_2\":\"0\"}");
        rig.startStandIns();
        // The sign-in comes before the gateway start, so the gateway finds an existing Firebase
        // user and the token appears without a login screen.
        signedInBefore();
        AppHost.startGateway();
        AppHost.waitFor(() -> UserManager.getInstance().getHandler().getToken() != null, 5000);
        String userId = UserManager.getInstance().getHandler().getUserId();
        rig.openDeviceList();
        rig.discover("542721");
        AppHost.waitFor(() -> rig.shown().containsKey("542721"), 5000);
        // The rename below needs the cloud record, so the test waits until the sync has created
        // it.
        AppHost.waitFor(() -> {
            synchronized (rig.cloud) {
                return rig.cloud.store(userId).devices.containsKey("542721");
            }
        }, 10000);
        synchronized (rig.cloud) {   // renamed from another phone
            JSONObject record = rig.cloud.store(userId).devices.get("542721");
            record.put("name", "Porch light");
        }
        // Only requests made after the refresh are checked below, so the count taken here marks
        // where they start.
        int before = rig.cloud.requests().size();
        assertTrue(DeviceRig.discovering());

        rig.screen.onOptionsItemSelected(new RoboMenuItem(R.id.refreshdevice));

        // The refresh stops discovery within 3 s, and discovery must be running again by the end
        // of the test.
        AppHost.waitFor(() -> !DeviceRig.discovering(), 3000);
        // The list is keyed by the label it shows, so the device now appears under the cloud's
        // name.
        AppHost.waitFor(() -> rig.shown().containsKey("Porch light"), 10000);
        assertTrue(rig.cloud.requests().subList(before, rig.cloud.requests().size()).stream()
                .anyMatch(r -> r.startsWith("/api/device") && r.contains("\"GET\"")));
        AppHost.waitFor(DeviceRig::discovering, 10000);
        rig.stop();
    }

    /** A returning user: signed in on an earlier run, so Firebase already has the user. */
    private static void signedInBefore() {
        Context app = RuntimeEnvironment.getApplication();
        GoogleSignInApi.setAccountForRun("109876", "ann@example.com", "Ann");
        GoogleApiClient client = new GoogleApiClient.Builder(app)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleLoginHandler.getInstance().getGoogleOptions(app)).build();
        GoogleSignInAccount account = Auth.GoogleSignInApi
                .getSignInResultFromIntent(Auth.GoogleSignInApi.getSignInIntent(client)).getSignInAccount();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
    }
}
