/*
 * Drives IRInputSelection, which lists one blaster's IR steps in a scene and saves them into
 * SceneConfHolder.device. Steps come back from the TV remote and the timer opened in CONFIG mode.
 * The selection screen is cycled through pause and resume after each step so it lists it. Four
 * cases are run in turn: extending a scene that already has an AC step, adding after stored orders
 * with a gap, building a step in IRSceneSequencer, and a fresh scene whose saved steps Scenarios
 * then sends to the blaster. Saved values end in the step's order, and two steps under one key are
 * joined with "*".
 */
package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.IRInputSelection;
import com.jalbenix.app.quarkifihome.activity.Scenarios;
import com.jalbenix.app.quarkifihome.service.cloudsvc.IRSceneSequencer;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job (e): a scene's IR steps: the TV remote and the timer, opened in CONFIG mode, hand their step
 * back to IRInputSelection, which lists them in order and saves them; the sequencer builds a step;
 * a new scene lists and sends only the steps the user added.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneStepTest {

    @Test
    public void stepsAddedInConfigModeAppearInOrder() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        // the blaster is already in scene-1 with one AC step, as an earlier save left it
        Device inScene = new Device();
        inScene.setDeviceId(IrRig.BLASTER);
        inScene.setDeviceType("IRBLAST");
        inScene.setDeviceInfo(IrRig.INFO);
        inScene.setDeviceState("{\"ac\":\"acMake:LG:false:24-2-0\"}");
        StorageHandler.getInstance().getSceneStorage().setDevices("scene-1", Collections.singletonList(inScene));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IRInputSelection.class)
                .putExtra("sceneId", "scene-1").putExtra("deviceId", IrRig.BLASTER);
        // setup() takes the activity through create, start and resume, so its cards are built from
        // scene-1 before any menu click.
        ActivityController<IRInputSelection> controller = Robolectric.buildActivity(IRInputSelection.class, intent).setup();
        IRInputSelection steps = controller.get();

        shadowOf(steps).clickMenuItem(R.id.add_tv);
        Activity tv = AppHost.next(steps);
        // The remote must be opened in CONFIG mode. The single press that follows is expected to
        // close it, as isFinishing then shows, instead of staying open as a normal remote.
        assertEquals("CONFIG", tv.getIntent().getStringExtra("action"));
        tv.findViewById(R.id.imageButton5).performClick();
        assertEquals(true, tv.isFinishing());
        // Pause and resume bring the selection screen back to the front as a real return would,
        // before the next step is added.
        controller.pause().resume();

        shadowOf(steps).clickMenuItem(R.id.add_tmr);
        Activity timer = AppHost.next(steps);
        ((NumberPicker) timer.findViewById(R.id.num1)).setValue(5);
        timer.findViewById(R.id.button9).performClick();
        controller.pause().resume();

        ViewGroup cards = steps.findViewById(R.id.irsholder);
        // Three cards are expected: the stored AC step first, then the TV and timer steps in the
        // order they were added.
        assertEquals(3, cards.getChildCount());
        // In each card, child 1 holds the step's kind and child 2 its value.
        assertEquals("AC ON 24 Deg C", text(cards, 0, 1) + " " + text(cards, 0, 2));
        assertEquals("TV VOLUP", text(cards, 1, 1) + " " + text(cards, 1, 2));
        assertEquals("Timer 5 Secs", text(cards, 2, 1) + " " + text(cards, 2, 2));
        shadowOf(steps).clickMenuItem(R.id.save_form);
        // The saved state keeps the AC value as stored and gives the new steps orders 1 and 2, so
        // the orders run 0, 1, 2 in card order.
        assertEquals("{\"ac\":\"acMake:LG:false:24-2-0\",\"tv\":\"volup-2-1\",\"tmr\":\"5-5-2\"}", SceneConfHolder.device.getDeviceState());

        Intent sequence = new Intent(RuntimeEnvironment.getApplication(), IRSceneSequencer.class).putExtra("sceneId", "scene-1")
                .putExtra("deviceId", IrRig.BLASTER).putExtra("label", "Tata Sky").putExtra("irtarget", "cable");
        IRSceneSequencer sequencer = Robolectric.buildActivity(IRSceneSequencer.class, sequence).setup().get();
        Spinner commands = sequencer.findViewById(R.id.spinner);
        // Commands are picked by spinner position, and each pick is added with imageButton12
        // before save.
        commands.setSelection(5);
        sequencer.findViewById(R.id.imageButton12).performClick();
        commands.setSelection(6);
        sequencer.findViewById(R.id.imageButton12).performClick();
        shadowOf(sequencer).clickMenuItem(R.id.save_form);
        assertEquals("volup-2", IRBlastConfHolder.multiConf);
        assertEquals("cable", IRBlastConfHolder.trig);
        // IRBlastConfHolder keeps static fields, so clearing it keeps these values out of the
        // later cases.
        IRBlastConfHolder.clear();

        // stored orders with a gap below the highest: a step added after them takes an order none holds
        inScene.setDeviceState("{\"ac\":\"acMake:LG:false:24-2-1\"}");
        // The same Device is stored under scene-3 with its AC step at order 1, leaving order 0
        // unused.
        StorageHandler.getInstance().getSceneStorage().setDevices("scene-3", Collections.singletonList(inScene));
        ActivityController<IRInputSelection> gapped = Robolectric.buildActivity(IRInputSelection.class, new Intent(
                RuntimeEnvironment.getApplication(), IRInputSelection.class).putExtra("sceneId", "scene-3").putExtra("deviceId", IrRig.BLASTER)).setup();
        shadowOf(gapped.get()).clickMenuItem(R.id.add_tv);
        AppHost.next(gapped.get()).findViewById(R.id.imageButton5).performClick();
        gapped.pause().resume();
        shadowOf(gapped.get()).clickMenuItem(R.id.save_form);
        // The new TV step takes order 2, one above the highest stored, and not the free order 0.
        assertEquals("{\"ac\":\"acMake:LG:false:24-2-1\",\"tv\":\"volup-2-2\"}", SceneConfHolder.device.getDeviceState());

        // a new scene: a blaster not in it yet starts with no steps, though it holds the state the cloud sync stores
        rig.addBlaster(IrRig.SECOND, "127.0.0.2", "Bedroom");
        // Writing the blaster back through modifyDevice leaves it with a stored device state,
        // while scene-2 has no devices set.
        Device synced = StorageHandler.getInstance().getDeviceStorage().getDevice(IrRig.SECOND);
        synced.setDeviceState(synced.getDeviceState());
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(synced);
        ActivityController<IRInputSelection> fresh = Robolectric.buildActivity(IRInputSelection.class, new Intent(
                RuntimeEnvironment.getApplication(), IRInputSelection.class).putExtra("sceneId", "scene-2").putExtra("deviceId", IrRig.SECOND)).setup();
        ViewGroup freshCards = fresh.get().findViewById(R.id.irsholder);
        // No cards are expected: the screen lists the scene's steps, not the state the blaster
        // holds in device storage.
        assertEquals(0, freshCards.getChildCount());
        // imageButton5 and imageButton2 come back as VOLUP and MUTE steps, each added through its
        // own CONFIG remote and pause and resume.
        for (int key : new int[]{R.id.imageButton5, R.id.imageButton2}) {
            shadowOf(fresh.get()).clickMenuItem(R.id.add_tv);
            AppHost.next(fresh.get()).findViewById(key).performClick();
            fresh.pause().resume();
        }
        assertEquals("TV VOLUP TV MUTE", text(freshCards, 0, 1) + " " + text(freshCards, 0, 2) + " "
                + text(freshCards, 1, 1) + " " + text(freshCards, 1, 2));
        shadowOf(fresh.get()).clickMenuItem(R.id.save_form);
        Device member = SceneConfHolder.device;
        // Both TV steps share the "tv" key, joined with "*" and numbered 0 and 1 in the order they
        // were added.
        assertEquals("{\"tv\":\"volup-2-0*mute-2-1\"}", member.getDeviceState());

        // the scene, saved as SceneConfig saves it, sends the blaster those two steps in order
        Scene evening = new Scene("scene-2", "Evening");
        // The scene is stored as a local scene, and the member is stored with make "SCENE", so
        // Scenarios lists and runs it.
        evening.setSynchState(Scene.LOCAL);
        StorageHandler.getInstance().getSceneInfoStorage().addScene("scene-2", evening);
        member.setMake("SCENE");
        StorageHandler.getInstance().getSceneStorage().setDevices("scene-2", new ArrayList<>(Collections.singletonList(member)));
        Scenarios scenes = Robolectric.buildActivity(Scenarios.class).setup().get();
        // Scenarios builds its cards after setup, so a short idle passes before the holder is
        // read.
        AppHost.idle(300);
        ViewGroup sceneCards = scenes.findViewById(R.id.mainsceneholder);
        // The Evening card is found by the text of its child 1. Clicking its child 0 opens the
        // dialog whose positive button runs the scene.
        for (int i = 0; i < sceneCards.getChildCount(); i++) {
            if ("Evening".equals(text(sceneCards, i, 1))) {
                ((ViewGroup) sceneCards.getChildAt(i)).getChildAt(0).performClick();
                break;
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // awaitCommands records each new last command. Two equal commands in a row would be
        // counted once, so volup and mute are seen as two.
        List<String> sent = rig.awaitCommands(IrRig.SECOND, 2, 15000);
        // After 3 s more, the last command must still be the second one, so nothing was sent after
        // mute.
        AppHost.idle(3000);
        assertEquals(sent.get(1), rig.devices.getDevice(IrRig.SECOND).getLastIrCommand());
        assertEquals("volup", new JSONObject(sent.get(0)).getString("tv"));
        assertEquals("mute", new JSONObject(sent.get(1)).getString("tv"));
        rig.stop();
    }

    /**
     * Returns the text of one child of one card. It throws ClassCastException if that child is not
     * a TextView.
     */
    private static String text(ViewGroup cards, int card, int child) {
        return ((TextView) ((ViewGroup) cards.getChildAt(card)).getChildAt(child)).getText().toString();
    }
}
