/*
 * Drives an IVF sensor through a run of fluid readings and checks that the app works out a
 * positive "ttf" in the stored device info. It then checks that an alarm packet opens IVFAlarm
 * showing the reading, the stored threshold and weight, the danger image and a playing ringtone. A
 * SensorRig first brings up the gateway and all five sensors. The test then seeds the stored info
 * with weight 500, threshold 100 and armed, which the alarm screen later reads. Every packet is
 * followed by a wait on the stored info, because packets reach the store asynchronously. The text
 * and image helpers are shared with other tests in the package.
 */
package com.jalbenix.app.quarkifihome.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.IVFAlarm;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IvfAlarmTest {

    @Test
    public void ivfAlarmShowsRemainingFluidThresholdAndWeightAfterAnEstimatedEnd() throws Exception {
        SensorRig rig = new SensorRig();
        AppHost.idle(300);
        Device ivf = SensorRig.device(SensorRig.IVF);   // as DeviceSetup's IVF settings saved it
        // Weight and threshold are stored as strings here, while the packets carry the threshold
        // as a number; "Total weight - 500" on the alarm screen comes from this seeded info.
        ivf.setDeviceInfo("{\"weight\":\"500\",\"threshold\":\"100\",\"isArmed\":true}");
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(ivf);

        rig.devices.setState(SensorRig.IVF, "{\"ivf_alarm\":false,\"last_record\":480,\"threshold\":100}");
        // The first reading must be recorded (lastChangeTime present) before a second one can be
        // compared against it, so the two packets are handled in this order.
        AppHost.waitFor(() -> SensorRig.device(SensorRig.IVF).getDeviceInfo().contains("lastChangeTime"), 5000);
        AppHost.idle(100);
        // 480 then 450 is a 30 ml drop over roughly 100 ms; only the sign of the resulting ttf is
        // asserted.
        rig.devices.setState(SensorRig.IVF, "{\"ivf_alarm\":false,\"last_record\":450,\"threshold\":100}");
        AppHost.waitFor(() -> SensorRig.device(SensorRig.IVF).getDeviceInfo().contains("ttf"), 5000);
        assertTrue(new JSONObject(SensorRig.device(SensorRig.IVF).getDeviceInfo()).getLong("ttf") > 0);
        // a drop larger than the milliseconds since the last reading still gives a time to failure
        for (int record : new int[] {100000, 90000}) {
            // The info is captured before each packet so the wait ends only once this packet, not
            // an earlier one, has changed it.
            String before = SensorRig.device(SensorRig.IVF).getDeviceInfo();
            rig.devices.setState(SensorRig.IVF, "{\"ivf_alarm\":false,\"last_record\":" + record + ",\"threshold\":100}");
            AppHost.waitFor(() -> !SensorRig.device(SensorRig.IVF).getDeviceInfo().equals(before), 5000);
        }
        assertTrue(new JSONObject(SensorRig.device(SensorRig.IVF).getDeviceInfo()).getLong("ttf") > 0);

        // ivf_alarm true with 90 under the threshold of 100; awaitStarted returns the intent the
        // app started, and open builds that screen from it.
        rig.devices.setState(SensorRig.IVF, "{\"ivf_alarm\":true,\"last_record\":90,\"threshold\":100}");
        IVFAlarm alarm = SensorRig.open(SensorRig.awaitStarted(), IVFAlarm.class).get();
        assertEquals("Current remaining : 90 ml", text(alarm, R.id.salineindicatorcurent));
        assertEquals("Threshold  Alarm - 100", text(alarm, R.id.salineindicatorthresh));
        assertEquals("Total weight - 500", text(alarm, R.id.salineindicatortotal));
        assertEquals(R.drawable.salinedanger, image(alarm, R.id.salineindicatorimg));
        assertEquals(R.drawable.ic_sync_light_green_a700_24dp, image(alarm, R.id.synchindicator));
        assertTrue(SensorAlarmTest.ringtone(alarm).isPlaying());
        rig.stop();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records the resource id a drawable was created from, so comparing ids tells
     * which image is shown.
     */
    static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
