/*
 * Hosts the home dashboard and keeps it attached to the bound DeviceGateway service, whose
 * availability decides what the screen shows. onResume binds the service once through
 * GatewayServiceConnection. When the gateway has a WiFi network, the connection registers
 * listeners, sets activeGateway and builds the display cards in loadDashboard. Without a network
 * it forwards to the intro or the property setup screen and finishes. Later resumes refresh the
 * cards or rebuild them, and onDestroy unregisters every listener, unbinds and clears pending
 * handler posts. Bottom-tab and button taps start the other screens, and recognized speech fires a
 * scene or a switch.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalbenix.app.quarkifihome.IRBHome;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.PropertySynchJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SceneSynchJob;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCard;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCardFactory;
import com.jalbenix.app.quarkifihome.ui.controller.login.StartupSetup;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SceneLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SwitchLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceRecognizerInterface;
import com.jalbenix.app.quarkifihome.ui.listeners.NavigationMenuListener;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.LocationHelper;
import com.jalbenix.app.quarkifihome.util.RefreshHandler;

import java.util.List;

/**
 * Implements VoiceRecognizerInterface so that the CustomVoice dialog, which is given this
 * activity, can hand recognized phrases to spokenText.
 */
public class JalbenixHome extends AppCompatActivity implements VoiceRecognizerInterface {

    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    /**
     * Cards from DisplayCardFactory, each with a listener registered on the gateway; null until
     * the first build after the service connects.
     */
    List<DisplayCard> displayCards;
    /**
     * Null until onServiceConnected runs; the null checks in onResume and onDestroy cover the time
     * before binding completes.
     */
    private DeviceGateway gateway;
    /**
     * This is set only in the WiFi branch of onServiceConnected. loadDashboard depends on that
     * branch having run; onServiceDisconnected skips it while it is null.
     */
    private DeviceGateway activeGateway;
    /**
     * Created lazily and reused by showSetupWaitDialog; dismissed in onDestroy if it is still
     * showing.
     */
    private ProgressDialog setupDialog;
    private ServiceConnection serviceConnection;
    private LocationHelper locationHelper;
    /**
     * Counts showSetupWaitDialog calls since the last reset; once it passes 10 the polling gives
     * up.
     */
    private int retryCount = 0;
    private BottomNavigationView bottomNavigation;
    /**
     * Built with the no-argument constructor while the activity is constructed, so its posts run
     * on the UI thread; onDestroy clears everything queued on it.
     */
    private final Handler handler = new Handler();
    private DeviceStoreListener deviceListener;
    public ListView mList;

    /**
     * Static, so the count survives across instances of this activity until an exit resets it.
     */
    private static int backPressCount;

    @Override
    public void onBackPressed() {
        // Example with the drawer closed: the first press raises the count to 1 and shows the
        // toast, and the second raises it to 2, which exits. There is no time window, so a second
        // press exits however long after the first. A press that only closes the drawer is undone
        // by the decrement.
        backPressCount++;
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            backPressCount--;
        } else if (backPressCount > 1) {
            super.onBackPressed();
            backPressCount = 0;
            finish();
        } else {
            Toast.makeText(this, "Press again to exit!!!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("START - ", "Starting quark home entry now");
        setContentView(R.layout.home_main);
        Log.e("START - ", "Starting quark home entry content view set now");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Colours the status bar with the accent colour in place of a translucent bar.
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarhome);
        setSupportActionBar(toolbar);
        Log.e("START - ", "Starting quark home toolbar done  now");
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        Log.e("START - ", "Starting quark home drawer done  now");
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        Log.e("START - ", "Starting quark home draw bar toggle done now");
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_home);
        navigationView.setNavigationItemSelectedListener(new NavigationMenuListener(this));
        Log.e("START - ", "Starting quark home navigation view ready now");
        Menu navigationViewMenu = navigationView.getMenu();
        // Greets the user in the first drawer item, which needs UserManager's handler to be
        // available already during onCreate.
        navigationViewMenu.getItem(0).setTitle("Hello " + UserManager.getInstance().getHandler().getUserDisplayName());
        Log.e("START - ", "Starting quark home menu ready  now");
        mList = (ListView) findViewById(R.id.simple_list_item_1);
        // All callbacks in this listener are empty. It is registered with the gateway in
        // onServiceConnected and removed in onServiceDisconnected or onDestroy.
        deviceListener = new DeviceStoreAdapter();
        locationHelper = new LocationHelper(this);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // The home tab does nothing because this screen is already showing. The devices, scenes
        // and rooms tabs start their activities. The voice tab opens the recognizer dialog.
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.tab_home:
                                break;
                            case R.id.tab_devices:
                                Intent deviceIntent = new Intent(JalbenixHome.this, DeviceManager.class);
                                JalbenixHome.this.startActivity(deviceIntent);
                                break;
                            case R.id.tab_scenes:
                                Intent scenesIntent = new Intent(JalbenixHome.this, Scenarios.class);
                                JalbenixHome.this.startActivity(scenesIntent);
                                break;
                            case R.id.tab_rooms:
                                Intent rightIntent = new Intent(JalbenixHome.this, PowerNavigator.class);
                                JalbenixHome.this.startActivity(rightIntent);
                                break;
                            case R.id.tab_voice:
                                FragmentManager fm = getSupportFragmentManager();
                                // The tag lookup stops a second dialog from stacking on one
                                // already open, and the isFinishing check avoids showing a dialog
                                // on an activity that is closing.
                                if (fm != null
                                        && fm.findFragmentByTag("dialogVoiceRecognizer") == null
                                        && !JalbenixHome.this.isFinishing()) {
                                    CustomVoice dialogFragment = new CustomVoice(JalbenixHome.this, JalbenixHome.this);
                                    dialogFragment.show(fm, "dialogVoiceRecognizer");
                                }
                                break;
                        }
                        // Returning true marks the tapped tab as selected; onResume sets the
                        // selection back to the home tab.
                        return true;
                    }
                });
        Log.e("START - ", "Starting quark home entry end now");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the refreshdevice item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.scene_actions, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.e("JalbenixHome", "Destroy getting invoked....");
        // Card listeners are removed before unbinding so the gateway keeps no references to this
        // activity's cards.
        if (gateway != null && displayCards != null) {
            for (DisplayCard displayCard : displayCards) {
                gateway.removeListener(displayCard.getListener());
            }
        }
        if (gateway != null) {
            gateway.removeListener(deviceListener);
        }
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Drops pending setup-dialog polls and queued voice triggers so none of them run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (setupDialog != null && setupDialog.isShowing()) {
            setupDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refreshdevice:
                // A local Handler that shadows the field; the refresh runs after the current menu
                // callback returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RoomLightsManager.getInstance().refreshDevices(JalbenixHome.this);
                    }
                });
                break;
            case android.R.id.home:
                this.finish();
                break;
        }
        // Returns true for every item, including ones with no case.
        return true;
    }


    @Override
    protected void onPause() {
        Log.e("JalbenixHome", "PAuse getting invoked....");
        super.onPause();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // LocationHelper gets the result first; when it reports handling it, the superclass never
        // sees the result.
        if (locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("START - ", "Starting quark resume now");
        RefreshHandler.getInstance().refresh();
        // Resets the highlight to the home tab after returning from an activity opened by another
        // tab.
        bottomNavigation.setSelectedItemId(R.id.tab_home);

        if (gateway != null) {
            // Existing cards are kept and refreshed only when there are some and the factory still
            // matches this activity. Otherwise the old listeners are removed, the factory is
            // cleared, and new cards are built and registered. On the first resume gateway is
            // still null, so the cards are built later in loadDashboard.
            if (displayCards != null && displayCards.size() != 0 && DisplayCardFactory.getInstance().matchActivity(JalbenixHome.this)) {
                DisplayCardFactory.getInstance().refreshCards(gateway);
                for (DisplayCard displayCard : displayCards) {
                    displayCard.refresh();
                }
            } else {
                if (displayCards != null) {
                    for (DisplayCard displayCard : displayCards) {
                        gateway.removeListener(displayCard.getListener());
                    }
                }
                DisplayCardFactory.getInstance().clear();
                displayCards = DisplayCardFactory.getInstance().getCards(JalbenixHome.this, gateway);
                if (displayCards != null) {
                    for (DisplayCard displayCard : displayCards) {
                        gateway.addListener(displayCard.getListener());
                    }
                }
            }
        }
        // serviceConnection is null on the first resume and after a disconnect, so each of those
        // cases binds exactly once. The binding uses the application context, and BIND_AUTO_CREATE
        // starts the service if it is not running.
        if (serviceConnection == null) {
            UserManager.getInstance().setActivity(this);
            Log.e("JalbenixHome", "Again null recreating service....");
            Intent gatewayService = new Intent(this,
                    DeviceGateway.class);
            serviceConnection = new GatewayServiceConnection();
            this.getApplicationContext().bindService(
                    gatewayService,
                    serviceConnection, BIND_AUTO_CREATE);
        }
        Log.e("START - ", "Starting quark after sc");
        WifiStateNotifier.getInstance().setEnableNetworkCheck(true);
        Log.e("START - ", "Starting quark wifi check start");
        // Closes this screen when WifiStateNotifier has an exit pending. The flag is cleared so
        // the exit happens only once.
        if (WifiStateNotifier.getInstance().isExitPlaned()) {
            super.onBackPressed();
            backPressCount = 0;
            WifiStateNotifier.getInstance().setExitPlaned(false);
            finish();
        }
        Log.e("START - ", "Starting quark end refresh now now");
    }

    @Override
    public void spokenText(final List<String> texts) {
        ActionExecutor.execute(new Runnable() {

            @Override
            public void run() {
                for (final String text : texts) {
                    Log.e("now data", text);
                    final VoiceConstruct vc = VoiceManager.getInstance().getVoiceConstruct(text);
                    if (vc != null && vc.isSuccess()) {
                        Log.e("now vc data", vc.getLanguage());
                        // Scene constructs launch by scene id. Other constructs look up the device
                        // by id and send the switch id and value to it.
                        if (vc.isScene()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", vc.getSceneId());
                                    SceneLauncher launcher = new SceneLauncher(JalbenixHome.this, gateway);
                                    launcher.triggerScene(vc.getSceneId());
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", vc.getSwitchId());
                                    Device device = gateway.getDeviceStorage().getDevice(vc.getDeviceId());
                                    SwitchLauncher launcher = new SwitchLauncher(JalbenixHome.this, gateway);
                                    launcher.triggerSwitch(vc.getSwitchId(), device, vc.getValue());
                                }
                            });
                        }
                        break;
                    }
                }
            }
        });
    }

    public void startDevices(View view) {
        Intent deviceIntent = new Intent(this, DeviceManager.class);
        startActivity(deviceIntent);
    }

    public void startLighting(View view) {
        Intent lightIntent = new Intent(this, LightingDashBoard.class);
        startActivity(lightIntent);
    }

    public void startScenes(View view) {
        Intent sceneIntent = new Intent(this, Scenarios.class);
        startActivity(sceneIntent);
    }

    public void startSensors(View view) {
        Intent sceneIntent = new Intent(this, IRBHome.class);
        startActivity(sceneIntent);
    }

    /**
     * Called only from the WiFi branch of onServiceConnected, after activeGateway is set. The wait
     * dialog appears under the same WiFi and SSID check the caller has just passed.
     */
    private void loadDashboard() {
        if (gateway.getWifiHandler().getWiFi() != null && !gateway.getWifiHandler().getWiFi().getSSID().equals("_____")) {
            showSetupWaitDialog("Waiting...", 2000);
        }

        activeGateway.getDeviceStorage().getDevices();
        // StartupSetup runs its check before the cards are built from a freshly cleared factory.
        StartupSetup.getInstance().initializeCheck(JalbenixHome.this, gateway);
        DisplayCardFactory.getInstance().clear();
        displayCards = DisplayCardFactory.getInstance().getCards(JalbenixHome.this, gateway);

        // Each card listener is removed before it is added, so a listener the gateway already held
        // is not registered a second time.
        if (gateway != null && displayCards != null) {
            for (DisplayCard displayCard : displayCards) {
                gateway.removeListener(displayCard.getListener());
            }
        }

        if (gateway != null && displayCards != null) {
            for (DisplayCard displayCard : displayCards) {
                gateway.addListener(displayCard.getListener());
            }
        }

    }

    private class GatewayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast only works for the local binder returned by DeviceGateway.
            DeviceGateway.MyBinder myBinder = (DeviceGateway.MyBinder) service;

            gateway = myBinder.getService();
            // Makes sure every scene id in scene storage has an info entry. Example: for scenes
            // ["s1"] with no info for "s1", new Scene("s1", "s1") is stored under "s1".
            List<String> scenes = gateway.getSceneStorage().getScenes();
            gateway.getSceneInfoStorage().getAllScenesInfo();
            if (scenes != null) {
                for (String sceneId : scenes) {
                    if (gateway.getSceneInfoStorage().getScene(sceneId) == null) {
                        Scene scene = new Scene(sceneId, sceneId);
                        gateway.getSceneInfoStorage().addScene(sceneId, scene);
                    }
                }
            }
            // Scene sync and voice setup are handed to ActionExecutor, and voice setup needs the
            // gateway just obtained.
            ActionExecutor.execute(new SceneSynchJob("SYNCH"));
            ActionExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    VoiceManager.getInstance().initialize(gateway);

                }
            });
            // With WiFi present and an SSID other than the fixed string checked here, the
            // dashboard loads. Otherwise the user is sent to set up.
            if (gateway.getWifiHandler().getWiFi() != null && !gateway.getWifiHandler().getWiFi().getSSID().equals("_____")) {

                ActionExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The property sync starts after a six-second delay; any exception,
                            // including an interrupt, is swallowed.
                            Thread.sleep(6000);
                            PropertySynchJob job = new PropertySynchJob();
                            job.run();
                        } catch (Exception e) {

                        }

                    }
                });

                // activeGateway has to be set before loadDashboard, which dereferences it.
                gateway.addListener(deviceListener);
                activeGateway = gateway;
                loadDashboard();
            } else {
                // With no token the intro slides open, and with a token the property setup opens.
                // Both paths finish this activity.
                if (UserManager.getInstance().getHandler().getToken() == null) {
                    startActivity(new Intent(JalbenixHome.this, JalbenixIntro.class));
                    finish();
                } else {
                    startActivity(new Intent(JalbenixHome.this, PropertySetup.class));
                    finish();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceConnection is set to null below so that the next onResume binds again.
            if (activeGateway != null) {
                activeGateway.removeListener(deviceListener);
            }
            // Bound on the application context, so unbound there; skipped once onDestroy has
            // unbound.
            if (serviceConnection != null) {
                getApplicationContext().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
    }

    private class DeviceStoreAdapter implements DeviceStoreListener {
        @Override
        public void deviceStateChanged(Device device, String variable, String value) {

        }

        @Override
        public void deviceConnected(Device device) {

        }

        @Override
        public void deviceDisconnected(Device device) {

        }

        @Override
        public void deviceDetailsChanged(Device device) {

        }

        @Override
        public void deviceAdded(Device device) {

        }

        @Override
        public void deviceDeleted(Device device) {

        }

        @Override
        public void fireDeviceReady(Device device) {

        }
    }

    /**
     * Polls for a login token every timeInMilis by posting a call back to itself. Example with
     * 2000 ms and no token: calls 1 to 10 show or update the dialog about two seconds apart. Call
     * 11 pushes retryCount to 11, shows the toast, resets the count and dismisses, so the polling
     * lasts about twenty seconds.
     */
    private void showSetupWaitDialog(String message, long timeInMilis) {

        retryCount++;
        if (retryCount > 10) {
            Toast.makeText(getApplicationContext(), "Not able to conect to Network !!! Device may not work...!!", Toast.LENGTH_LONG).show();
            // The count is reset before dismissing, and any exception from the dismiss is ignored.
            try {
                retryCount = 0;
                setupDialog.dismiss();
            } catch (Exception ee) {

            }
            return;
        }

        // The dialog is created once and reused across polls. Touching outside it does not cancel
        // it.
        if (setupDialog == null) {
            setupDialog = new ProgressDialog(JalbenixHome.this);
            setupDialog.setCanceledOnTouchOutside(false);

        }
        // If the dialog is already up, only its message changes; the title is set just when it is
        // shown.
        if (setupDialog.isShowing()) {
            setupDialog.setMessage(message);
        } else {
            setupDialog.setTitle("Setting up with Cloud..");
            setupDialog.setMessage(message);
            setupDialog.show();
        }

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    // Once a token exists the counter resets and the dialog closes, which ends the
                    // polling chain.
                    if (UserManager.getInstance().getHandler().getToken() != null) {
                        retryCount = 0;
                        setupDialog.dismiss();
                    } else {
                        showSetupWaitDialog("Waiting...", 2000);
                    }
                } catch (Exception e) {

                }

            }
        }, timeInMilis);
    }
}
