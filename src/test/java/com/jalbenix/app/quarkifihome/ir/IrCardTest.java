/*
 * Starts the home screen with one blaster at home and checks the IR card from the rig's stored
 * blaster info. The card should hold exactly two buttons and no projector button. Each button's
 * click is checked by the class of the activity Robolectric records as started next.
 */
package com.jalbenix.app.quarkifihome.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.ACRemoteView;
import com.jalbenix.app.quarkifihome.activity.IRTvDashBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job (f): the home dashboard's IR card has a button for each remote the blaster has set up, opening it. */
@RunWith(RobolectricTestRunner.class)
public class IrCardTest {

    @Test
    public void theCardOpensTheRemotesSetUp() throws Exception {
        IrRig rig = new IrRig("HomeNet");
        Activity home = AppHost.startHome();
        ViewGroup buttons = home.findViewById(R.id.mainirholder);
        // The rig's INFO gives a TV, a box and an AC and leaves "proj" empty, so two children are
        // expected and the projector button must be absent.
        assertEquals(2, buttons.getChildCount());
        assertNull(home.findViewById(R.id.projimagebtn));
        home.findViewById(R.id.tvimagebtn).performClick();
        // getNextStartedActivity takes the oldest recorded start off the queue, so each click is
        // checked against its own intent.
        assertEquals(IRTvDashBoard.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.acimagebtn).performClick();
        assertEquals(ACRemoteView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        rig.stop();
    }
}
