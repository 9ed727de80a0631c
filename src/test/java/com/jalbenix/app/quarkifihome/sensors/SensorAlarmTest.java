/*
 * Checks arming end to end. An armed gas sensor's alarm packet starts GasAlarm with the gas image
 * and ringtone. Clear finishes the screen, stops the sound and sets the stored gas state back to
 * false. A disarmed motion sensor's trigger still reaches the store but starts no screen. ringtone
 * reads AlarmActivity's field by reflection and is reused by IvfAlarmTest.
 */
package com.jalbenix.app.quarkifihome.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.Ringtone;
import android.widget.ImageView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.AlarmActivity;
import com.jalbenix.app.quarkifihome.activity.GasAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SensorAlarmTest {

    @Test
    public void armedGasSensorOpensGasAlarmWithSoundClearResetsItDisarmedMotionStaysQuiet() throws Exception {
        SensorRig rig = new SensorRig();
        rig.openList();
        // Off then on leaves gas armed, with "isArmed":true written by the switch itself, which
        // setArmed waits to see in the store.
        rig.setArmed(SensorRig.GAS, false);
        rig.setArmed(SensorRig.GAS, true);
        rig.setArmed(SensorRig.MOTION, false);

        rig.devices.setState(SensorRig.GAS, "{\"gas\":true,\"temperature\":31.5,\"humidity\":40}");
        GasAlarm alarm = SensorRig.open(SensorRig.awaitStarted(), GasAlarm.class).get();
        assertEquals(R.drawable.gas_dashon,
                shadowOf(((ImageView) alarm.findViewById(R.id.fireindicatorimg)).getDrawable()).getCreatedFromResId());
        assertTrue(ringtone(alarm).isPlaying());

        SensorRig.tapClear(alarm);
        assertTrue(alarm.isFinishing());
        assertFalse(ringtone(alarm).isPlaying());
        // Clear writes the reset back to the stored state, not only to the screen.
        assertTrue(SensorRig.state(SensorRig.GAS).contains("\"gas\":false"));

        rig.devices.setState(SensorRig.MOTION, "{\"motion\":true}");
        // Waiting for the stored motion state proves the packet arrived, so a missing alarm is not
        // just a lost packet.
        AppHost.waitFor(() -> SensorRig.state(SensorRig.MOTION).contains("true"), 5000);
        AppHost.idle(300);
        // After a further idle, no started activity means the disarmed sensor raised nothing.
        assertNull(SensorRig.nextStarted());
        rig.stop();
    }

    static Ringtone ringtone(AlarmActivity alarm) throws Exception {
        Field field = AlarmActivity.class.getDeclaredField("ringtone");
        // setAccessible lets the read succeed whatever the field's access modifier is.
        field.setAccessible(true);
        return (Ringtone) field.get(alarm);
    }
}
