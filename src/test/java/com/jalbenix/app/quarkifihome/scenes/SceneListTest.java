package com.jalbenix.app.quarkifihome.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.Scenarios;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SceneListTest {
    SceneStage stage;

    @Before
    public void setUp() throws Exception {
        stage = new SceneStage(false);
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    @Test
    public void cardsSyncFromTheCloudAndDeleteRemovesTheSceneAndItsRules() throws Exception {
        // storeMovie gives the member switch_1 "1" and switch_2 "0".
        SceneStage.storeMovie();
        List<Device> members = StorageHandler.getInstance().getSceneStorage().getDevices("Movie");
        // Marks the member as synched so the refresh replaces its state.
        members.get(0).setSynchState(1);
        StorageHandler.getInstance().getSceneStorage().setDevices("Movie", members);
        // One timed and one event rule on the scene, so the delete has rules to remove.
        RuleSvcManager.getInstance().addSceneTimeRule("Movie", "7:30");
        RuleSvcManager.getInstance().addAdvRule(SceneStage.SWITCH_ID, "switch_1", "Movie", "SWITCH");
        String user = UserManager.getInstance().getHandler().getUserId();
        CloudStandIn.UserStore cloud = stage.cloud.store(user);
        synchronized (stage.cloud) {
            // The cloud key is the user id plus "_Movie"; its switch_1 is "0" against the local
            // "1", so a local "0" proves the sync ran.
            cloud.scenes.put(user + "_Movie", new JSONObject().put("name", "Movie").put("sceneId", user + "_Movie")
                    .put("deviceStates", new JSONObject().put(SceneStage.SWITCH_ID, new JSONObject("{\"switch_1\":\"0\",\"switch_2\":\"0\"}"))));
        }

        Scenarios scenes = Robolectric.buildActivity(Scenarios.class).setup().get();
        SceneStage.idle(300);
        ViewGroup holder = scenes.findViewById(R.id.mainsceneholder);
        // Card 0 is the scene, and the add card follows it.
        assertEquals("Movie", ((TextView) ((CardView) holder.getChildAt(0)).getChildAt(1)).getText().toString());

        // sync: the cloud's states of the scene's synched devices replace the local ones
        scenes.onOptionsItemSelected(new RoboMenuItem(R.id.refreshdevice));
        // Waits for both the new state and the closed progress dialog, so the count below sees the
        // finished list.
        SceneStage.waitFor(() -> StorageHandler.getInstance().getSceneStorage().getDevices("Movie").get(0)
                .getDeviceStateR().contains("\"switch_1\":\"0\"") && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // One scene card plus the add card, so the sync added no duplicate.
        assertEquals(2, holder.getChildCount());

        // delete from the card, confirmed
        ((CardView) holder.getChildAt(0)).getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete runs asynchronously; afterwards, the card is gone and getDevices returns
        // null.
        SceneStage.waitFor(() -> holder.getChildCount() == 1
                && StorageHandler.getInstance().getSceneStorage().getDevices("Movie") == null, 10000);
        assertNull(StorageHandler.getInstance().getSceneInfoStorage().getScene("Movie"));
        assertTrue(StorageHandler.getInstance().getSceneInfoStorage().getAllScenes().isEmpty());
        // These are the values returned when the scene has no time rule or event rule.
        assertEquals("Not Scheduled", RuleSvcManager.getInstance().getSourceSceneTime("Movie"));
        assertEquals("", RuleSvcManager.getInstance().getSourceScene("Movie"));
        // Cloud removal goes over the network, so the test polls until all three collections are
        // empty.
        SceneStage.waitFor(() -> {
            synchronized (stage.cloud) {
                return cloud.scenes.isEmpty() && cloud.timedRules.isEmpty() && cloud.eventRules.isEmpty();
            }
        }, 10000);
    }
}
