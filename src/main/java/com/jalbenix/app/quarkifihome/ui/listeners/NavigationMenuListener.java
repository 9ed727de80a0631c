/*
 * Routes taps on a navigation drawer's menu items for the activity passed to the constructor. Each
 * handled item id either starts one of the app's activities by explicit intent or opens a web page
 * in a browser. After any tap, handled or not, it looks up the drawer in the hosting activity's
 * layout and closes it from the start edge. The same listener instance can be shared by several
 * screens as long as each layout contains that drawer id.
 */
package com.jalbenix.app.quarkifihome.ui.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.AdvancedSettings;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.PropertyKeySetup;
import com.jalbenix.app.quarkifihome.activity.PropertySetup;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.RuleManager;
import com.jalbenix.app.quarkifihome.activity.SensorList;

public class NavigationMenuListener implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Used both to start the next screen and to find the drawer to close, so it must be the
     * activity whose layout holds the drawer.
     */
    Activity activity;
    public NavigationMenuListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();

        // The home item sits in its own if, outside the else-if chain below.
        if (id == R.id.nav_home)
        {
            activity.startActivity(new Intent(activity, JalbenixHome.class));
        }

        if (id == R.id.nav_devices) {
            activity.startActivity(new Intent(activity, DeviceManager.class));
        } else if (id == R.id.nav_properties) {
            activity.startActivity(new Intent(activity, PropertySetup.class));
        } else if (id == R.id.nav_rules) {
            activity.startActivity(new Intent(activity, RuleManager.class));
        } else if (id == R.id.nav_sensors) {
            activity.startActivity(new Intent(activity, SensorList.class));
        }
        else if (id == R.id.nav_prop_key)
        {
            activity.startActivity(new Intent(activity, PropertyKeySetup.class));
        }
        else if (id == R.id.nav_adv_key)
        {
            activity.startActivity(new Intent(activity, AdvancedSettings.class));
        }
        else if (id == R.id.nav_priv)
        {
            // An implicit view intent with the browsable category lets a web browser handle the
            // link instead of an app screen.
            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_VIEW);
            myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            myIntent.setData(Uri.parse("http://www.homeautomation.example/privacy-policy"));
            activity.startActivity(myIntent);
        }
        else if (id == R.id.nav_faq)
        {
            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_VIEW);
            myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            myIntent.setData(Uri.parse("http://www.homeautomation.example/faqs"));
            activity.startActivity(myIntent);
        }


        // An item id that matches none of the branches starts nothing but still reaches this
        // point, so the drawer closes anyway.
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout_home);
        drawerLayout.closeDrawer(GravityCompat.START);

        // Returning true tells the navigation view to show the tapped item as selected.
        return true;

    }
}
