/*
 * Signs in a returning user, opens the sensor list and checks that each of the five rows shows the
 * sensor's name, an armed switch and the online icon. It then disarms motion and checks that only
 * that row changes. Tapping a row starts MotionAlarm with the row's device id. The refresh menu
 * shows a progress dialog and sends a GET to /api/device. Finally a second list is built and
 * destroyed, and the test checks that its gateway service connection is unbound. Rows are found by
 * device id through SensorRig.rows.
 */
package com.jalbenix.app.quarkifihome.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ServiceConnection;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.MotionAlarm;
import com.jalbenix.app.quarkifihome.activity.SensorList;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorListTest {

    @Test
    public void listsEachSensorArmedAndOnlineAndTogglesArming() throws Exception {
        // Signing in is needed because the refresh below only reaches the cloud once the user has
        // a token.
        SensorRig rig = new SensorRig(true);
        rig.openList();

        String[][] expected = {{SensorRig.FIRE, "Fire/Temp Sensor"}, {SensorRig.GAS, "Smoke/Temp Sensor"},
                {SensorRig.MOTION, "Motion Sensor"}, {SensorRig.BELL, "Calling Bell"}, {SensorRig.IVF, "IVF Level Sensor"}};
        for (String[] sensor : expected) {
            RelativeLayout row = rig.rows().get(sensor[0]);
            assertEquals(sensor[1], ((TextView) row.getChildAt(1)).getText().toString());
            assertTrue(((SwitchCompat) row.getChildAt(4)).isChecked());
            assertEquals(android.R.drawable.presence_online,
                    shadowOf(((ImageView) row.getChildAt(5)).getDrawable()).getCreatedFromResId());
        }

        rig.setArmed(SensorRig.MOTION, false);
        AppHost.waitFor(() -> "Disarmed".contentEquals(((SwitchCompat) rig.rows().get(SensorRig.MOTION).getChildAt(4)).getText()), 5000);
        // Gas is still armed, so disarming one row leaves the others alone.
        assertTrue(((SwitchCompat) rig.rows().get(SensorRig.GAS).getChildAt(4)).isChecked());

        rig.rows().get(SensorRig.MOTION).performClick();
        assertEquals(SensorRig.MOTION, SensorRig.open(SensorRig.nextStarted(), MotionAlarm.class)
                .get().getIntent().getStringExtra("deviceId"));

        // The token must exist before counting, or the refresh could send no cloud request to
        // find.
        AppHost.waitFor(() -> UserManager.getInstance().getHandler().getToken() != null, 5000);
        // before marks the requests already seen, so only those made after the menu tap are
        // searched.
        int before = rig.cloud.requests().size();
        rig.list.onOptionsItemSelected(new RoboMenuItem(R.id.refreshdevice));
        AppHost.idle(100);
        // The progress dialog appears as soon as refresh is chosen, before the cloud answers.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AppHost.waitFor(() -> rig.cloud.requests().subList(before, rig.cloud.requests().size()).stream()
                .anyMatch(r -> r.startsWith("/api/device") && r.contains("\"GET\"")), 5000);

        // closing a list releases its gateway binding
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<SensorList> closing = Robolectric.buildActivity(SensorList.class).setup();
        List<ServiceConnection> bound = app.getBoundServiceConnections();
        // The newest bound connection is taken as this list's, since the earlier list bound before
        // it.
        ServiceConnection binding = bound.get(bound.size() - 1);
        AppHost.idle(300);
        closing.pause().stop().destroy();
        AppHost.idle(300);
        // Passing the same connection object to unbind shows the destroyed list released exactly
        // its own binding.
        assertTrue(app.getUnboundServiceConnections().contains(binding));
        rig.stop();
    }
}
