/*
 * Runs the IR TV dashboard: a drawer, a bottom navigation bar, and a ViewPager of room pages whose
 * selection decides which device the STB and TV remote screens open for. Each resume binds the
 * DeviceGateway service through one IRTVServiceConnectionHandler, and each pause unbinds it.
 * setupView takes the gateway, builds the pager from it and keeps the gateway for later use.
 * Spoken phrases arrive in spokenText and are matched to a scene or switch by VoiceManager. The
 * matching launch is posted to the handler and reads the gateway that setupView stored.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.controller.irtv.IRTVManager;
import com.jalbenix.app.quarkifihome.ui.controller.irtv.IRTVPagerAdapter;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SceneLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SwitchLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceRecognizerInterface;
import com.jalbenix.app.quarkifihome.ui.listeners.NavigationMenuListener;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.IRTVServiceConnectionHandler;

import java.util.List;

public class IRTvDashBoard extends AppCompatActivity implements
        VoiceRecognizerInterface {


    /**
     * Device id of the selected room's page, updated in onPageSelected or setCurrentDeviceId and
     * sent as the "deviceId" extra to both remote screens. It stays null until one of those sets
     * it.
     */
    private String currentDeviceId;
    /**
     * Built with the activity, so it posts to the looper of the thread that constructed the
     * activity; spokenText uses it to run scene and switch launches there.
     */
    private Handler handler = new Handler();
    private IRTVPagerAdapter pageAdapter;
    private ViewPager viewPager;

    /**
     * Set only by setupView; the work that spokenText posts reads it.
     */
    private DeviceGateway gateway;
    private ServiceConnection serviceConnection;

    private BottomNavigationView bottomNavigation;

    public String getCurrentDeviceId() {
        return currentDeviceId;
    }

    public FragmentStatePagerAdapter getPageAdapter() {
        return pageAdapter;
    }


    /**
     * Takes a View so it can serve as a click handler, but the view is not used. The STB remote
     * opens for whatever device currentDeviceId holds at that moment.
     */
    public void launchRemoteSTB(View view) {
        Intent intent = new Intent(this, STBRemoteView.class);
        intent.putExtra("deviceId", currentDeviceId);
        startActivity(intent);
    }

    public void launchRemoteTV(View view) {
        Intent intent = new Intent(this, TVRemoteView.class);
        intent.putExtra("deviceId", currentDeviceId);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_home);
        // An open drawer absorbs the back press; the default back handling runs only when the
        // drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }



    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_irtv);
        mList = (ListView) findViewById(R.id.simple_list_item_1);

        // Translucency is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added because
        // setStatusBarColor only takes effect with that flag on.
        if (Build.VERSION.SDK_INT >= 20) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); //add this flag
            //after this you can set the status bar color
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout_home);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(new NavigationMenuListener(this));

        Menu m = navigationView.getMenu();
        // The first menu item is reused as a greeting line with the signed-in user's display name.
        MenuItem subMenuItem = m.getItem(0);
        subMenuItem.setTitle("Hello " + UserManager.getInstance().getHandler().getUserDisplayName());

        // Created once here and reused by every bind in onResume and every unbind in onPause.
        serviceConnection = new IRTVServiceConnectionHandler(this);

        bottomNavigation = findViewById(R.id.bottom_navigation);

        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.tab_home: {
                                Intent intent = new Intent(IRTvDashBoard.this, JalbenixHome.class);
                                startActivity(intent);
                                break;
                            }
                            case R.id.tab_devices: {
                                Intent intent = new Intent(IRTvDashBoard.this, DeviceManager.class);
                                startActivity(intent);
                                break;
                            }
                            // Rooms is this screen, so selecting it does nothing. onResume selects
                            // it in code, which also fires this listener.
                            case R.id.tab_rooms: {
                                break;
                            }
                            case R.id.tab_scenes: {
                                Intent intent = new Intent(IRTvDashBoard.this, Scenarios.class);
                                startActivity(intent);
                                break;
                            }
                            case R.id.tab_voice: {
                                FragmentManager fm = getSupportFragmentManager();
                                if (fm != null) {
                                    // The tag lookup stops a second voice dialog from opening
                                    // while one is already shown. isFinishing stops a dialog from
                                    // being shown on an activity that is closing.
                                    if (null == fm.findFragmentByTag("dialogVoiceRecognizer")) {
                                        if (!isFinishing()) {
                                            CustomVoice cVoice = new CustomVoice(IRTvDashBoard.this, IRTvDashBoard.this);
                                            cVoice.show(fm, "dialogVoiceRecognizer");
                                        }
                                    }
                                }
                                break;
                            }

                        }
                        // Returning true marks every tapped item as selected, including the ones
                        // that start another activity.
                        return true;
                    }
                });

    }

    public ListView mList;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_refresh, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The Up arrow (android.R.id.home) finishes this activity rather than navigating to a
        // parent. Items not handled here fall through to the superclass.
        switch (id) {

            case android.R.id.home:
                this.finish();
                return true;
            case R.id.refreshdevice:
                refreshDevice();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshDevice() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bind in onResume, so the gateway is bound only while this screen is in
        // the foreground.
        getApplicationContext().unbindService(serviceConnection);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the Rooms highlight after returning from another tab's activity; the listener
        // case it fires does nothing.
        bottomNavigation.setSelectedItemId(R.id.tab_rooms);

        Intent i = new Intent(IRTvDashBoard.this, DeviceGateway.class);
        // BIND_AUTO_CREATE starts the gateway service if it is not already running.
        getApplicationContext().bindService(i, serviceConnection,
                Context.BIND_AUTO_CREATE);
        Log.e("dashboard", "invoking redraw");
        IRTVManager.getInstance().refreshView(this);



        WifiStateNotifier.getInstance().setEnableNetworkCheck(true);

        // The Disconnection screen opens only when no exit is planned, the notifier reports no
        // network and its connectivity status is 0. A planned exit instead runs the default back
        // action and finishes this activity.
        if (!WifiStateNotifier.getInstance().isExitPlaned() && (
                !WifiStateNotifier.getInstance().isThereNetwork() &&
                        WifiStateNotifier.getInstance().getConnectivityStatus() == 0)) {
            Intent intent1 = new Intent(this, Disconnection.class);
            startActivity(intent1);
        }

        if (WifiStateNotifier.getInstance().isExitPlaned()) {
            super.onBackPressed();
            finish();
        }

    }


    public void setCurrentDeviceId(String currentDeviceId) {
        this.currentDeviceId = currentDeviceId;
    }

    public void setupView(DeviceGateway gateway) {
        this.gateway = gateway;

        // The adapter is created before the pager lookup. If the layout has no pager view, the
        // method returns with the adapter built but not attached and with no page listener added.
        pageAdapter = new IRTVPagerAdapter(getSupportFragmentManager(),
                this, gateway.getLocationBuilder());

        viewPager = (ViewPager) findViewById(R.id.pager);


        if(viewPager ==null)
            return;

        viewPager.setAdapter(pageAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Without a property state, page changes are ignored and currentDeviceId keeps its
                // old value. Otherwise the page position indexes getAllRooms: position 2 picks the
                // third room's location id. That room's RoomState supplies the device id, and
                // IRTVManager records the location as the selected room.
                PropertyState state = pageAdapter.getPropertyState();

                if(state ==null)
                    return;

                int locationId = state.getAllRooms().get
                        (position);

                RoomState roomState = state.getRoomState(locationId);

                currentDeviceId = roomState.getDeviceId();
                Log.e("selected device", currentDeviceId);
                IRTVManager.getInstance().setRoomSelected (locationId);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });


        Log.e("dboard", "refreshing");
    }




    @Override
    public void spokenText(final List<String> texts) {

            // Phrases are checked in order inside the task handed to ActionExecutor. Null or
            // unsuccessful matches are skipped, and the first successful match triggers its action
            // and ends the loop, so at most one action runs per call. Example: for texts [a, b, c]
            // where a has no construct and b succeeds, only b runs and c is never checked.
            ActionExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (String spokenText : texts) {

                        Log.e("now data", spokenText);

                        VoiceConstruct vc = VoiceManager.getInstance().getVoiceConstruct
                                (spokenText);

                        if (null == vc) {
                            continue;
                        }

                        if (!vc.isSuccess()) {
                            continue;
                        }

                        Log.e("now vc data", vc.getLanguage());

                        // A scene match fires by scene id. Any other match looks up the device in
                        // the gateway's storage and sends the switch id and value. Both run
                        // through the handler rather than directly inside the executor's task.
                        if (vc.isScene()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", vc.getSceneId());
                                    SceneLauncher sceneLauncher = new
                                            SceneLauncher(IRTvDashBoard.this, gateway);
                                    sceneLauncher.triggerScene(vc.getSceneId());
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", vc.getSwitchId());
                                    Device device = gateway.getDeviceStorage().getDevice(vc
                                            .getDeviceId());
                                    SwitchLauncher sceneLauncher = new
                                            SwitchLauncher(IRTvDashBoard.this, gateway);
                                    sceneLauncher.triggerSwitch(vc.getSwitchId(), device, vc.getValue());
                                }
                            });
                        }

                        break;
                    }
                }
            });
        }
}
