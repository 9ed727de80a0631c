package com.jalbenix.app.quarkifihome.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.LightsRoomPagerAdapter;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;
import com.jalbenix.app.quarkifihome.util.ServiceConnectionHandler;

/**
 * Dashboard of the switch rooms, one ViewPager page per room showing that room's switch outputs.
 * RoomLightsManager fills it: once the gateway is bound (ServiceConnectionHandler) it retrieves
 * the rooms and calls setupView, then feeds the pager adapter.
 */
public class LightingDashBoard extends AppCompatActivity {

    private LightsRoomPagerAdapter pageAdapter;
    private ViewPager viewPager;
    private ServiceConnectionHandler serviceConnection;

    public FragmentStatePagerAdapter getPageAdapter() {
        return pageAdapter;
    }

    /**
     * Request code 1 is the device-credential check a lock row starts. RESULT_OK completes the
     * lock operation waiting in RoomLightsManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                RoomLightsManager.getInstance().finishOngoingLockOperation();
            } else {
                Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lighting_dashboard);
    }

    @Override
    protected void onDestroy() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * The first resume binds the gateway, and the connection handler then loads the rooms. Later
     * resumes reload them straight away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnectionHandler(this);
            Intent intent = new Intent(this, DeviceGateway.class);
            getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            RoomLightsManager.getInstance().refreshView(this);
        }
    }

    /**
     * A new adapter over the gateway's locations is set on the pager. Choosing a page selects its
     * room in RoomLightsManager.
     */
    public void setupView(DeviceGateway gateway) {
        pageAdapter = new LightsRoomPagerAdapter(getSupportFragmentManager(), this, gateway.getLocationBuilder());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PropertyState state = pageAdapter.getPropertyState();
                if (state == null) {
                    return;
                }
                // Pages follow the order of getAllRooms, so position 2 is the third room id.
                int locationId = state.getAllRooms().get(position);
                Log.e("lightdboard", "room selected " + locationId);
                RoomLightsManager.getInstance().setRoomSelected(locationId);
            }
        });
    }
}
