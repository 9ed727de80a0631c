package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.TVRecorder;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job (d): learning a code on the blaster chosen in the IR home: record mode, pick a button, the
 * blaster captures, the code is saved under it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Test
    public void aCapturedCodeIsSavedUnderThePickedButton() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        // The second blaster lets the test show that the learn button reaches the Bedroom blaster
        // and leaves the Hall one alone.
        rig.addBlaster(IrRig.SECOND, "127.0.0.2", "Bedroom");
        JalbenixHome home = (JalbenixHome) AppHost.startHome();
        home.startSensors(null);
        // The IR home is taken as the activity that startSensors opened from the home screen.
        Activity irbHome = AppHost.next(home);
        ViewGroup blasters = irbHome.findViewById(R.id.irbholder);
        Button learn = null;
        // The holder is read as a label followed by its button, so the child after the "IRBLAST
        // Bedroom" label is that blaster's learn button. Every child is cast to TextView, which a
        // Button also is. If no label matches, learn stays null and the next line throws.
        for (int i = 0; i < blasters.getChildCount(); i++) {
            if ("IRBLAST Bedroom".contentEquals(((TextView) blasters.getChildAt(i)).getText())) {
                learn = (Button) blasters.getChildAt(i + 1);
            }
        }
        assertEquals("Learn TV remote", learn.getText().toString());
        learn.performClick();
        TVRecorder recorder = (TVRecorder) AppHost.next(irbHome);
        Switch record = findSwitch(recorder.findViewById(android.R.id.content));
        record.performClick();
        AppHost.waitFor(() -> rig.devices.getDevice(IrRig.SECOND).isRecording(), 5000);
        assertFalse(rig.devices.getDevice(IrRig.BLASTER).isRecording());
        View volup = recorder.findViewById(R.id.imageButton5);
        volup.performClick();
        rig.devices.setRecordedCode(IrRig.SECOND, new int[]{8900, 4400, 550, 1650});
        rig.devices.setState(IrRig.SECOND, "{\"state\":\"3\"}");
        AppHost.waitFor(() -> shadowOf(volup.getBackground()).getCreatedFromResId() == R.drawable.buttonshape_boundary_green, 10000);

        shadowOf(recorder).clickMenuItem(R.id.save_form);
        JSONObject saved = StorageHandler.getInstance().getJSONStorage().getStorage("myrecord");
        assertEquals("{\"buttons\":[{\"button_id\":\"volup\",\"rawData\":[8900,4400,550,1650]}]}", saved.toString());
        record.performClick();
        AppHost.waitFor(() -> !rig.devices.getDevice(IrRig.SECOND).isRecording(), 5000);
        rig.stop();
    }

    /**
     * Searches depth first and returns the first Switch in child order. It returns null when the
     * tree holds none.
     */
    private static Switch findSwitch(View view) {
        if (view instanceof Switch) {
            return (Switch) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
