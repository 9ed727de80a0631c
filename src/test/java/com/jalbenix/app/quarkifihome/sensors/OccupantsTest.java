/*
 * Sends an occupancy packet of 3 and waits for the shared DeviceCache to hold it before building
 * the Occupants screen, since the screen reads the count during setup. It then checks that the
 * count text shows "3".
 */
package com.jalbenix.app.quarkifihome.sensors;

import static org.junit.Assert.assertEquals;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.Occupants;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OccupantsTest {

    @Test
    public void occupancyPacketShowsHowManyAreHome() throws Exception {
        SensorRig rig = new SensorRig();
        rig.devices.sendOccupancy(3);
        AppHost.waitFor(() -> DeviceCache.getInstance().occupants == 3, 5000);
        Occupants screen = Robolectric.buildActivity(Occupants.class).setup().get();
        assertEquals("3", IvfAlarmTest.text(screen, R.id.textView3));
        rig.stop();
    }
}
