package com.jalbenix.app.quarkifihome.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.JalbenixIntro;
import com.jalbenix.app.quarkifihome.activity.SplashHandler;
import com.jalbenix.app.quarkifihome.activity.StartLoginLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Test
    public void emptyStoreLeadsFromTheLauncherThroughFourIntroSlidesToSignIn() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        AppHost.startGateway();

        Robolectric.buildActivity(SplashHandler.class).setup();
        // Screens.next checks, then runs 100 ms of app time, for up to 2000 ms, so a delayed start
        // from the splash can come due.
        Intent home = Screens.next(2000);
        Screens.assertStarts(JalbenixHome.class, home);
        Robolectric.buildActivity(JalbenixHome.class, home).setup();
        Intent intro = Screens.next(2000);
        Screens.assertStarts(JalbenixIntro.class, intro);

        // The slides, one at a time: Next until Done shows in place of Skip on the last one.
        JalbenixIntro slides = Robolectric.buildActivity(JalbenixIntro.class, intro).setup().get();
        // Screens.find skips views that are not visible, so the texts collected under tabcontent
        // belong to the slide on show, and the first one stands for that slide.
        View container = slides.findViewById(android.R.id.tabcontent);
        // Duplicates collapse in the set, so a size of 4 at the end means four different slides
        // were seen, not one slide seen four times.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < 4; i++) {
            List<String> texts = new ArrayList<>();
            Screens.find(container, null, texts);
            seen.add(texts.get(0));
            assertEquals(i == 3, Screens.find(slides.getWindow().getDecorView(), "Done", null) != null);
            assertEquals(i < 3, Screens.find(slides.getWindow().getDecorView(), "Skip", null) != null);
            if (i < 3) {
                Screens.tap(slides, "Next");
            }
        }
        assertEquals(4, seen.size());
        assertTrue(seen.toString(), seen.toString().contains("Protection"));
        Screens.tap(slides, "Done");
        // next(0) checks only once before it runs any more app time, so the launch must already be
        // recorded after the tap's own 100 ms.
        Screens.assertStarts(StartLoginLauncher.class, Screens.next(0));
        assertTrue(slides.isFinishing());

        // Skip on the first slide leads to sign-in as well.
        JalbenixIntro again = Robolectric.buildActivity(JalbenixIntro.class, intro).setup().get();
        Screens.tap(again, "Skip");
        Screens.assertStarts(StartLoginLauncher.class, Screens.next(0));
        // The started-activity queue is consumed by each read, so this null means the Skip tap
        // started exactly one activity.
        assertNull(Screens.next(0));
        cloud.stop();
    }
}
