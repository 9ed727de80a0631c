/*
 * Configures the scene Movie through SceneConfig the way a user would. The add-switch menu walks
 * LocationSelector, DeviceSelector and DeviceInputSelection to pick the first room, the first
 * device card and the states of two outputs. Dialogs then set the trigger source and a daily time,
 * and the scene is saved. The test checks the stored member state, the scene's trigger and time in
 * RuleSvcManager, and that the signed-in user's cloud store holds the scene, its timed rule and
 * its event rule. A second scene, Party, has one member the device store does not hold, and that
 * member must still get its card.
 */
package com.jalbenix.app.quarkifihome.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceInputSelection;
import com.jalbenix.app.quarkifihome.activity.DeviceSelector;
import com.jalbenix.app.quarkifihome.activity.LocationSelector;
import com.jalbenix.app.quarkifihome.activity.SceneConfig;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SceneConfigTest {
    /**
     * A new SceneStage is made before each test and stopped after it.
     */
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
    public void membersTriggerAndTimeAreSavedWithTheSceneAndItsRules() throws Exception {
        Scene movie = new Scene("Movie", "Movie");
        movie.setSynchState(Scene.LOCAL);
        StorageHandler.getInstance().getSceneInfoStorage().addScene("Movie", movie);
        ActivityController<SceneConfig> controller = Robolectric.buildActivity(SceneConfig.class,
                new Intent(RuntimeEnvironment.getApplication(), SceneConfig.class).putExtra("sceneId", "Movie")).setup();
        SceneConfig config = controller.get();
        SceneStage.waitFor(() -> ((TextView) config.findViewById(R.id.textView29)).getText().toString().equals("Movie"), 10000);

        // add a switch device: room, device, then the state of each output
        config.onOptionsItemSelected(new RoboMenuItem(R.id.add_switch));
        // follow gives the LocationSelector that the menu item started from config, and each later
        // selector is reached the same way from the one before.
        LocationSelector rooms = SceneStage.follow(config, LocationSelector.class).get();
        ((ViewGroup) rooms.findViewById(R.id.locationholder)).getChildAt(0).performClick();
        DeviceSelector pick = SceneStage.follow(rooms, DeviceSelector.class).get();
        // The click goes to the card's first child rather than to the card itself.
        ViewGroup card = (ViewGroup) ((ViewGroup) pick.findViewById(R.id.deviceholder)).getChildAt(0);
        card.getChildAt(0).performClick();
        DeviceInputSelection outputs = SceneStage.follow(pick, DeviceInputSelection.class).get();
        // The toggles stand for the outputs in order. Checking the first and unchecking the second
        // is stored below as switch_1 1 and switch_2 0.
        ViewGroup switches = outputs.findViewById(R.id.swxholder);
        ((CompoundButton) switches.getChildAt(0)).setChecked(true);
        ((CompoundButton) switches.getChildAt(1)).setChecked(false);
        outputs.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        // Pausing and resuming SceneConfig brings it back to the front after the selector chain,
        // as when the user returns to it. The new member must then appear as exactly one card.
        controller.pause().resume();
        assertEquals(1, ((ViewGroup) config.findViewById(R.id.devholder)).getChildCount());

        // trigger source: the device's first output
        config.findViewById(R.id.imageButton31).performClick();
        SceneStage.idle(200);
        Dialog trigger = ShadowDialog.getLatestDialog();
        Spinner source = trigger.findViewById(R.id.switchallselect_spinner);
        ArrayAdapter<?> labels = (ArrayAdapter<?>) source.getAdapter();
        for (int i = 0; i < labels.getCount(); i++) {
            // The match is by suffix because the label carries other text before the output name.
            // When several labels match, the last one is selected.
            if (labels.getItem(i).toString().endsWith("Switch One")) {
                source.setSelection(i);
            }
        }
        ((AlertDialog) trigger).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SceneStage.idle(200);

        // daily time 7:30
        config.findViewById(R.id.imageButton29).performClick();
        SceneStage.idle(200);
        Dialog time = ShadowDialog.getLatestDialog();
        TimePicker picker = time.findViewById(R.id.timePicker1);
        picker.setHour(7);
        picker.setMinute(30);
        ((AlertDialog) time).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SceneStage.idle(200);
        assertEquals("7:30", ((TextView) config.findViewById(R.id.textView30)).getText().toString());

        // Saving opens a confirming dialog, and its positive button commits the scene.
        config.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        SceneStage.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SceneStage.idle(200);

        List<Device> members = StorageHandler.getInstance().getSceneStorage().getDevices("Movie");
        assertEquals(1, members.size());
        // getDeviceStateR holds the member's saved output states, checked here against the two
        // toggles set above.
        JSONObject state = new JSONObject(members.get(0).getDeviceStateR());
        assertEquals("1", state.getString("switch_1"));
        assertEquals("0", state.getString("switch_2"));
        assertEquals("7:30", RuleSvcManager.getInstance().getSourceSceneTime("Movie"));
        assertEquals(SceneStage.SWITCH_ID + ".switch_1", RuleSvcManager.getInstance().getSourceScene("Movie"));
        // The cloud store is keyed by the signed-in user's id. The scene key, the timed rule id
        // and the event rule id are built from that id, the scene name and the trigger source.
        String user = UserManager.getInstance().getHandler().getUserId();
        CloudStandIn.UserStore cloud = stage.cloud.store(user);
        // The cloud is updated asynchronously, so the test polls for up to ten seconds, locking
        // the cloud object for each read.
        SceneStage.waitFor(() -> {
            synchronized (stage.cloud) {
                return cloud.scenes.containsKey(user + "_Movie") && cloud.timedRules.containsKey("Movie-SCENE-" + user)
                        && cloud.eventRules.containsKey("Movie." + SceneStage.SWITCH_ID + ".switch_1.SCENE");
            }
        }, 10000);

        // a member no longer in the device store keeps its card, and the sync dialog closes
        Scene party = new Scene("Party", "Party");
        party.setSynchState(Scene.LOCAL);
        StorageHandler.getInstance().getSceneInfoStorage().addScene("Party", party);
        Device gone = new Device();
        gone.setDeviceId("gone-1");
        gone.setDeviceType("SWITCH2");
        gone.setName("Old lamp");
        gone.setDeviceLocation("Hall");
        gone.setDeviceState("{\"switch_1\":\"1\"}");
        StorageHandler.getInstance().getSceneStorage().setDevices("Party", new ArrayList<>(Collections.singletonList(gone)));
        SceneConfig partyConfig = Robolectric.buildActivity(SceneConfig.class,
                new Intent(RuntimeEnvironment.getApplication(), SceneConfig.class).putExtra("sceneId", "Party")).setup().get();
        SceneStage.waitFor(() -> ((TextView) partyConfig.findViewById(R.id.textView29)).getText().toString().equals("Party"), 10000);
        ViewGroup partyCards = partyConfig.findViewById(R.id.devholder);
        assertEquals(1, partyCards.getChildCount());
        // The card's fourth child shows the member's own name, Old lamp, even though the device
        // store has no device gone-1.
        assertEquals("Old lamp", ((TextView) ((ViewGroup) partyCards.getChildAt(0)).getChildAt(3)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
