/*
 * Checks that the sync checkbox on AdvancedSettings starts unchecked, is kept by the save menu
 * item, and shows as checked in a second AdvancedSettings built against the same gateway.
 */
package com.jalbenix.app.quarkifihome.signin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.AdvancedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    @Test
    public void theHomeSyncCheckboxIsSavedAndShownAgainOnTheNextStart() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        // Port 0 makes the server choose a free port, and baseUrl then points the app at it.
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        AppHost.startGateway();
        AdvancedSettings settings = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        // Gives the screen 200 ms of looper time to load before the checkbox is read.
        Screens.run(200);
        CheckBox sync = settings.findViewById(R.id.synch_id);
        assertFalse(sync.isChecked());
        sync.setChecked(true);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        assertTrue(settings.isFinishing());

        // A fresh activity carries no view state from the first one, so a checked box here must
        // come from what save stored.
        AdvancedSettings restarted = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        Screens.run(200);
        assertTrue(((CheckBox) restarted.findViewById(R.id.synch_id)).isChecked());
        cloud.stop();
    }
}
