package com.jalbenix.app.quarkifihome.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.rulesvc.msg.MessageTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job (e): event rules stored for a switch run when the device stand-in reports the trigger
 * state; a malformed rule for the same trigger is refused by the parser and runs nothing (both
 * rules act in the same batch, so the one switch command would carry its outputs too).
 */
@RunWith(RobolectricTestRunner.class)
public class EventRuleTest {

    @After
    public void stop() {
        RulesHost.stop();
    }

    @Test
    public void ruleRunsOnTheTriggerStateAndAMalformedOneIsRefused() throws Exception {
        DeviceGateway gateway = RulesHost.start(false);
        String id = RulesHost.ID;
        String propertyId = gateway.getPropertyStorage().getProperty("myhome").getPropertyId();
        gateway.getEventRuleStorage().addEventRule(new EventRule(propertyId, "on2", "on2",
                "WHEN SWITCH-ON " + id + ".switch_2 TRIGGER " + id + "-switch_1-ON", true));
        // the actions lack their AND
        gateway.getEventRuleStorage().addEventRule(new EventRule(propertyId, "bad", "bad",
                "WHEN SWITCH-ON " + id + ".switch_2 TRIGGER " + id + "-switch_3-ON " + id + "-switch_4-ON", true));
        // names a key the device state lacks, so it is false
        gateway.getEventRuleStorage().addEventRule(new EventRule(propertyId, "on9", "on9",
                "WHEN SWITCH-ON " + id + ".switch_2 AND SWITCH-ON " + id + ".switch_9 TRIGGER " + id + "-switch_3-ON", true));

        // switch_2 is switched on by hand; the device reports it, with a key the old state lacked
        RulesHost.devices.setState(id, "{\"switch_5\":\"0\",\"switch_1\":\"0\",\"switch_2\":\"1\",\"switch_3\":\"0\",\"switch_4\":\"0\"}");
        AppHost.waitFor(() -> RulesHost.state("switch_1").equals("1"), 20000);
        assertEquals("0", RulesHost.state("switch_3"));
        assertEquals("0", RulesHost.state("switch_4"));

        // removing the rules of device "10000" leaves those of this device ("100001")
        RuleSvcManager.getInstance().removeDeviceRules("10000");
        assertTrue(gateway.getEventRuleStorage().getEventRules(propertyId).stream()
                .anyMatch(r -> r.getRuleId().equals("on2")));

        // events joined by OR: 24 to 26 degrees reaches 25 but not 30, and switch_2 is off again
        RulesHost.devices.setState(id, "{\"switch_5\":\"0\",\"switch_1\":\"1\",\"switch_2\":\"0\",\"switch_3\":\"0\",\"switch_4\":\"0\"}");
        AppHost.waitFor(() -> gateway.getDeviceStorage().getDevice(id).getDeviceState().contains("\"switch_2\":\"0\""), 20000);
        gateway.getEventRuleStorage().addEventRule(new EventRule(propertyId, "hot", "hot",
                "WHEN 100004.temperature RAISE-TO 30 OR SWITCH-ON " + id + ".switch_2 TRIGGER " + id + "-switch_3-ON", true));
        gateway.getEventRuleStorage().addEventRule(new EventRule(propertyId, "warm", "warm",
                "WHEN 100004.temperature RAISE-TO 25 OR SWITCH-ON " + id + ".switch_2 TRIGGER " + id + "-switch_4-ON", true));
        Device sensor = new Device();
        sensor.setDeviceId("100004");
        sensor.setDeviceType("SENSOR");
        sensor.setPropertyId(propertyId);

        new MessageTask(sensor, "{\"temperature\":24}", "{\"temperature\":26}").run();
        AppHost.waitFor(() -> RulesHost.state("switch_4").equals("1"), 20000);
        assertEquals("0", RulesHost.state("switch_3"));
    }
}
