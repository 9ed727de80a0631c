/*
 * Tests IRBConfig, the page for an IR blaster's step within a scene. The test registers blaster
 * "777" with a tv remote and adds it to "Movie" as an IR member. The page should show only the tv
 * row. The row's selector should open IRSceneSequencer with the stored sequence and target, and
 * save should hand the device back through SceneConfHolder. A second part resets Movie to the
 * switch alone, sets IRBlastConfHolder as a returning sequencer would, and checks that on resume
 * the blaster is appended after the switch.
 */
package com.jalbenix.app.quarkifihome.scenes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.IRBConfig;
import com.jalbenix.app.quarkifihome.activity.ScenarioManager;
import com.jalbenix.app.quarkifihome.activity.Scenarios;
import com.jalbenix.app.quarkifihome.service.cloudsvc.IRSceneSequencer;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScenePagesTest {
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
    public void irScenePageShowsTheRoomsRemotesAndHandsTheDeviceBack() throws Exception {
        // Registered with an empty state; discover then feeds its service to the app's discovery
        // and waits until the device is stored.
        stage.devices.addDevice("IRBLAST", "777", "{}");
        stage.discover("777");
        Device blaster = StorageHandler.getInstance().getDeviceStorage().getDevice("777");
        // Device info maps the remote type "tv" to the remote "sonytv"; the page builds its rows
        // from this.
        blaster.setDeviceInfo("{\"tv\":\"sonytv\"}");
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(blaster);
        SceneStage.storeMovie();
        List<Device> members = StorageHandler.getInstance().getSceneStorage().getDevices("Movie");
        // The IR member's state is keyed by target, and its value is the sequence handed to the
        // sequencer.
        Device irMember = new Device();
        irMember.setDeviceId("777");
        irMember.setDeviceType("IRBLAST");
        irMember.setDeviceState("{\"tv\":\"power-2-0\"}");
        members.add(irMember);
        StorageHandler.getInstance().getSceneStorage().setDevices("Movie", members);

        // The sceneId and deviceId extras choose the scene and the member the page edits.
        IRBConfig page = Robolectric.buildActivity(IRBConfig.class, new Intent(RuntimeEnvironment.getApplication(), IRBConfig.class)
                .putExtra("sceneId", "Movie").putExtra("deviceId", "777")).setup().get();
        // Rows are filled asynchronously, so the row may not exist yet.
        SceneStage.waitFor(() -> page.findViewById(R.id.tvrow) != null && page.findViewById(R.id.tvrow).getVisibility() == View.VISIBLE, 10000);
        // The type label and the remote label are joined, so "tv" and "sonytv" show as "TV - Sony
        // TV".
        assertEquals("TV - Sony TV", ((TextView) page.findViewById(R.id.tvrowtext)).getText().toString());
        // Device info has no "ac" entry, so that row stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.aconrow).getVisibility());

        page.findViewById(R.id.tvselector).performClick();
        // The intent is only read here, and IRSceneSequencer is not started.
        Intent steps = shadowOf(page).getNextStartedActivity();
        assertEquals(IRSceneSequencer.class.getName(), steps.getComponent().getClassName());
        assertEquals("power-2-0", steps.getStringExtra("sequence"));
        assertEquals("tv", steps.getStringExtra("irtarget"));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        // Save leaves the edited member in the static SceneConfHolder.device for the scene page to
        // pick up.
        assertEquals("777", SceneConfHolder.device.getDeviceId());

        Scenarios scenes = Robolectric.buildActivity(Scenarios.class).setup().get();
        scenes.findViewById(R.id.scenemgmt).performClick();
        // Throws unless the scenemgmt tap started ScenarioManager.
        SceneStage.follow(scenes, ScenarioManager.class);

        // an IR step written for a blaster not yet in the scene joins the scene's other members
        SceneStage.storeMovie();
        // storeMovie has just reset the members to the switch alone, so "777" is not yet a member.
        ActivityController<IRBConfig> joining = Robolectric.buildActivity(IRBConfig.class, new Intent(RuntimeEnvironment.getApplication(), IRBConfig.class)
                .putExtra("sceneId", "Movie").putExtra("deviceId", "777")).setup();
        SceneStage.waitFor(() -> joining.get().findViewById(R.id.tvrow) != null, 10000);
        // These statics are what the sequencer leaves behind; the page reads them when it resumes.
        IRBlastConfHolder.trig = "tv";
        IRBlastConfHolder.multiConf = "power-2-0";
        // Pausing and resuming runs the page's resume handling, which takes in the held step.
        joining.pause().resume();
        SceneStage.idle(200);
        // Clears the statics so they cannot carry into later tests.
        IRBlastConfHolder.clear();
        List<String> ids = new ArrayList<>();
        for (Device member : StorageHandler.getInstance().getSceneStorage().getDevices("Movie")) {
            ids.add(member.getDeviceId());
        }
        // Existing members keep their place, and the blaster is added at the end.
        assertEquals(Arrays.asList(SceneStage.SWITCH_ID, "777"), ids);
    }
}
