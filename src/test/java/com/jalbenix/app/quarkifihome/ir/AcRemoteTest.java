/*
 * Checks the AC remote against IrRig's blasters by waiting on the last command each blaster
 * received. The test opens the remote for one blaster. It raises the temperature step by step,
 * switches the AC off and on, and checks that the temperature stops at 25. It then opens the
 * remote from the home card, which shows one tab per blaster with an AC. Finally, it shows that a
 * blaster whose stored state is not JSON loses only its own tab.
 */
package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.ACRemoteView;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Job (a): the AC remote switches the blaster's AC on and sets its temperature; opened from the
 * home IR card it has a tab for each blaster with an AC.
 */
@RunWith(RobolectricTestRunner.class)
public class AcRemoteTest {

    @Test
    public void acGoesOnAt24AndStopsAt25() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        rig.addBlaster(IrRig.SECOND, "127.0.0.2", "Bedroom");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACRemoteView.class).putExtra("deviceId", IrRig.BLASTER);
        Activity remote = Robolectric.buildActivity(ACRemoteView.class, intent).setup().get();
        // Each press of button2 sends one step up: 22, 23 and then 24. The temperature therefore
        // starts at 21.
        for (int temp = 22; temp <= 24; temp++) {
            remote.findViewById(R.id.button2).performClick();
            awaitCommand(rig, temp, false);
        }
        // button4 sends the current temperature with isOff true.
        remote.findViewById(R.id.button4).performClick();
        awaitCommand(rig, 24, true);
        // button3 sends the current temperature with isOff false, and the command names the AC
        // make.
        remote.findViewById(R.id.button3).performClick();
        JSONObject on = awaitCommand(rig, 24, false);
        assertEquals("LG", on.getString("acMake"));
        AppHost.waitFor(() -> "AC Activated successfully..".contentEquals(text(remote, R.id.textView10)), 5000);
        assertEquals("24 Deg C", text(remote, R.id.textView9));

        remote.findViewById(R.id.button2).performClick();
        awaitCommand(rig, 25, false);
        // The press past 25 sends no new value. After 1500 ms, the last command and the display
        // both still read 25.
        remote.findViewById(R.id.button2).performClick();
        AppHost.idle(1500);
        assertEquals(25, rig.lastCommand().getInt("temp"));
        assertEquals("25 Deg C", text(remote, R.id.textView9));
        // Opened with a single deviceId extra, the remote shows one tab.
        assertEquals(1, ((TabLayout) remote.findViewById(R.id.tablayout)).getTabCount());

        Activity home = AppHost.startHome();
        home.findViewById(R.id.acimagebtn).performClick();
        Activity fromCard = AppHost.next(home);
        TabLayout tabs = fromCard.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        for (int t = 0; t < 2; t++) {
            tabs.getTabAt(t).select();
            // Each tab's tag is its blaster id. Pressing off on each tab sends 21, so every tab
            // starts at that temperature.
            String blaster = (String) tabs.getTabAt(t).getTag();
            fromCard.findViewById(R.id.button4).performClick();
            awaitCommand(rig, blaster, 21, true);
        }
        assertEquals(Arrays.asList(IrRig.BLASTER, IrRig.SECOND), Arrays.asList(tabs.getTabAt(0).getTag(), tabs.getTabAt(1).getTag()));

        // A blaster whose stored state is not JSON loses only its own tab.
        Device broken = StorageHandler.getInstance().getDeviceStorage().getDevice(IrRig.BLASTER);
        // The broken state is written back to storage so that the next remote built from the home
        // card reads it.
        broken.setDeviceState("not json");
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(broken);
        home.findViewById(R.id.acimagebtn).performClick();
        Activity skipping = AppHost.next(home);
        TabLayout left = skipping.findViewById(R.id.tablayout);
        assertEquals(1, left.getTabCount());
        assertEquals(IrRig.SECOND, left.getTabAt(0).getTag());
        skipping.findViewById(R.id.button2).performClick();
        // The remaining tab still works: its first increase sends 22 to the second blaster.
        awaitCommand(rig, IrRig.SECOND, 22, false);
        rig.stop();
    }

    /**
     * Overload that checks the main blaster, IrRig.BLASTER.
     */
    private static JSONObject awaitCommand(IrRig rig, int temp, boolean off) throws Exception {
        return awaitCommand(rig, IrRig.BLASTER, temp, off);
    }

    /**
     * Polls for up to 5000 ms until the blaster's last command has the given temp and isOff. A
     * null command means none has arrived yet. JSON errors are rethrown as AssertionError so they
     * fit the lambda. The command is read once more to return it to the caller.
     */
    private static JSONObject awaitCommand(IrRig rig, String blaster, int temp, boolean off) throws Exception {
        AppHost.waitFor(() -> {
            try {
                JSONObject sent = rig.lastCommand(blaster);
                return sent != null && sent.getInt("temp") == temp && sent.getBoolean("isOff") == off;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        return rig.lastCommand(blaster);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
