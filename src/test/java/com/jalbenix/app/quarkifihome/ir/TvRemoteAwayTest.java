package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.STBRemoteView;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job (b) away from home: the box remote's button goes to the cloud as the blaster's state, not as IR. */
@RunWith(RobolectricTestRunner.class)
public class TvRemoteAwayTest {

    @Test
    public void awayTheButtonIsSyncedThroughTheCloud() throws Exception {
        // "CafeNet" differs from the stored "HomeNet", so the phone counts as away from home.
        IrRig rig = new IrRig("CafeNet");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), STBRemoteView.class).putExtra("deviceId", IrRig.BLASTER);
        Activity remote = Robolectric.buildActivity(STBRemoteView.class, intent).setup().get();
        remote.findViewById(R.id.imb3).performClick();
        remote.findViewById(R.id.imb1).performClick();
        remote.findViewById(R.id.imb5).performClick();
        remote.findViewById(R.id.imageButton10).performClick();
        String userId = GoogleLoginHandler.getInstance().getUserId();
        AppHost.waitFor(() -> {
            synchronized (rig.cloud) {
                JSONObject device = rig.cloud.store(userId).devices.get(IrRig.BLASTER);
                return device != null && "_CHNO_:315".equals(device.optJSONObject("deviceState").optString("cable"))
                        && "cable".equals(device.optJSONObject("deviceState").optString("trig"));
            }
        }, 10000);
        // A null last command shows the press never reached the blaster as IR.
        assertNull(rig.devices.getDevice(IrRig.BLASTER).getLastIrCommand());
        rig.stop();
    }
}
