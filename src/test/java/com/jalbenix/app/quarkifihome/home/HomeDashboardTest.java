/*
 * Checks the home dashboard with the HomeRig devices plus an IR blaster stored directly in the
 * Hall. The test waits for the output counters, then checks which cards are visible and the drawer
 * greeting. It checks that each drawer item and bottom tab starts the expected activity or opens
 * the voice dialog. It then opens the IR home and follows its AC button to the remote for that
 * blaster.
 */
package com.jalbenix.app.quarkifihome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.IRBHome;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.ACRemoteView;
import com.jalbenix.app.quarkifihome.activity.AdvancedSettings;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.PowerNavigator;
import com.jalbenix.app.quarkifihome.activity.PropertyKeySetup;
import com.jalbenix.app.quarkifihome.activity.PropertySetup;
import com.jalbenix.app.quarkifihome.activity.RuleManager;
import com.jalbenix.app.quarkifihome.activity.Scenarios;
import com.jalbenix.app.quarkifihome.activity.SensorList;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs (a) and (d): the home dashboard's cards, drawer, bottom bar and the sensors/IR home. */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    @Test
    public void homeShowsItsCardsAndOpensEveryScreen() throws Exception {
        HomeRig rig = new HomeRig("HomeNet");
        // The blaster is stored directly and never added to the simulated devices. Its config
        // names an AC with an empty TV entry.
        StorageHandler.getInstance().getDeviceStorage().addDevice(AppHost.homeDevice("100003", "IRBLAST", "127.0.0.3",
                "Hall", "{\"ac\":\"daikin\",\"tv\":\"\"}", "{}"));
        Activity home = AppHost.startHome();
        assertEquals(JalbenixHome.class, home.getClass());
        TextView percent = home.findViewById(R.id.fitChartValue);
        // The counters are filled in after the activity starts, so the test polls for up to 5000
        // ms until both show their values.
        AppHost.waitFor(() -> "0/1".contentEquals(((TextView) home.findViewById(R.id.textView25)).getText())
                && "0%".contentEquals(percent.getText()), 5000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.basecard).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.emptybasecard).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.powercard).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.irblastcard).getVisibility());
        // No scene was stored, so the empty scene card shows and the scene card stays hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyscenecard).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.scenecard).getVisibility());
        assertEquals("Lamp", ((TextView) home.findViewById(R.id.textView36)).getText().toString());
        assertEquals("Hall", ((TextView) home.findViewById(R.id.textView37)).getText().toString());

        NavigationView drawer = home.findViewById(R.id.nav_view_home);
        // The first drawer item greets the name given at sign-in in HomeRig.
        assertEquals("Hello Ann", drawer.getMenu().getItem(0).getTitle().toString());
        // Each pair maps a drawer menu id to the activity it must start; nav_home starts
        // JalbenixHome again.
        Object[][] drawerItems = {{R.id.nav_home, JalbenixHome.class}, {R.id.nav_devices, DeviceManager.class},
                {R.id.nav_properties, PropertySetup.class}, {R.id.nav_rules, RuleManager.class},
                {R.id.nav_sensors, SensorList.class}, {R.id.nav_prop_key, PropertyKeySetup.class},
                {R.id.nav_adv_key, AdvancedSettings.class}};
        for (Object[] item : drawerItems) {
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // intent started by the current item.
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The FAQ item opens a web page through ACTION_VIEW instead of starting an activity in the
        // app.
        drawer.getMenu().performIdentifierAction(R.id.nav_faq, 0);
        Intent faq = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://www.homeautomation.example/faqs", faq.getDataString());

        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        Object[][] tabs = {{R.id.tab_rooms, PowerNavigator.class}, {R.id.tab_devices, DeviceManager.class},
                {R.id.tab_scenes, Scenarios.class}};
        for (Object[] tab : tabs) {
            // setSelectedItemId fires the bar's selection listener as a tap would, and that
            // listener starts the activity.
            bar.setSelectedItemId((Integer) tab[0]);
            assertEquals(((Class<?>) tab[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The voice tab shows a dialog fragment and starts no activity. The idle lets the fragment
        // transaction commit before the lookup by tag.
        bar.setSelectedItemId(R.id.tab_voice);
        AppHost.idle(100);
        assertNotNull(((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("dialogVoiceRecognizer"));

        ((JalbenixHome) home).startSensors(null);
        Activity irbHome = AppHost.next(home);
        assertEquals(IRBHome.class, irbHome.getClass());
        LinearLayout blasters = irbHome.findViewById(R.id.irbholder);
        // The IR home shows three children for the single blaster. Child 0 is its label, made of
        // the device type and room, and child 2 is the AC remote button.
        assertEquals(3, blasters.getChildCount());
        assertEquals("IRBLAST Hall", ((TextView) blasters.getChildAt(0)).getText().toString());
        Button ac = (Button) blasters.getChildAt(2);
        assertEquals("AC remote", ac.getText().toString());
        ac.performClick();
        Intent remote = shadowOf(irbHome).getNextStartedActivity();
        assertEquals(ACRemoteView.class.getName(), remote.getComponent().getClassName());
        // The remote's intent carries the id of the blaster whose button was clicked.
        assertEquals("100003", remote.getStringExtra("deviceId"));
        ((IRBHome) irbHome).startSensors(null);
        assertEquals(SensorList.class.getName(), shadowOf(irbHome).getNextStartedActivity().getComponent().getClassName());
        rig.stop();
    }
}
