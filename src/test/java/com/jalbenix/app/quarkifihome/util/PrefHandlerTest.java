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
        for (String v : new String[]{"A", "B", "B", "C", "D"}) {
            prefs.write(act, "SCENE", v);
        }
        assertEquals("D", prefs.read(act, "SCENE", "0"));
        assertEquals("B", prefs.read(act, "SCENE", "1"));
        assertEquals("C", prefs.read(act, "SCENE", "2"));
    }
}
