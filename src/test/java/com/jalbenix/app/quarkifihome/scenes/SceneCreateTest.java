/*
 * Tests the scene list's add card under Robolectric, starting from a home with no stored scenes.
 * The test opens Scenarios and runs the add-card dialog twice. The first run uses an empty name
 * and expects a refusal. The second uses "Movie" with the icon moved on three times, then checks
 * the stored scene, the new card and the SceneConfig page that opens next. create() performs the
 * dialog steps, idling before and after them so the dialog and the save have run before any
 * assertion.
 */
package com.jalbenix.app.quarkifihome.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.SceneConfig;
import com.jalbenix.app.quarkifihome.activity.Scenarios;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SceneCreateTest {
    SceneStage stage;

    @Before
    public void setUp() throws Exception {
        // false stores the home WiFi without connecting the phone to it.
        stage = new SceneStage(false);
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    @Test
    public void addCardCreatesANamedSceneAndRefusesAnEmptyName() {
        Scenarios scenes = Robolectric.buildActivity(Scenarios.class).setup().get();
        SceneStage.idle(300);
        ViewGroup holder = scenes.findViewById(R.id.mainsceneholder);
        // With no scenes, the add card is the only child; it stays last, which create() relies on.
        assertEquals(1, holder.getChildCount());

        create(holder, "", 0);
        // The empty name gets this message, and nothing is stored.
        assertEquals("Scene creation failed. Special characters not allowed in scene name", ShadowToast.getTextOfLatestToast());
        assertTrue(StorageHandler.getInstance().getSceneInfoStorage().getAllScenes().isEmpty());

        create(holder, "Movie", 3);
        // Three steps from the first icon land on the one stored as "movie_icon".
        assertEquals("movie_icon", StorageHandler.getInstance().getSceneInfoStorage().getScene("Movie").getDrawableImg());
        // The new card goes before the add card; a card's child 1 is its title.
        assertEquals("Movie", ((TextView) ((CardView) holder.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals(2, holder.getChildCount());
        // follow fails unless the create step started SceneConfig, then starts it from that
        // intent.
        SceneConfig config = SceneStage.follow(scenes, SceneConfig.class).get();
        TextView title = config.findViewById(R.id.textView29);
        // The title is filled after the page starts, so it is polled for up to 10 s.
        SceneStage.waitFor(() -> title.getText().toString().equals("Movie"), 10000);
    }

    /** The add card's dialog: the icon moved on the given number of times, the name, OK. */
    private void create(ViewGroup holder, String name, int nextIcon) {
        ((CardView) holder.getChildAt(holder.getChildCount() - 1)).getChildAt(0).performClick();
        // Lets the dialog show, so getLatestDialog returns it.
        SceneStage.idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < nextIcon; i++) {
            dialog.findViewById(R.id.imagenext).performClick();
        }
        ((EditText) dialog.findViewById(R.id.scenetext)).setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the save and the list refresh run.
        SceneStage.idle(200);
    }
}
