/*
 * One Robolectric test checks the device state sync between phone and cloud for a single switch
 * that the cloud already knows. It signs in through CloudSetup and seeds a cloud record.
 * Discovering the device makes the phone take the cloud's name and location. The test then changes
 * the cloud state and pulls it with a refresh, pushes a phone-side change with DeviceSynchSetJob,
 * and finally stops the cloud to read the error codes. The phone helper reads local storage
 * without returning null, and listener gathers the SynchReports that the jobs hand back.
 */
package com.jalbenix.app.quarkifihome.cloud;

import static org.junit.Assert.assertEquals;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchGetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.RefreshHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateSynchTest {

    @Test
    public void statesArePulledFromTheCloudAndSwitchingAwayGoesThroughIt() throws Exception {
        CloudSetup s = new CloudSetup().start();
        // another phone of this user already keeps the porch switch in the cloud
        synchronized (s.cloud) {
            // The record is written under the cloud's lock because the server thread reads the
            // same store; its change counter starts at 5.
            s.cloud.store(s.userId).devices.put("77001", new JSONObject("{deviceId:'77001',deviceType:'SWITCH1',"
                    + "name:'Porch',make:'CLOUD',deviceLocation:'Garden',deviceInfo:{extra:{switch_1:'Porch light'}},"
                    + "deviceState:{switch_1:'1'},connectionState:true,deviceChangeCounter:5}"));
        }
        s.discover("SWITCH1", "77001");
        // phone() yields an empty Device until storage has the switch, so this poll sees a null
        // name and keeps waiting instead of throwing.
        AppHost.waitFor(() -> "Porch".equals(phone("77001").getName()), 20000);
        assertEquals("Garden", phone("77001").getDeviceLocation());
        // Lets the sync jobs started by the discovery finish before the cloud record is changed
        // under them.
        CloudSetup.settle();

        // switched off elsewhere; the home screen's refresh pulls the state (the phone is away from home)
        synchronized (s.cloud) {
            JSONObject c = s.cloud.store(s.userId).devices.get("77001");
            // The counter goes from 5 to 8, so the wait below can tell that the phone took this
            // newer cloud copy.
            c.put("deviceState", new JSONObject("{switch_1:'0'}")).put("deviceChangeCounter", 8);
        }
        RefreshHandler.getInstance().refresh();
        AppHost.waitFor(() -> phone("77001").getDeviceChangeCounter() == 8, 20000);
        assertEquals("0", new JSONObject(phone("77001").getDeviceState()).getString("switch_1"));

        // switched on from the phone while away, as SwitchLauncher does: through the cloud
        List<SynchReport> reports = new CopyOnWriteArrayList<>();
        Device dev = phone("77001");
        // The "trig" entry names the switch that changed, alongside the new state.
        dev.setDeviceState("{\"switch_1\":\"1\",\"trig\":\"switch_1\"}");
        ActionExecutor.execute(new DeviceSynchSetJob(dev, listener(reports)));
        AppHost.waitFor(() -> reports.size() == 1, 10000);
        assertEquals(1, reports.get(0).getDevicesModified());
        JSONObject c = DeviceSynchJobTest.cloudDevice(s, "77001");
        assertEquals("1", c.getJSONObject("deviceState").getString("switch_1"));
        assertEquals(10, c.getLong("deviceChangeCounter"));

        // the cloud is unreachable: the pull reports 404 and the switch 400, after their retries
        s.cloud.stop();
        // Cleared so the wait below counts only the reports of the two jobs run against the
        // stopped cloud.
        reports.clear();
        ActionExecutor.execute(new DeviceSynchGetJob(listener(reports)));
        ActionExecutor.execute(new DeviceSynchSetJob(phone("77001"), listener(reports)));
        // Both jobs run with the cloud down, and each must report exactly once: the pull with 404
        // and the set with 400.
        AppHost.waitFor(() -> reports.stream().filter(r -> r.getErrorCode() == 404).count() == 1
                && reports.stream().filter(r -> r.getErrorCode() == 400).count() == 1, 20000);
        // The phone's stored counter is expected to still be 8, the value taken at the refresh.
        assertEquals(8, phone("77001").getDeviceChangeCounter());
    }

    /**
     * Returns a fresh Device instead of null so that polling lambdas can call getters before the
     * switch is stored.
     */
    static Device phone(String id) {
        Device d = StorageHandler.getInstance().getDeviceStorage().getDevice(id);
        return d == null ? new Device() : d;
    }

    /**
     * Ignores the start callback and appends every completed report. Reports arrive on job
     * threads, so the caller passes a list that tolerates concurrent writes, here a
     * CopyOnWriteArrayList.
     */
    static SynchJobListener listener(List<SynchReport> reports) {
        return new SynchJobListener() {
            public void synchStarted() {
            }

            public void synchCompleted(SynchReport report) {
                reports.add(report);
            }
        };
    }
}
