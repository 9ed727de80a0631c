package com.jalbenix.app.quarkifihome.scenes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.SceneProgressView;
import com.jalbenix.app.quarkifihome.activity.Scenarios;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SceneTriggerTest {
    SceneStage stage;

    @Before
    public void setUp() throws Exception {
        // true connects the shadow WiFi to HomeNet, so the app counts as at home.
        stage = new SceneStage(true);
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    @Test
    public void triggeringTheCardAtHomeSetsBothOutputsAndShowsThemDone() throws Exception {
        SceneStage.storeMovie();
        Scenarios scenes = Robolectric.buildActivity(Scenarios.class).setup().get();
        SceneStage.idle(300);
        CardView card = (CardView) ((ViewGroup) scenes.findViewById(R.id.mainsceneholder)).getChildAt(0);
        assertEquals("Movie", ((TextView) card.getChildAt(1)).getText().toString());
        // Child 0 is the trigger, and it opens a confirmation dialog.
        card.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the trigger time to add the progress fragment.
        SceneStage.idle(1000);

        SceneProgressView progress = (SceneProgressView) scenes.getSupportFragmentManager().findFragmentByTag("SceneProgress");
        ViewGroup row = (ViewGroup) ((ViewGroup) progress.getView()).getChildAt(0);
        // A row's child 1 joins the location and the device name.
        assertEquals("Hall - " + SceneStage.SWITCH_ID, ((TextView) row.getChildAt(1)).getText().toString());
        ImageView status = (ImageView) row.getChildAt(3);
        // The orange check marks the member as done; the test waits up to 15 s for it.
        SceneStage.waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_circle_orange_500_36dp, 15000);
        JSONObject onDevice = new JSONObject(stage.devices.getDevice(SceneStage.SWITCH_ID).getState());
        assertEquals("1", onDevice.getString("switch_1"));
        assertEquals("0", onDevice.getString("switch_2"));
    }
}
