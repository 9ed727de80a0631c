/*
 * Checks the lighting dashboard. It shows one pager page per room with stored devices, in this
 * case Hall and Bedroom. On the Hall page, the expandable list has one group for the 2-switch
 * device, with a row per output. Clicking the Lamp row's toggle must set the device's switch_1 to
 * "1" and then change the group's summary icon to on.
 */
package com.jalbenix.app.quarkifihome.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.LightingDashBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job (c): the lighting dashboard, one page a room, switching an output from its row. */
@RunWith(RobolectricTestRunner.class)
public class LightingDashBoardTest {

    @Test
    public void roomPagesListTheDevicesAndTheirRowsSwitchThem() throws Exception {
        HomeRig rig = new HomeRig("HomeNet");
        Activity home = AppHost.startHome();
        ((JalbenixHome) home).startLighting(null);
        Activity lighting = AppHost.next(home);
        assertEquals(LightingDashBoard.class, lighting.getClass());
        ViewPager pager = lighting.findViewById(R.id.pager);
        // The pager adapter is attached after the activity starts, so the test waits until it
        // exists and reports two pages.
        AppHost.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 5000);
        assertEquals("Hall", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Bedroom", pager.getAdapter().getPageTitle(1).toString());

        // The list is inside a page's fragment and appears only after that fragment is created.
        AppHost.waitFor(() -> lighting.findViewById(R.id.expandableListView) != null, 5000);
        ExpandableListView list = lighting.findViewById(R.id.expandableListView);
        // The Hall page holds one group, the 2-switch device, with two children: Lamp and Fan.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        list.expandGroup(0);
        // Once the group is expanded, three rows are laid out: the group row and its two children.
        AppHost.waitFor(() -> list.getChildCount() == 3, 5000);
        assertEquals("SWITCH2 Hall", ((TextView) list.getChildAt(0).findViewById(R.id.listTitle)).getText().toString());
        assertEquals("Lamp", ((TextView) list.getChildAt(1).findViewById(R.id.switchName)).getText().toString());
        ((CompoundButton) list.getChildAt(1).findViewById(R.id.switchToggle)).performClick();

        AppHost.waitFor(() -> "1".equals(RoomPanelTest.state(rig, HomeRig.SWITCHES, "switch_1")), 10000);
        ImageView snapshot = list.getChildAt(0).findViewById(R.id.sw1val);
        // The device state changes first, and the summary icon in the group row follows it, so the
        // test waits for each in turn.
        AppHost.waitFor(() -> shadowOf(snapshot.getDrawable()).getCreatedFromResId() == R.drawable.sw_sum_on, 10000);
        rig.stop();
    }
}
