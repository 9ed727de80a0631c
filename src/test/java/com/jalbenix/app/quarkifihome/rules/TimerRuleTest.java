/*
 * Sets a timer on switch_1 in the room panel's timer dialog, starting at 7:05 and lasting 1 hour
 * 30 minutes. It then checks the rule the device received, the time the panel shows, and the
 * values the reopened dialog loads back. Last, it checks that firing the 7:05 alarm turns the
 * output on in the device's state. openTimer clicks the timer button and returns the newest
 * dialog, so each opening gets the dialog made by that click.
 */
package com.jalbenix.app.quarkifihome.rules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceInputAction;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;

import org.json.JSONObject;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Job (b): a timer set on an output in its dialog reaches the device, is kept for the dialog and fires at its time. */
@RunWith(RobolectricTestRunner.class)
public class TimerRuleTest {

    @After
    public void stop() {
        RulesHost.stop();
    }

    @Test
    public void timerReachesTheDeviceAndTheDialogShowsItAgain() throws Exception {
        // With false the cloud is out of reach, so the phone itself sends the timer to the device
        // and switches the output.
        DeviceGateway gateway = RulesHost.start(false);
        String id = RulesHost.ID;
        Activity room = Robolectric.buildActivity(DeviceInputAction.class,
                new Intent().putExtra("location", "Hall")).setup().get();
        // The timer button may not exist right after setup, so the test polls for it.
        AppHost.waitFor(() -> room.findViewById(R.id.switchTimerButton) != null, 10000);

        // switch_1: on at 7:05 for 1 hour 30 minutes
        AlertDialog dialog = openTimer(room);
        ((TimePicker) dialog.findViewById(R.id.timePicker1)).setHour(7);
        ((TimePicker) dialog.findViewById(R.id.timePicker1)).setMinute(5);
        ((NumberPicker) dialog.findViewById(R.id.numduration)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.numdurationmin)).setValue(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends once the rule manager holds a time for switch_1, that is, once the
        // positive button's work has gone through.
        AppHost.waitFor(() -> gateway.getRuleManager().getSourceSwitchTime(id, "switch_1") != null, 20000);
        JSONObject sent = RulesHost.devices.getDevice(id).getLastRule();
        assertEquals("switch_1", sent.getString("switch"));
        assertEquals("1", sent.getString("onv"));
        // on and off differ by the duration in seconds: 1 hour 30 minutes is 90 × 60 = 5400.
        assertEquals(90 * 60, sent.getLong("off") - sent.getLong("on"));
        // The panel shows hour and minute without zero padding, so 7:05 reads 7:5.
        assertEquals("7:5", ((TextView) room.findViewById(R.id.switchTimer)).getText().toString());

        // Opened again, the dialog shows the stored timer
        dialog = openTimer(room);
        // These four reads show that the reopened dialog is filled from the stored timer and not
        // from defaults.
        assertEquals(7, ((TimePicker) dialog.findViewById(R.id.timePicker1)).getHour());
        assertEquals(5, ((TimePicker) dialog.findViewById(R.id.timePicker1)).getMinute());
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.numduration)).getValue());
        assertEquals(30, ((NumberPicker) dialog.findViewById(R.id.numdurationmin)).getValue());

        // At 7:05 the phone's alarm switches the output on the device
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // Every alarm whose local time is 7:05 is fired, whatever its place in the list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            if (at.get(Calendar.HOUR_OF_DAY) == 7 && at.get(Calendar.MINUTE) == 5) {
                alarms.fireAlarm(alarm);
            }
        }
        AppHost.waitFor(() -> RulesHost.state("switch_1").equals("1"), 20000);
    }

    /**
     * The short idle lets the click's dialog appear before ShadowDialog.getLatestDialog reads it.
     */
    private static AlertDialog openTimer(Activity room) {
        room.findViewById(R.id.switchTimerButton).performClick();
        AppHost.idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
