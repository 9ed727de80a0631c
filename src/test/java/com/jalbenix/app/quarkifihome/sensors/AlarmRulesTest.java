package com.jalbenix.app.quarkifihome.sensors;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.activity.CallingAlarm;
import com.jalbenix.app.quarkifihome.activity.FireAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules that keep an alarm from popping up again and again, and how clearing lifts them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    @Test
    public void repeatedReportsOpenNoSecondScreenUntilClearedOrClosed() throws Exception {
        SensorRig rig = new SensorRig();
        AppHost.idle(300);

        // the calling bell rings at most once per 30 s; Clear lifts that window
        rig.devices.setState(SensorRig.BELL, "{\"switch_1\":1}");
        CallingAlarm bell = SensorRig.open(SensorRig.awaitStarted(), CallingAlarm.class).get();
        assertTrue(SensorAlarmTest.ringtone(bell).isPlaying());
        press(rig, "{\"switch_1\":\"0\"}");
        press(rig, "{\"switch_1\":1}");
        assertNull(SensorRig.nextStarted());
        SensorRig.tapClear(bell);
        AppHost.waitFor(() -> SensorRig.state(SensorRig.BELL).contains("\"switch_1\":\"0\""), 5000);
        rig.devices.setState(SensorRig.BELL, "{\"switch_1\":1}");
        SensorRig.open(SensorRig.awaitStarted(), CallingAlarm.class);

        // while the fire screen is up, further fire readings open nothing; once it is closed they do
        rig.devices.setState(SensorRig.FIRE, "{\"fire\":\"1\",\"temperature\":58,\"humidity\":20}");
        ActivityController<FireAlarm> fire = SensorRig.open(SensorRig.awaitStarted(), FireAlarm.class);
        rig.devices.setState(SensorRig.FIRE, "{\"fire\":\"1\",\"temperature\":63,\"humidity\":18}");
        AppHost.waitFor(() -> SensorRig.state(SensorRig.FIRE).contains("63"), 5000);
        AppHost.idle(300);
        assertNull(SensorRig.nextStarted());
        SensorRig.tapClear(fire.get());
        fire.pause().stop().destroy();
        rig.devices.setState(SensorRig.FIRE, "{\"fire\":\"1\",\"temperature\":65,\"humidity\":18}");
        SensorRig.open(SensorRig.awaitStarted(), FireAlarm.class);

        // Clear on a bell screen that has not yet reached the gateway still clears the stored state
        assertTrue(SensorRig.state(SensorRig.BELL).contains("\"switch_1\":1"));
        CallingAlarm unbound = Robolectric.buildActivity(CallingAlarm.class, new Intent(RuntimeEnvironment.getApplication(),
                CallingAlarm.class).putExtra("deviceId", SensorRig.BELL)).create().start().get();
        unbound.clear(null);
        assertTrue(SensorRig.state(SensorRig.BELL).contains("\"switch_1\":\"0\""));
        rig.stop();
    }

    /** A bell report the app has taken in, with time for its alarm manager to act on it. */
    private static void press(SensorRig rig, String state) throws Exception {
        rig.devices.setState(SensorRig.BELL, state);
        AppHost.waitFor(() -> SensorRig.state(SensorRig.BELL).equals(rig.devices.getDevice(SensorRig.BELL).getState()), 5000);
        AppHost.idle(300);
    }
}
