/*
 * Checks what happens when every network drops while the app is in front. The test must see the
 * Disconnection screen start and the at-home flag clear. When mobile data and a non-home WiFi
 * return, that screen must finish, with a network available but the phone still not at home.
 * Connectivity is driven in two ways: the shadow ConnectivityManager sets the active network, and
 * networkState sends the WiFi broadcast the app listens for.
 */
package com.jalbenix.app.quarkifihome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.activity.Disconnection;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** Job (e): losing every network shows the no-network screen; a network coming back closes it. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectionTest {

    @Test
    public void noNetworkOpensDisconnectionAndANetworkClosesIt() throws Exception {
        HomeRig rig = new HomeRig("HomeNet");
        AppHost.startHome();
        assertTrue(WifiStateNotifier.getInstance().isAtAhome());
        // Registers the app's process in the shadow ActivityManager with foreground importance.
        // Code that reads the running processes then sees the app in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                rig.app.getPackageName(), 1, new String[]{rig.app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) rig.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ConnectivityManager cm = (ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network plus a disconnected WiFi broadcast together mean that every network is
        // lost.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.connectWifi("");
        networkState(rig, NetworkInfo.State.DISCONNECTED, null);
        // Polls for up to 5000 ms until some activity start is recorded. The next line then takes
        // that intent off the queue.
        AppHost.waitFor(() -> shadowOf(rig.app).peekNextStartedActivity() != null, 5000);
        Intent shown = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(Disconnection.class.getName(), shown.getComponent().getClassName());
        assertFalse(WifiStateNotifier.getInstance().isAtAhome());
        // Robolectric only records started intents, so the Disconnection activity is built from
        // the captured intent to get a live instance that can finish.
        Activity disconnection = Robolectric.buildActivity(Disconnection.class, shown).setup().get();

        // Mobile data becomes active and WiFi joins a network other than HomeNet. This is why
        // at-home stays false while a network is available again.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        AppHost.connectWifi("CafeNet");
        // The SSID is passed wrapped in double quotes.
        networkState(rig, NetworkInfo.State.CONNECTED, "\"CafeNet\"");
        AppHost.waitFor(disconnection::isFinishing, 5000);
        assertFalse(WifiStateNotifier.getInstance().isAtAhome());
        assertTrue(WifiStateNotifier.getInstance().isNetworkAvailable());
        rig.stop();
    }

    /** What the host broadcasts when the WiFi connection changes. */
    static void networkState(HomeRig rig, NetworkInfo.State state, String ssid) {
        // DetailedState is looked up by the State's name. This works for CONNECTED and
        // DISCONNECTED, but a State with no matching DetailedState name, such as UNKNOWN, would
        // throw IllegalArgumentException.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state);
        // When ssid is null, the extra info is set to null, which is how the disconnect case is
        // sent.
        info.setExtraInfo(ssid);
        rig.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // The 100 ms idle lets the app's receivers handle the broadcast before the caller checks
        // any result.
        AppHost.idle(100);
    }
}
