package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.IRInputSelection;
import com.jalbenix.app.quarkifihome.service.cloudsvc.IRSceneSequencer;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * Job (e): a scene's IR steps: the TV remote and the timer, opened in CONFIG mode, hand their step
 * back to IRInputSelection, which lists them in order and saves them; the sequencer builds a step.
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
        ActivityController<IRInputSelection> controller = Robolectric.buildActivity(IRInputSelection.class, intent).setup();
        IRInputSelection steps = controller.get();

        shadowOf(steps).clickMenuItem(R.id.add_tv);
        Activity tv = IrRig.next(steps);
        assertEquals("CONFIG", tv.getIntent().getStringExtra("action"));
        tv.findViewById(R.id.imageButton5).performClick();
        assertEquals(true, tv.isFinishing());
        controller.pause().resume();

        shadowOf(steps).clickMenuItem(R.id.add_tmr);
        Activity timer = IrRig.next(steps);
        ((NumberPicker) timer.findViewById(R.id.num1)).setValue(5);
        timer.findViewById(R.id.button9).performClick();
        controller.pause().resume();

        ViewGroup cards = steps.findViewById(R.id.irsholder);
        assertEquals(3, cards.getChildCount());
        assertEquals("AC ON 24 Deg C", text(cards, 0, 1) + " " + text(cards, 0, 2));
        assertEquals("TV VOLUP", text(cards, 1, 1) + " " + text(cards, 1, 2));
        assertEquals("Timer 5 Secs", text(cards, 2, 1) + " " + text(cards, 2, 2));
        shadowOf(steps).clickMenuItem(R.id.save_form);
        assertEquals("{\"ac\":\"acMake:LG:false:24-2-0\",\"tv\":\"volup-2-1\",\"tmr\":\"5-5-2\"}", SceneConfHolder.device.getDeviceState());

        Intent sequence = new Intent(RuntimeEnvironment.getApplication(), IRSceneSequencer.class).putExtra("sceneId", "scene-1")
                .putExtra("deviceId", IrRig.BLASTER).putExtra("label", "Tata Sky").putExtra("irtarget", "cable");
        IRSceneSequencer sequencer = Robolectric.buildActivity(IRSceneSequencer.class, sequence).setup().get();
        Spinner commands = sequencer.findViewById(R.id.spinner);
        commands.setSelection(5);
        sequencer.findViewById(R.id.imageButton12).performClick();
        commands.setSelection(6);
        sequencer.findViewById(R.id.imageButton12).performClick();
        shadowOf(sequencer).clickMenuItem(R.id.save_form);
        assertEquals("volup-2", IRBlastConfHolder.multiConf);
        assertEquals("cable", IRBlastConfHolder.trig);
        rig.stop();
    }

    private static String text(ViewGroup cards, int card, int child) {
        return ((TextView) ((ViewGroup) cards.getChildAt(card)).getChildAt(child)).getText().toString();
    }
}
