/*
 * Shows the home's scenes as cards in a flex layout and lets the user run, edit, delete, add and
 * sync them. onResume binds the DeviceGateway service through SceneServiceConnection, and once it
 * connects, populateScenes reads the scenes from the gateway's storage and builds the cards. The
 * gateway field is set only on connection, so card actions, voice commands and refresh rely on the
 * bind having completed. The refresh menu item starts two rule sync jobs and one scene sync job on
 * ActionExecutor: the rule jobs close a progress dialog and the scene job rebuilds the cards.
 * Voice results arrive through spokenText, which runs the first recognized scene or switch
 * command.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.RuleSynchJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SceneSynchJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SceneLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SwitchLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceRecognizerInterface;
import com.jalbenix.app.quarkifihome.ui.listeners.NavigationMenuListener;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.RefreshHandler;

import java.util.ArrayList;
import java.util.List;

public class Scenarios extends AppCompatActivity implements VoiceRecognizerInterface {

    public ListView mList;
    /**
     * Non-null while this screen holds a bind on DeviceGateway; onResume uses it as the "already
     * bound" flag, and both unbind paths clear it so the same connection is never unbound twice.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set in onServiceConnected from the binder and read by populateScenes, spokenText and the
     * scene launchers; it stays null until the service connects.
     */
    private DeviceGateway gateway;
    /**
     * Replaced on every synchScenes call; the rule sync listener dismisses whichever dialog is
     * current when it reports.
     */
    private ProgressDialog progressDialog;
    /**
     * Counts rule job reports for the listener shared by both rule jobs, so the dialog closes only
     * on the second report; reset to 0 after it so the next sync starts fresh.
     */
    private int reportCount = 0;
    /**
     * Created with no looper argument while the activity is being constructed on the main thread,
     * so everything posted here runs on the main thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Kept as a field so onResume can mark the scenes tab as selected every time the screen
     * returns.
     */
    private BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scenes_main);

        mList = findViewById(R.id.simple_list_item_1);

        // Window.setStatusBarColor exists only from Lollipop on; translucency is cleared and
        // system bar drawing enabled first so the colour is actually shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

        Toolbar toolbar = findViewById(R.id.toolbarhome);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout_home);
        // The toggle ties the drawer to the toolbar's navigation icon; syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view_home);
        navigationView.setNavigationItemSelectedListener(new NavigationMenuListener(this));
        // The first drawer item is retitled with a greeting built from the signed-in user's
        // display name.
        navigationView.getMenu().getItem(0).setTitle("Hello " + UserManager.getInstance().getHandler().getUserDisplayName());

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Home, devices and rooms each start their own activity; tab_scenes has no case, so
        // picking it leaves this screen as it is; returning true always lets the tab show as
        // selected.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.tab_home: {
                        Intent intent = new Intent(Scenarios.this, JalbenixHome.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.tab_devices: {
                        Intent intent = new Intent(Scenarios.this, DeviceManager.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.tab_rooms: {
                        Intent intent = new Intent(Scenarios.this, PowerNavigator.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.tab_voice: {

                        FragmentManager fm =   Scenarios.this.getSupportFragmentManager();
                        // The voice dialog opens only if none tagged "dialogVoiceRecognizer" is
                        // already attached and the activity is not finishing, so repeated taps
                        // never stack dialogs.
                        if (fm != null && fm.findFragmentByTag("dialogVoiceRecognizer") == null &&
                                !isFinishing()) {
                            // This activity implements VoiceRecognizerInterface, whose spokenText
                            // method takes recognized phrases.
                            CustomVoice dialog = new CustomVoice(Scenarios.this, Scenarios.this);
                            dialog.show(fm, "dialogVoiceRecognizer");
                        }
                        break;
                    }
                }
                return true;
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The refreshdevice item that onOptionsItemSelected handles comes in through this menu
        // resource.
        menuInflater.inflate(R.menu.scene_actions,menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.e("JalbenixHome", "Destroy getting invoked....");
        // The bind was made on the application context, so it is released there; the field is
        // cleared so onServiceDisconnected cannot unbind it a second time.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up/home arrow closes the screen and refreshdevice starts a full sync; true is
        // returned for every item, handled or not.
        switch (item.getItemId()) {
            case android.R.id.home:  //means back button
                finish();
                break;

            case R.id.refreshdevice:
                synchScenes();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        Log.e("JalbenixHome", "PAuse getting invoked....");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared RefreshHandler is refreshed on every return to this screen, before the
        // service check.
        RefreshHandler.getInstance().refresh();
        // Since the tab listener has no case for tab_scenes, this only highlights the tab and
        // starts no activity.
        bottomNavigation.setSelectedItemId(R.id.tab_scenes);
        // The service is bound once per activity instance, since serviceConnection stays set until
        // the service disconnects or the screen is destroyed. populateScenes runs when the
        // connection comes up.
        if (serviceConnection == null) {
            Log.e("JalbenixHome", "Again null recreating service....");
            Intent intent = new Intent(this, DeviceGateway.class);
            serviceConnection = new SceneServiceConnection();
            getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens ScenarioManager; the clicked view is not used.
     */
    public void openSceneMgmt(View v) {
        startActivity(new Intent(this, ScenarioManager.class));
    }

    /**
     * populateScenes appends cards and finds each one by its position starting at 0, so the
     * container must be emptied first or the positions would point at old cards.
     */
    public void refresh() {
        FlexboxLayout sceneContainer = findViewById(R.id.mainsceneholder);
        sceneContainer.removeAllViews();
        populateScenes();

    }

    /**
     * Phrases are matched on ActionExecutor, off the main thread, and the first one that gives a
     * successful construct wins: for phrases ["foo", "lamp on"], if "foo" yields null or a failed
     * construct, "lamp on" is tried, and the break stops the loop after it succeeds. If none
     * succeed, nothing happens.
     */
    @Override
    public void spokenText(List<String> data) {
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {

                for (String txt : data) {
                    Log.e("now data", txt);
                    final VoiceConstruct voiceConstruct = VoiceManager.getInstance().getVoiceConstruct(txt);
                    if (voiceConstruct != null && voiceConstruct.isSuccess()) {
                        Log.e("now vc data", voiceConstruct.getLanguage());
                        if (voiceConstruct.isScene()) {
                            // Scene launch is posted to the main-thread handler because this code
                            // runs on the executor thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", voiceConstruct.getSceneId());
                                    SceneLauncher launcher = new SceneLauncher(Scenarios.this, gateway);
                                    launcher.triggerScene(voiceConstruct.getSceneId());
                                }
                            });
                        } else {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", voiceConstruct.getSwitchId());
                                    // Switch commands look up the target device in the gateway's
                                    // device storage by the construct's device id, then hand the
                                    // switch id, device and value to SwitchLauncher.
                                    Device device = gateway.getDeviceStorage().getDevice(voiceConstruct.getDeviceId());
                                    SwitchLauncher switchLauncher = new SwitchLauncher(Scenarios.this, gateway);
                                    switchLauncher.triggerSwitch(voiceConstruct.getSwitchId(), device, voiceConstruct.getValue());
                                }
                            });

                        }
                        break;
                    }
                }
            }
        });
    }

    private class SceneServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast works only for an in-process bind, where the IBinder is the gateway's own
            // MyBinder.
            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) service;
            gateway = binder.getService();
            // Connection callbacks arrive on the main thread, so the cards can be built right
            // here.
            populateScenes();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service was bound through the application context, so it is unbound there too,
            // unless onDestroy has already unbound it.
            if (serviceConnection != null) {
                getApplicationContext().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }

    }

    public void synchScenes() {

        // A fresh dialog per sync, which outside touches cannot close; only the rule listener
        // below dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Synching ...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Log.e("ruleSynch", "starting synch rules");

        // Both rule jobs report here; the dialog is closed once the second one has finished
        SynchJobListener synchRuleJobListener =  new SynchJobListener() {
            @Override
            public void synchStarted() {
            }

            @Override
            public void synchCompleted(SynchReport report) {
                Log.e("ruleSynch", "synch rules reported with " + reportCount);
                // Worked through: the first report sees 0 < 1, bumps the count to 1 and returns;
                // the second sees 1 < 1 false, bumps it to 2, then it is reset to 0 and the dialog
                // closed. The order the two jobs finish in does not matter.
                if (reportCount++ < 1)
                    return;
                reportCount = 0;
                // Dismissal is posted to uiHandler so it runs on the main thread whatever thread
                // the job reports from.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A dismissal that throws drops the dialog reference instead of letting
                        // the error escape the handler.
                        try {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {
                            progressDialog = null;
                        } finally {
                            Log.e("ruleSynch", "synch rules going for inflate");
                        }
                    }
                });

            }
        };

        List rules = new ArrayList<>();
        // Event and time rule jobs both get the same rules list instance and the "SYNCH" action.
        RuleSynchJob eventRuleSynchJob = new RuleSynchJob(rules, "SYNCH", RuleSynchJob.TYPE.EVENT);

        new ArrayList<>();
        RuleSynchJob timeRuleSynchJob = new RuleSynchJob(rules, "SYNCH", RuleSynchJob.TYPE.TIME);

        eventRuleSynchJob.setReporter(synchRuleJobListener);
        timeRuleSynchJob.setReporter(synchRuleJobListener);

        // The two rule jobs run on ActionExecutor; either may finish first.
        ActionExecutor.execute(eventRuleSynchJob);
        ActionExecutor.execute(timeRuleSynchJob);

        // The scene sync reports separately: its completion rebuilds the cards on the main thread
        // and has no effect on the progress dialog or the rule report count.
        SceneSynchJob sceneSynchJob = new SceneSynchJob("SYNCH");
        sceneSynchJob.setReporter(new SynchJobListener() {
            @Override
            public void synchStarted() {
            }

            @Override
            public void synchCompleted(SynchReport report) {
                Scenarios.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });


            }
        });
        ActionExecutor.execute(sceneSynchJob);
        Log.e("ruleSynch", "initiated synchronization");
    }

    /**
     * Needs a connected gateway and an empty container (see refresh). Each scene adds one card,
     * then an add card is placed last; an empty scene list gives only the add card, at position 0.
     */
    private void populateScenes(){
        FlexboxLayout sceneContainer = findViewById(R.id.mainsceneholder);
        List<Scene> list = gateway.getSceneInfoStorage().getAllScenes();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int index = 0;
        for (final Scene scene : list) {

            // Inflating with sceneContainer as root attaches the new card and returns the
            // container itself, so the card is the child at position index, which equals the
            // number of cards already added.
            FlexboxLayout resultContainer = (FlexboxLayout)inflater.inflate(R.layout.activity_empty_scene, sceneContainer);
            CardView cv = (CardView)resultContainer.getChildAt(index);
            // Card children by position: 0 is the run button, 1 the name text, 2 the delete
            // button, 3 the edit button.
            ImageButton cvbuttonImage = (ImageButton)cv.getChildAt(0);
            ImageButton cvbuttonImageDel = (ImageButton)cv.getChildAt(2);

            // The scene supplies its own drawable resource id for the run button.
            int id = scene.getDrawableImg(this);
            cvbuttonImage.setImageResource(id);
            cvbuttonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("TRIGGERSCENE", "triggering scene " + scene.getSceneId());
                    SceneLauncher launcher = new SceneLauncher(Scenarios.this, gateway);
                    launcher.triggerScene(scene.getSceneId());

                }
            });
            ImageButton cvbuttonImageEdit = (ImageButton)cv.getChildAt(3);
            cvbuttonImageEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SceneConfig receives the scene to edit as the "sceneId" extra.
                    Intent intent = new Intent(Scenarios.this, SceneConfig.class);
                    intent.putExtra("sceneId", scene.getSceneId());
                    startActivity(intent);

                }
            });

            cvbuttonImageDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Scenarios.this.confirmDeleteScene(scene);

                }
            });


            TextView cvbuttonText = (TextView)cv.getChildAt(1);
            cvbuttonText.setText(scene.getScene());
            index++;
        }

        // With three scenes their cards sit at positions 0 to 2, so the loop leaves index at 3,
        // where this add card lands.
        FlexboxLayout resultContainer = (FlexboxLayout)inflater.inflate(R.layout.activity_empty_scene_add, sceneContainer);
        CardView cv = (CardView)resultContainer.getChildAt(index);
        ImageButton cvbuttonImage = (ImageButton)cv.getChildAt(0);
        cvbuttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TRIGGERSCENE", "triggering scene for addition.. ");
                OptionSceneNewDialog dialog = new OptionSceneNewDialog();
                dialog.setController(Scenarios.this);
                // getFragmentManager here is the platform manager, not the support one used for
                // the voice dialog.
                dialog.show(getFragmentManager(), "SceneDialog");
            }
        });
    }

    private void confirmDeleteScene(final Scene scene) {

        // The confirmation dialog is themed by wrapping this activity with mdialogStyle.
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.mdialogStyle );
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setMessage(R.string.delete_scene_confirm)
                .setTitle(R.string.scene_delete);

        //Define custom positive button text and listener
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                // On confirm, the scene's time rule and event rules are removed, then a "DEL"
                // scene sync job carrying the scene id runs on ActionExecutor.
                RuleSvcManager.getInstance().removeSceneTimeRule(scene.getSceneId());
                RuleSvcManager.getInstance().removeEventRules(scene.getSceneId());
                SceneSynchJob sceneSynchJob = new SceneSynchJob("DEL");
                sceneSynchJob.setSceneId(scene.getSceneId());
                ActionExecutor.execute(sceneSynchJob);
                Handler handler = new Handler();
                // The cards are rebuilt after a fixed 1500 ms delay rather than on the delete
                // job's report, so a slower job could leave the deleted scene's card showing until
                // the next refresh.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Scenarios.this.refresh();
                    }
                }, 1500);
            }
        });
        // Cancel runs no code; the dialog closes itself on either button.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


}
