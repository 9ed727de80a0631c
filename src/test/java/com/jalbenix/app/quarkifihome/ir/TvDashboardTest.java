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

/** Job (c): the TV dashboard pages the blaster rooms, lists the box's channels by genre, and a tap tunes one. */
@RunWith(RobolectricTestRunner.class)
public class TvDashboardTest {

    @Test
    public void tappingAChannelSendsItsDigits() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        IRTvDashBoard board = Robolectric.buildActivity(IRTvDashBoard.class).setup().get();
        ViewPager pager = board.findViewById(R.id.pager);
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
        View row = channels.getChildView(1, 0, false, null, list);
        assertEquals("Sports Arena", ((TextView) row.findViewById(R.id.channelName)).getText().toString());

        row.findViewById(R.id.channelImg).performClick();
        List<String> sent = new ArrayList<>();
        AppHost.waitFor(() -> {
            String last = rig.devices.getDevice(IrRig.BLASTER).getLastIrCommand();
            if (last != null && (sent.isEmpty() || !sent.get(sent.size() - 1).equals(last))) {
                sent.add(last);
            }
            return sent.size() == 3;
        }, 10000);
        for (int i = 0; i < 3; i++) {
            JSONObject command = new JSONObject(sent.get(i));
            assertEquals(IrRig.code("tatasky", "315".substring(i, i + 1)).toString(), command.getJSONArray("rawData").toString());
            assertEquals("315", command.getString("cable"));
        }
        rig.stop();
    }
}
