/*
 * At home, volume up on the TV remote must reach the blaster as the lgtv volup code, with "trig"
 * and "tv" set. With the blaster stopped, volume down must keep its sending dialog up for a while.
 * It must then end with a "Device not reachable!!!" toast and an orange border on the button. The
 * blaster's last command must still be the earlier volup.
 */
package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.TVRemoteView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job (b): at home a remote sends the brand's IR code of the pressed button to the blaster; a
 * blaster that does not answer is retried, then reported not reachable.
 */
@RunWith(RobolectricTestRunner.class)
public class TvRemoteTest {

    @Test
    public void volumeUpSendsTheLgCodeAndASilentBlasterIsNotReachable() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVRemoteView.class).putExtra("deviceId", IrRig.BLASTER);
        Activity remote = Robolectric.buildActivity(TVRemoteView.class, intent).setup().get();
        View volup = remote.findViewById(R.id.imageButton5);
        volup.performClick();
        // The press opens a dialog. Both the command arriving and that dialog closing are awaited
        // before the command is checked.
        Dialog first = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> rig.devices.getDevice(IrRig.BLASTER).getLastIrCommand() != null && !first.isShowing(), 5000);
        JSONObject sent = rig.lastCommand();
        // rawData must match the volup entry of src/main/res/raw/lgtv.json, as read by IrRig.code.
        assertEquals(IrRig.code("lgtv", "volup").toString(), sent.getJSONArray("rawData").toString());
        assertEquals("tv", sent.getString("trig"));
        assertEquals("volup", sent.getString("tv"));

        rig.devices.stopDevice(IrRig.BLASTER);
        remote.findViewById(R.id.imageButton6).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        // After 100 ms the dialog must still show, since the app is still trying the silent
        // blaster.
        AppHost.idle(100);
        assertTrue(sending.isShowing());
        // Up to 15 s is allowed for the retries to give up and show the toast.
        AppHost.waitFor(() -> "Device not reachable!!!".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse(sending.isShowing());
        assertEquals(R.drawable.buttonshape_boundary_orange, shadowOf(remote.findViewById(R.id.imageButton6).getBackground()).getCreatedFromResId());
        // The last command is still volup, so volume down never reached the stopped blaster.
        assertEquals("volup", rig.lastCommand().getString("tv"));
        rig.stop();
    }
}
