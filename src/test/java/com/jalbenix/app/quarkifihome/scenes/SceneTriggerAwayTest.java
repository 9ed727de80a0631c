package com.jalbenix.app.quarkifihome.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SceneTriggerAwayTest {
    SceneStage stage;

    @Before
    public void setUp() throws Exception {
        // false stores the home WiFi without connecting the phone to it, so the app is away.
        stage = new SceneStage(false);
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    @Test
    public void awayTheSceneGoesThroughTheCloudAndAnEmptySceneSetsNothing() throws Exception {
        // A scene with no member devices.
        StorageHandler.getInstance().getSceneInfoStorage().addScene("Night", new Scene("Night", "Night"));
        SceneStage.storeMovie();
        JalbenixHome home = Robolectric.buildActivity(JalbenixHome.class).setup().get();
        // The dashboard's scene card should hold one entry per stored scene, two in all.
        SceneStage.waitFor(() -> home.findViewById(R.id.sceneholder) != null
                && ((ViewGroup) home.findViewById(R.id.sceneholder)).getChildCount() == 2, 10000);
        ViewGroup dashboardScenes = home.findViewById(R.id.sceneholder);
        confirm(dashboardScenes, "Night");
        assertEquals("No device configured or not online for this Scene!!!", ShadowToast.getTextOfLatestToast());
        // With no member to set, no progress view is opened.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("SceneProgress"));

        confirm(dashboardScenes, "Movie");
        String user = UserManager.getInstance().getHandler().getUserId();
        CloudStandIn.UserStore cloud = stage.cloud.store(user);
        SceneStage.waitFor(() -> {
            synchronized (stage.cloud) {
                JSONObject state = cloud.devices.get(SceneStage.SWITCH_ID).optJSONObject("deviceState");
                // storeMovie set switch_1 on and switch_2 off.
                return "1".equals(state.optString("switch_1")) && "0".equals(state.optString("switch_2"));
            }
        }, 10000);
        // nothing was sent to the device itself
        JSONObject onDevice = new JSONObject(stage.devices.getDevice(SceneStage.SWITCH_ID).getState());
        assertEquals("0", onDevice.getString("switch_1"));
        assertEquals("1", onDevice.getString("switch_2"));
    }

    /** Taps the scene on the dashboard's scene card and confirms. */
    private void confirm(ViewGroup dashboardScenes, String sceneId) {
        for (int i = 0; i < dashboardScenes.getChildCount(); i++) {
            // Each entry's first child is a button tagged with its scene id; only the matching one
            // is clicked.
            View button = ((ViewGroup) dashboardScenes.getChildAt(i)).getChildAt(0);
            if (sceneId.equals(button.getTag())) {
                button.performClick();
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed trigger's posted work run before the caller checks.
        SceneStage.idle(300);
    }
}
