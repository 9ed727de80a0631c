/*
 * Opens IRTvDashBoard with one blaster and waits for its single page and that page's fragment
 * view. It then checks the page title, the current device and the genre order of the channel list.
 * Tapping a channel is checked against the three digit codes the blaster receives. With a second
 * blaster stored, a fresh dashboard is paged to the second room, and the TV and box remote buttons
 * there must send volume up to that blaster.
 */
package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.IRTVViewFragment;
import com.jalbenix.app.quarkifihome.activity.IRTvDashBoard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job (c): the TV dashboard pages the blaster rooms, lists the box's channels by genre, and a tap
 * tunes one; its TV and box remote buttons open those remotes for the page's blaster.
 */
@RunWith(RobolectricTestRunner.class)
public class TvDashboardTest {

    @Test
    public void tappingAChannelSendsItsDigits() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        IRTvDashBoard board = Robolectric.buildActivity(IRTvDashBoard.class).setup().get();
        ViewPager pager = board.findViewById(R.id.pager);
        // The pager adapter and the fragment's view appear asynchronously, so both are waited for
        // before any list is read.
        AppHost.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1
                && board.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof IRTVViewFragment && f.getView() != null), 5000);
        assertEquals("Hall", pager.getAdapter().getPageTitle(0).toString());
        assertEquals(IrRig.BLASTER, board.getCurrentDeviceId());
        ExpandableListView list = board.findViewById(R.id.expandableListView);
        ExpandableListAdapter channels = list.getExpandableListAdapter();
        List<String> genres = new ArrayList<>();
        for (int g = 0; g < channels.getGroupCount(); g++) {
            genres.add((String) channels.getGroup(g));
        }
        assertEquals(Arrays.asList("News", "Sports", "Kids", "Entertainment", "Movies"), genres);
        // The row is built straight from the adapter for group 1, child 0, so the test does not
        // depend on the list being expanded on screen.
        View row = channels.getChildView(1, 0, false, null, list);
        assertEquals("Sports Arena", ((TextView) row.findViewById(R.id.channelName)).getText().toString());

        row.findViewById(R.id.channelImg).performClick();
        // Channel 315 goes out as three commands, one per digit, collected in the order the
        // blaster gets them.
        List<String> sent = rig.awaitCommands(IrRig.BLASTER, 3, 10000);
        for (int i = 0; i < 3; i++) {
            JSONObject command = new JSONObject(sent.get(i));
            // substring(i, i + 1) gives "3", "1" and "5" in turn. Each command's rawData must be
            // the tatasky code for that digit, while "cable" carries the whole number.
            assertEquals(IrRig.code("tatasky", "315".substring(i, i + 1)).toString(), command.getJSONArray("rawData").toString());
            assertEquals("315", command.getString("cable"));
        }

        rig.addBlaster(IrRig.SECOND, "127.0.0.2", "Bedroom");
        // A new dashboard is built after the second blaster is stored, so its pager is expected to
        // have two pages.
        IRTvDashBoard two = Robolectric.buildActivity(IRTvDashBoard.class).setup().get();
        ViewPager rooms = two.findViewById(R.id.pager);
        AppHost.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 2, 5000);
        rooms.setCurrentItem(1);
        // Paging to index 1 must make the second blaster the dashboard's current device before its
        // remotes are opened.
        AppHost.waitFor(() -> IrRig.SECOND.equals(two.getCurrentDeviceId()), 5000);
        for (String[] remote : new String[][]{{"TV Remote", "tv"}, {"Set Top Box Remote", "cable"}}) {
            ArrayList<View> buttons = new ArrayList<>();
            // The remote buttons are found by their visible label, and the first match is clicked.
            two.getWindow().getDecorView().findViewsWithText(buttons, remote[0], View.FIND_VIEWS_WITH_TEXT);
            buttons.get(0).performClick();
            AppHost.next(two).findViewById(R.id.imageButton5).performClick();
            // String.valueOf turns a null command into "null", so the poll does not throw before
            // the blaster has received anything.
            AppHost.waitFor(() -> String.valueOf(rig.devices.getDevice(IrRig.SECOND).getLastIrCommand())
                    .contains("\"" + remote[1] + "\":\"volup\""), 5000);
        }
        rig.stop();
    }
}
