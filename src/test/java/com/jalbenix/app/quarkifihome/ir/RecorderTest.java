package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.TVRecorder;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job (d): learning a code: record mode, pick a button, the blaster captures, the code is saved under it. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Test
    public void aCapturedCodeIsSavedUnderThePickedButton() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        TVRecorder recorder = Robolectric.buildActivity(TVRecorder.class).setup().get();
        Switch record = findSwitch(recorder.findViewById(android.R.id.content));
        record.performClick();
        AppHost.waitFor(() -> rig.devices.getDevice(IrRig.BLASTER).isRecording(), 5000);
        View volup = recorder.findViewById(R.id.imageButton5);
        volup.performClick();
        rig.devices.setRecordedCode(IrRig.BLASTER, new int[]{8900, 4400, 550, 1650});
        rig.devices.setState(IrRig.BLASTER, "{\"state\":\"3\"}");
        AppHost.waitFor(() -> shadowOf(volup.getBackground()).getCreatedFromResId() == R.drawable.buttonshape_boundary_green, 10000);

        shadowOf(recorder).clickMenuItem(R.id.save_form);
        JSONObject saved = StorageHandler.getInstance().getJSONStorage().getStorage("myrecord");
        assertEquals("{\"buttons\":[{\"button_id\":\"volup\",\"rawData\":[8900,4400,550,1650]}]}", saved.toString());
        record.performClick();
        AppHost.waitFor(() -> !rig.devices.getDevice(IrRig.BLASTER).isRecording(), 5000);
        rig.stop();
    }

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
