/*
 * Checks that PrefHandler keeps a rotating, three-slot history for each group, reading the slots
 * back by the names "0" to "2".
 */
package com.jalbenix.app.quarkifihome.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefHandlerTest {

    @Test
    public void keepsTheLastThreeDistinctValuesInRotatingSlots() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrefHandler prefs = PrefHandler.getInstance();
        // Expected trace: A goes to slot 0, B to 1, the repeated B is skipped, C goes to 2, and D
        // wraps to slot 0 over A, giving D, B, C.
        for (String v : new String[]{"A", "B", "B", "C", "D"}) {
            prefs.write(act, "SCENE", v);
        }
        assertEquals("D", prefs.read(act, "SCENE", "0"));
        assertEquals("B", prefs.read(act, "SCENE", "1"));
        assertEquals("C", prefs.read(act, "SCENE", "2"));

        // each group rotates through its own slots, whatever the other group writes in between
        prefs.write(act, "SWITCH", "s1");
        prefs.write(act, "SWITCH", "s2");
        // E is written to SCENE between two SWITCH writes, and SWITCH must still fill slots 0, 1
        // and 2 with s1, s2 and s3.
        prefs.write(act, "SCENE", "E");
        prefs.write(act, "SWITCH", "s3");
        assertEquals("s1", prefs.read(act, "SWITCH", "0"));
        assertEquals("s2", prefs.read(act, "SWITCH", "1"));
        assertEquals("s3", prefs.read(act, "SWITCH", "2"));
    }
}
