/*
 * Checks the rooms screen and room panels at home. Room cards count the outputs that are on
 * against the total. Toggling the Hall's first switch on its panel must change the device directly
 * and update the summary icon and the Hall count. Setting the Bedroom dimmer to level 4 must reach
 * the device and the Bedroom count. Opening and closing a rooms screen and a panel must leave the
 * number of device-store listeners unchanged.
 */
package com.jalbenix.app.quarkifihome.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceInputAction;
import com.jalbenix.app.quarkifihome.activity.PowerNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job (b) at home: the rooms screen and a room's panel switching the devices directly. */
@RunWith(RobolectricTestRunner.class)
public class RoomPanelTest {

    @Test
    public void roomsCountOutputsAndThePanelSwitchesTheDevicesAtHome() throws Exception {
        HomeRig rig = new HomeRig("HomeNet");
        Activity home = AppHost.startHome();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_rooms);
        Activity rooms = AppHost.next(home);
        assertEquals(PowerNavigator.class, rooms.getClass());
        ViewGroup holder = rooms.findViewById(R.id.mainroomsholder);
        // Without a lock, HomeRig sets up two rooms.
        AppHost.waitFor(() -> holder.getChildCount() == 2, 5000);
        CardView hall = roomCard(holder, "Hall");
        // Child 3 of a room card shows on/total; the Hall has two outputs, both off, giving "0/2".
        assertEquals("0/2", text(hall, 3));
        assertEquals("0/1", text(roomCard(holder, "Bedroom"), 3));

        hall.getChildAt(0).performClick();
        Activity panel = AppHost.next(rooms);
        assertEquals(DeviceInputAction.class, panel.getClass());
        assertEquals("Hall", panel.getIntent().getStringExtra("location"));
        ViewGroup cards = panel.findViewById(R.id.swxholder);
        // Three cards are expected: the summary card, then one card each for switch_1 and
        // switch_2.
        AppHost.waitFor(() -> cards.getChildCount() == 3, 5000);
        CompoundButton switchOne = cards.getChildAt(1).findViewById(R.id.switchToggle);
        switchOne.performClick();
        AppHost.waitFor(() -> "1".equals(state(rig, HomeRig.SWITCHES, "switch_1")), 15000);
        // Only the toggled output changes; switch_2 on the same device stays "0".
        assertEquals("0", rig.stateOf(HomeRig.SWITCHES, "switch_2"));
        ImageView snapshot = (ImageView) ((ViewGroup) ((CardView) cards.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // With switch_1 on, the Hall shows 1 of 2 outputs on, "1/2", and the summary icon turns
        // on.
        AppHost.waitFor(() -> "1/2".equals(text(hall, 3))
                && shadowOf(snapshot.getDrawable()).getCreatedFromResId() == R.drawable.sw_sum_on, 10000);
        assertEquals(true, switchOne.isChecked());

        roomCard(holder, "Bedroom").getChildAt(0).performClick();
        Activity bedroom = AppHost.next(rooms);
        ViewGroup dimmerCards = bedroom.findViewById(R.id.swxholder);
        AppHost.waitFor(() -> dimmerCards.getChildCount() == 2, 5000);
        SeekBar level = dimmerCards.getChildAt(1).findViewById(R.id.dimmerLevel);
        // setProgress alone sends nothing. Calling the listener's onStopTrackingTouch acts like
        // lifting the finger, which is what sends the level.
        level.setProgress(4);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        AppHost.waitFor(() -> "4".equals(state(rig, HomeRig.DIMMER, "dimmer_1")), 15000);
        // The dimmer at level 4 counts as on, so the Bedroom shows "1/1".
        AppHost.waitFor(() -> "1/1".equals(text(roomCard(holder, "Bedroom"), 3)), 10000);

        // a rooms screen or panel opened and closed leaves no listener with the device store
        int listeners = AppHost.storeListeners().size();
        Robolectric.buildActivity(PowerNavigator.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(DeviceInputAction.class, panel.getIntent()).setup().pause().stop().destroy();
        AppHost.idle(200);
        assertEquals(listeners, AppHost.storeListeners().size());
        rig.stop();
    }

    /**
     * Child 1 of a room card is the room's name. When no card matches, this throws an
     * AssertionError instead of returning null, so the test fails at the lookup.
     */
    static CardView roomCard(ViewGroup holder, String room) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            CardView card = (CardView) holder.getChildAt(i);
            if (room.equals(text(card, 1))) {
                return card;
            }
        }
        throw new AssertionError("no card for " + room);
    }

    static String text(ViewGroup card, int child) {
        return ((TextView) card.getChildAt(child)).getText().toString();
    }

    /**
     * Wraps the checked exception from stateOf in an AssertionError so the call fits inside the
     * waitFor lambdas.
     */
    static String state(HomeRig rig, String id, String key) {
        try {
            return rig.stateOf(id, key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
