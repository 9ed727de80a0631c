/*
 * Stores a scene named evening with one member whose wanted state turns switch_1 and switch_3 on,
 * and adds a daily 19:30 time rule for it. It then reads the alarm that Robolectric's shadow alarm
 * manager records. Firing that alarm by hand must make the phone switch both outputs on the device
 * while switch_2 stays off. Next, a one-time TimedRule with a weekday mask is activated directly
 * through TimedRulesHandler. Its alarm, picked out by the key extra in its pending intent, must
 * fall on the marked weekday at 7:30.
 */
package com.jalbenix.app.quarkifihome.rules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.rulesvc.timedrules.TimedRulesHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;

/**
 * Job (d): a scheduled rule (a scene's time rule naming two outputs) fires when the host's alarm
 * manager fires its alarm, and the phone switches both outputs on the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRuleTest {

    @After
    public void stop() {
        RulesHost.stop();
    }

    @Test
    public void timeRuleAlarmSwitchesTheOutputsOnTheDevice() throws Exception {
        // With false the cloud is out of reach, so it is the phone that switches the device when
        // the alarm fires.
        DeviceGateway gateway = RulesHost.start(false);
        Device inScene = new Device();
        inScene.setDeviceId(RulesHost.ID);
        inScene.setDeviceType("SWITCH4");
        // The member's state names only switch_1 and switch_3, and switch_2 is checked below to
        // stay 0.
        inScene.setDeviceState("{\"switch_1\":\"1\",\"switch_3\":\"1\"}");
        gateway.getSceneStorage().setDevices("evening", Collections.singletonList(inScene));
        gateway.getRuleManager().addSceneTimeRule("evening", "19:30");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm must exist at this point, which is the scene's time rule.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The time is compared as minutes since midnight: 19 × 60 + 30 = 1170.
        assertEquals(19 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // The shadow sends the alarm's pending intent, which is what starts the phone's rule
        // handling.
        alarms.fireAlarm(alarm);
        AppHost.waitFor(() -> RulesHost.state("switch_1").equals("1") && RulesHost.state("switch_3").equals("1"), 20000);
        assertEquals("0", RulesHost.state("switch_2"));

        // a one-time rule is scheduled on the one weekday its mask marks (index 0 = Sunday), three days on
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 2) % 7 + 1;
        char[] days = "0000000".toCharArray();
        // The mask is indexed from 0, so Monday (2) sets index 1 and gives 0100000.
        days[weekday - 1] = '1';
        String propertyId = gateway.getPropertyStorage().getProperty("myhome").getPropertyId();
        TimedRule once = new TimedRule(propertyId, "once", "once", "07:30", new String(days), 0, "", false, true);
        TimedRulesHandler.getInstance().activateJob(once);
        // The alarm is found by the key extra that its saved intent carries, not by its place in
        // the list. get() fails the test if no alarm matches.
        ShadowAlarmManager.ScheduledAlarm onceAlarm = alarms.getScheduledAlarms().stream()
                .filter(a -> once.getKey().equals(shadowOf(a.operation).getSavedIntent().getStringExtra("key")))
                .findFirst().get();
        at.setTimeInMillis(onceAlarm.triggerAtTime);
        assertEquals(weekday, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }
}
