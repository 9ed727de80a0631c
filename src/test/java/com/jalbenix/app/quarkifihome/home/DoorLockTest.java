/*
 * Checks that a door lock on a room panel changes only after the phone's credential is confirmed.
 * HomeRig adds the lock in the Porch, and the keyguard is marked secure. The test goes from home
 * to rooms to the Porch panel and clicks the lock switch twice. A cancelled confirmation must show
 * a toast and start no switching. A confirmed one must set the lock device's switch_1 to "1" and
 * show the open-lock icon.
 */
package com.jalbenix.app.quarkifihome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job (b) at home: a room panel opens a door lock once the phone's credential is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class DoorLockTest {

    @Test
    public void theLockOpensOnlyAfterTheCredentialIsConfirmed() throws Exception {
        HomeRig rig = new HomeRig("HomeNet", true);
        // A secure keyguard is the condition under which the app is expected to ask for credential
        // confirmation below.
        shadowOf((KeyguardManager) rig.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Activity home = AppHost.startHome();
        home.findViewById(R.id.button5).performClick();
        Activity rooms = AppHost.next(home);
        ViewGroup holder = rooms.findViewById(R.id.mainroomsholder);
        // Three room cards are expected: Hall, Bedroom and Porch.
        AppHost.waitFor(() -> holder.getChildCount() == 3, 5000);
        RoomPanelTest.roomCard(holder, "Porch").getChildAt(0).performClick();
        Activity panel = AppHost.next(rooms);
        ViewGroup cards = panel.findViewById(R.id.swxholder);
        // Two cards are expected: the panel's summary card at index 0 and the lock card at index
        // 1.
        AppHost.waitFor(() -> cards.getChildCount() == 2, 5000);
        CompoundButton lock = cards.getChildAt(1).findViewById(R.id.switchToggle);
        ShadowActivity host = shadowOf(panel);

        // The host's credential screen is asked for with request code 1; a cancel only tells the user
        // and sends nothing.
        lock.performClick();
        ShadowActivity.IntentForResult asked = host.getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        assertEquals(1, asked.requestCode);
        // The click alone does not check the switch; it stays off until the confirmation result
        // arrives.
        assertFalse(lock.isChecked());
        host.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        // No "SwitchProgress" fragment is present, so the cancel started no request to the lock.
        assertNull(((FragmentActivity) panel).getSupportFragmentManager().findFragmentByTag("SwitchProgress"));

        lock.performClick();
        // The second click queues a new confirmation request, which is answered with RESULT_OK.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHost.waitFor(() -> "1".equals(RoomPanelTest.state(rig, HomeRig.LOCK, "switch_1")), 15000);
        ImageView lockState = cards.getChildAt(1).findViewById(R.id.lockState);
        // Both the checked switch and the open-lock drawable must appear, and they may update at
        // different times, so one wait covers both.
        AppHost.waitFor(() -> lock.isChecked()
                && shadowOf(lockState.getDrawable()).getCreatedFromResId() == R.drawable.ic_lock_open_orange_700_36dp, 10000);
        rig.stop();
    }
}
