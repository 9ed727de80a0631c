/*
 * Checks that with the phone on a WiFi network other than HomeNet, the room panel's toggle goes
 * through the cloud. Toggling the Hall's first switch must show up in the cloud server's store for
 * the signed-in user, and the simulated device's own switch_1 must stay "0".
 */
package com.jalbenix.app.quarkifihome.home;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job (b) away from home: the panel's toggle goes to the cloud, not to the device. */
@RunWith(RobolectricTestRunner.class)
public class RoomPanelAwayTest {

    @Test
    public void awayTheToggleGoesThroughTheCloud() throws Exception {
        HomeRig rig = new HomeRig("CafeNet");
        Activity home = AppHost.startHome();
        home.findViewById(R.id.button5).performClick();
        Activity rooms = AppHost.next(home);
        ViewGroup holder = rooms.findViewById(R.id.mainroomsholder);
        AppHost.waitFor(() -> holder.getChildCount() == 2, 5000);
        RoomPanelTest.roomCard(holder, "Hall").getChildAt(0).performClick();
        Activity panel = AppHost.next(rooms);
        ViewGroup cards = panel.findViewById(R.id.swxholder);
        AppHost.waitFor(() -> cards.getChildCount() == 3, 5000);
        cards.getChildAt(1).findViewById(R.id.switchToggle).performClick();

        String userId = GoogleLoginHandler.getInstance().getUserId();
        AppHost.waitFor(() -> {
            // The store is read while holding rig.cloud's monitor. The device entry is absent
            // until the cloud has received the toggle, hence the null check.
            synchronized (rig.cloud) {
                JSONObject device = rig.cloud.store(userId).devices.get(HomeRig.SWITCHES);
                return device != null && "1".equals(device.optJSONObject("deviceState").optString("switch_1"));
            }
        }, 10000);
        // After the cloud has the change, waiting 4500 ms gives any direct send to the device time
        // to happen. That makes the "0" check meaningful.
        AppHost.idle(4500);
        assertEquals("0", rig.stateOf(HomeRig.SWITCHES, "switch_1"));
        rig.stop();
    }
}
