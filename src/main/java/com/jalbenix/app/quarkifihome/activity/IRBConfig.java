/*
 * Lets the user set up one device inside one scene, using a pager of rooms. onResume binds
 * DeviceGateway and onPause unbinds it. Once the service connects, setupView builds the room pager
 * adapter and asks SceneLightsManager to load and draw the scene for sceneId and deviceId. Turning
 * pages tells SceneLightsManager which room is selected. Saving marks the device as part of the
 * scene, puts it in SceneConfHolder.device and closes the screen.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomScenesIRPagerAdapter;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.SceneLightsManager;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

import java.util.List;

public class IRBConfig extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs; saveScene and synchScenes read it, so they need the
     * service connected first.
     */
    private DeviceGateway gateway;
    private ServiceConnection serviceConnection;
    private RoomScenesIRPagerAdapter adapter;
    private ViewPager pager;
    private IRBConfig.PageChangeListener pageListener;
    private String sceneId;
    private String deviceId;
    /**
     * Holds the result of bindService and guards unbindService, so a connection is unbound at most
     * once, whether on pause or on disconnect.
     */
    private boolean bound;

    public void cancel() {
        finish();
    }

    public FragmentStatePagerAdapter getIRPageAdapter() {
        return adapter;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.irb_scene);
        Intent intent = getIntent();
        sceneId = intent.getStringExtra("sceneId");
        deviceId = intent.getStringExtra("deviceId");
        // On these versions the status bar gets the accent colour instead of a translucent one.
        if (Build.VERSION.SDK_INT >= 20) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only created here; binding happens in onResume, so the connection is made again each
        // time the screen returns.
        serviceConnection = new IRBConfig.ServiceConnectionImpl();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scene_dev_setup_actions, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                cancel();
                break;
            case R.id.save_form:
                saveScene();
                break;
            default:
                break;
        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bound) {
            getApplicationContext().unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, DeviceGateway.class);
        // BIND_AUTO_CREATE starts the service if it is not running; setup continues in
        // ServiceConnectionImpl.onServiceConnected.
        bound = getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.e("dashboard", "invoking redraw");
    }

    public void saveScene() {
        List<Device> devices = gateway.getSceneStorage().getDevices(sceneId);
        // With no stored devices for the scene, the screen closes without putting any device in
        // SceneConfHolder.
        if (devices == null) {
            finish();
            return;
        }

        for (Device device : devices) {
            // Exact id match; only the first matching device is marked as included and placed in
            // SceneConfHolder.device.
            if (device.getDeviceId().equals(deviceId)) {
                device.setExcludeScene(false);
                SceneConfHolder.device=device;
                break;
            }
        }
        finish();

    }

    public void setupView(DeviceGateway gateway) {
        // Runs on every connection, so each resume that rebinds rebuilds the adapter and pager
        // listener.
        adapter = new RoomScenesIRPagerAdapter(getSupportFragmentManager(), this, gateway.getLocationBuilder());

        pager = (ViewPager) findViewById(R.id.pager);
        pageListener = new IRBConfig.PageChangeListener(adapter);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageListener);
        synchScenes();
        Log.e("dboard", "refreshing");
    }

    public void synchScenes() {
        SceneLightsManager.getInstance().retrieveData(this, gateway, sceneId,deviceId);
        SceneLightsManager.getInstance().inflateView(true, -1);

    }

    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) service;
            gateway = binder.getService();
            setupView(gateway);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag so onPause does not unbind a second time.
            if (bound) {
                getApplicationContext().unbindService(serviceConnection);
                bound = false;
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        PageChangeListener(FragmentStatePagerAdapter adapter) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsettPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reads the activity's adapter field.
            PropertyState propertyState = adapter.getPropertyState();
            if (propertyState == null)
                return;
            List<Integer> rooms = propertyState.getAllRooms();
            // The page position indexes the room list; for example, page 2 selects the third room
            // id from getAllRooms. Nothing is selected while the property state is null.
            int roomid = rooms.get(position);
            SceneLightsManager.getInstance().setRoomSelected(roomid);

        }
    }
}
