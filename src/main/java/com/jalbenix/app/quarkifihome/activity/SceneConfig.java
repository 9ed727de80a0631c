/*
 * Edits one scene, identified by the "sceneId" intent extra: the devices it drives with their
 * target states, an optional switch or sensor trigger, and an optional time trigger. Nothing is
 * drawn until onResume binds the DeviceGateway service. The connection callback then runs
 * synchScenes, whose completion calls inflate to load the scene's devices into the static
 * SceneConfHolder list and refresh to turn that list into cards. Later resumes only call refresh,
 * which merges SceneConfHolder.device into the list. saveScene writes the list back to scene
 * storage and, from the eventChanged and timeChanged flags, replaces the trigger rules through the
 * gateway's rule manager.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SceneSynchJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SceneLauncher;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device list being edited lives in the static SceneConfHolder rather than in this activity.
 * It survives across activities, so every exit path that abandons the edit clears it.
 */
public class SceneConfig extends AppCompatActivity {

    private String sceneId;
    /**
     * Null until GatewayConnection.onServiceConnected runs; inflate, describeTrigger, saveScene
     * and the card click handlers all dereference it.
     */
    private DeviceGateway gateway;
    private ServiceConnection gatewayConnection;
    private ImageButton optionSceneButton;
    private ImageButton optionSceneTimeButton;
    private DeviceClickListener deviceClickListener;
    /**
     * Holds a "deviceId.stateKey" pair, for example "sw12.switch_2", which addSourceRules and
     * describeTrigger split on the dot.
     */
    private String switchSource;
    private String sensorSource;
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    /**
     * When true, the trigger shown and saved comes from the local switchSource/sensorSource fields
     * instead of the rule manager, and saving rewrites the event rules.
     */
    private boolean eventChanged = false;
    private boolean timeChanged = false;
    /**
     * -1 in timerHour means no timer; saving with hour -1 and timeChanged set removes the scene's
     * time rule.
     */
    private int timerHour = -1;
    private int timerMinute = -1;

    /**
     * Must run only after gateway is set. It rebuilds the shared device list from scene storage,
     * so local card edits not yet saved are discarded.
     */
    private void inflate() {
        ((TextView) findViewById(R.id.textView29)).setText(sceneId);
        optionSceneButton = (ImageButton) findViewById(R.id.imageButton31);
        optionSceneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionSceneDialog optionDialog = new OptionSceneDialog();
                optionDialog.setManager(SceneConfig.this);
                optionDialog.show(getFragmentManager(), "OptionDialog");
            }
        });

        optionSceneTimeButton = (ImageButton) findViewById(R.id.imageButton29);
        optionSceneTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionSceneTimeDialog optionDialog = new OptionSceneTimeDialog();
                optionDialog.setManager(SceneConfig.this);
                optionDialog.show(getFragmentManager(), "OptionDialog");
            }
        });

        Button testRun = (Button) findViewById(R.id.button7);
        testRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SceneLauncher(SceneConfig.this, gateway).triggerScene(sceneId);
            }
        });

        // Clearing first keeps repeated syncs from appending the same stored devices a second
        // time.
        SceneConfHolder.clear();
        List<Device> devices = gateway.getSceneStorage().getDevices(sceneId);
        if(devices != null) {
            for (Device dev : devices) {
                // Devices flagged excludeScene stay in storage but are left off the editable list.
                if (!dev.isExcludeScene()) {
                    SceneConfHolder.sceneDevices.add(dev);
                }
            }
        }
        refresh();
    }

    /**
     * Merges SceneConfHolder.device into the list, then redraws one card per listed device. A
     * device whose id is already listed only has its state replaced with getDeviceStateR; an
     * unknown id is appended.
     */
    private void refresh() {

        if(SceneConfHolder.device != null) {
            // Clearing the flag keeps the merged device from being filtered out by inflate when
            // the scene is reloaded after saving.
            SceneConfHolder.device.setExcludeScene(false);
            boolean found = false;
            for(Device device: SceneConfHolder.sceneDevices) {
                if(device.getDeviceId().equals(SceneConfHolder.device.getDeviceId())) {
                    device.setDeviceState(SceneConfHolder.device.getDeviceStateR());
                    found=true;
                    break;
                }
            }

            if(!found) {
                SceneConfHolder.sceneDevices.add(SceneConfHolder.device);
            }
        }

        LinearLayout sceneView = (LinearLayout) findViewById(R.id.devholder);
        sceneView.removeAllViews();

        int cardIndex= 0;
        for(final Device sceneDevice: SceneConfHolder.sceneDevices) {

            // With a non-null root, LayoutInflater attaches the inflated layout to sceneView and
            // returns sceneView itself. The new card is therefore the child at cardIndex, so the
            // third device's card is child 2; this relies on each inflation adding one child.
            LinearLayout cardHolder =  (LinearLayout) getLayoutInflater().inflate(R.layout.activity_scene_config_card, sceneView);
            final CardView card = (CardView) cardHolder.getChildAt(cardIndex++);
            LinearLayout imageHolder = (LinearLayout) card.getChildAt(0);
            try {

                JSONObject jsonObj = new JSONObject(sceneDevice.getDeviceStateR());

                Iterator<String> keys = jsonObj.keys();
                int count = 0;
                // Fills at most eight indicator images, one per state key in JSON order. For
                // IRBLAST types, empty values and the keys trig, state and switch_1 are skipped by
                // continue before count++, so they use no slot. SWITCH types show the on icon for
                // any value other than "0".
                while (keys.hasNext() && count <= 7) {

                    String key = keys.next();
                    ImageView deviceMeter = (ImageView) imageHolder.getChildAt(count);
                    if (sceneDevice.getDeviceType().contains("IRBLAST")) {
                        if (jsonObj.getString(key).isEmpty() || key.equals("trig") || key.equals("state") || key.equals("switch_1")) {
                            continue;
                        }
                        deviceMeter.setImageResource(R.drawable.fan_w_on);
                    }

                    count++;
                    if (sceneDevice.getDeviceType().contains("SWITCH")) {
                        if (!jsonObj.getString(key).equals("0")) {
                            deviceMeter.setImageResource(R.drawable.fan_w_on);
                        } else {
                            deviceMeter.setImageResource(R.drawable.fan_w_off);
                        }
                    }
                }

                // Unused indicator slots are hidden. For example, a switch with three keys on a
                // card with eight images hides images 3 to 7.
                if (count < imageHolder.getChildCount() ) {
                    for(int i=count;i< imageHolder.getChildCount();i++) {
                        imageHolder.getChildAt(i).setVisibility(View.GONE);
                    }
                }

            } catch (JSONException exception) {
                // On malformed state JSON, the card keeps whatever indicators were already set and
                // none are hidden.
                Log.e("JSON", "error in json");
            }

            ImageView ivObj = (ImageView) card.getChildAt(1);
            // Location, info and name come from the device store, not the scene copy, so the card
            // reflects the device's current naming. A device no longer stored keeps the scene copy.
            Device actualDevice = StorageHandler.getInstance().getDeviceStorage().getDevice(sceneDevice.getDeviceId());
            if(actualDevice == null) {
                actualDevice = sceneDevice;
            }
            // The location and info copied here are what saveScene later stores with the scene.
            sceneDevice.setDeviceLocation(actualDevice.getDeviceLocation());
            sceneDevice.setDeviceInfo(actualDevice.getDeviceInfo());

            // Only these six location strings have their own picture; any other location gets the
            // storeroom image.
            switch (sceneDevice.getDeviceLocation()) {
                case "Bedroom":
                    ivObj.setImageResource(R.drawable.bedroom_main);
                    break;
                case "Hall":
                    ivObj.setImageResource(R.drawable.hall);
                    break;
                case "Dining":
                    ivObj.setImageResource(R.drawable.dinningroom_thumb);
                    break;
                case "Kitchen":
                    ivObj.setImageResource(R.drawable.kitchen_thumb);
                    break;
                case "Guest Room":
                    ivObj.setImageResource(R.drawable.guestroom_thumb);
                    break;
                case "Kids Room":
                    ivObj.setImageResource(R.drawable.studyroom);
                    break;
                default:
                    ivObj.setImageResource(R.drawable.storeroom);
            }
            ((TextView) card.getChildAt(2)).setText(sceneDevice.getDeviceLocation());
            ((TextView) card.getChildAt(3)).setText(actualDevice.getName());
            // Copies the current device name into the scene entry so the next save stores it.
            sceneDevice.setName(actualDevice.getName());
            ImageButton ib = (ImageButton) card.getChildAt(4);
            // The device id in the tag is how DeviceClickListener finds which device to open.
            ib.setTag(sceneDevice.getDeviceId());
            ib.setOnClickListener(deviceClickListener);
            ImageButton removeButton = (ImageButton) card.getChildAt(5);
            removeButton.setTag(sceneDevice.getDeviceId());
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes matching entries from the shared list and then detaches the card.
                    // The device drops out of the scene only when saveScene next runs.
                    for (int i = 0; i < SceneConfHolder.sceneDevices.size(); i++) {
                        if (SceneConfHolder.sceneDevices.get(i).getDeviceId().equals(sceneDevice.getDeviceId())) {
                            SceneConfHolder.sceneDevices.remove(i);
                        }
                    }
                    LinearLayout root = (LinearLayout) card.getParent();
                    root.removeView(card);
                }
            });
        }
    }

    /**
     * Finishes without clearing SceneConfHolder; the home-menu path clears it first.
     */
    public void cancel () {
        finish();
    }

    /**
     * Returns null if the service has not connected yet.
     */
    public DeviceGateway getGateway() {
        return gateway;
    }

    public String getSceneId() {
        return sceneId;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Clearing the shared holder here stops the next scene editor from seeing this scene's
        // unsaved devices.
        SceneConfHolder.clear();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_config);
        sceneId = getIntent().getStringExtra("sceneId");
        deviceClickListener = new DeviceClickListener();
        new TagClickListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scene_setup_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // SceneConfHolder.device is reset before picking a new remote, so refresh on return
            // merges only a device set after this point.
            case R.id.add_remote:
                SceneConfHolder.device = null;
                Intent intent = new Intent(this, LocationSelector.class);
                intent.putExtra("sceneId" , sceneId);
                // The "type" extra tells LocationSelector to offer IR devices here and switches in
                // the next case.
                intent.putExtra("type" , "IRB");
                startActivity(intent);
                break;
            case R.id.add_switch:
                SceneConfHolder.device = null;
                Intent intent2 = new Intent(this, LocationSelector.class);
                intent2.putExtra("sceneId" , sceneId);
                intent2.putExtra("type" , "SWITCH");
                startActivity(intent2);
                break;
            case R.id.save_form:
                saveScene();
                break;
            case android.R.id.home:
                // The home button clears the shared device list before finishing, just as back
                // does.
                SceneConfHolder.clear();
                cancel();
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume binds the gateway, and its callback draws the screen. Later resumes
        // skip re-syncing and only redraw from the shared list, picking up any device chosen
        // meanwhile.
        if(gatewayConnection == null) {
            gatewayConnection = new GatewayConnection();
            Intent gatewayIntent = new Intent(this, DeviceGateway.class);
            // Binding is done on the application context, so unbinding in onDestroy and
            // onServiceDisconnected must use the same context.
            this.getApplicationContext().bindService(gatewayIntent, gatewayConnection, Context.BIND_AUTO_CREATE);
            Log.e("dashboard", "invoking redraw");
        } else {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        if(gatewayConnection != null) {
            // Nulling the field makes onServiceDisconnected skip a second unbind.
            this.getApplicationContext().unbindService(gatewayConnection);
            gatewayConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the trigger label. If no local trigger is pending, it asks the rule manager for both
     * switch and sensor triggers and adopts only the switch one into switchSource. It also sets
     * eventChanged, so the next save rewrites the event rules from these values.
     */
    public void refreshEvent() {
        TextView extEvent = (TextView) findViewById(R.id.textView31);
        if(eventChanged == true) {
            extEvent.setText(describeTrigger(switchSource));
        } else {
            String triggerEvent = RuleSvcManager.getInstance().getSourceScene(sceneId);
            String triggerSEvent = RuleSvcManager.getInstance().getSourceSceneSensor(sceneId);

            if(!triggerEvent.equals("") || !triggerSEvent.equals("")) {
                switchSource = triggerEvent;
                eventChanged = true;
                extEvent.setText(describeTrigger(triggerEvent));
            } else {
                extEvent.setText("No Trigger Action");
            }
        }
    }

    /**
     * Shows the timer. With a local change pending it prints the fields without zero padding, so
     * hour 7 and minute 5 give "7:5". Otherwise it reads the rule manager's text.
     */
    public void refreshTime() {
        TextView timerEvent = (TextView) findViewById(R.id.textView30);
        if(timeChanged == true) {
            if(timerHour != -1) {
                timerEvent.setText(timerHour + ":" + timerMinute);
            } else {
                timerEvent.setText("No Timers");
            }
        } else {
            timerEvent.setText(RuleSvcManager.getInstance().getSourceSceneTime(sceneId));
            // Any text other than the two placeholder strings is parsed as "H:M"; for example
            // "18:30" gives applyTimer(18, 30).
            if(!timerEvent.getText().equals("Not Scheduled") && !timerEvent.getText().equals("No Timers")) {
                String time = timerEvent.getText().toString();
                StringTokenizer tokens = new StringTokenizer(time, ":");
                // applyTimer sets timeChanged, so a synced timer is re-registered by the next save
                // even if the user never touched it.
                applyTimer(Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()));
            } else {
                timerEvent.setText("No Timers");
            }
        }
    }

    public void setSensorSource(String sensorId) {
        this.sensorSource = sensorId;
        eventChanged = true;
    }


    /**
     * Setting either source marks the event as changed; saveScene refuses to store rules when both
     * are set.
     */
    public void setSwitchSource(String deviceId) {
        this.switchSource = deviceId;
        eventChanged = true;
    }

    /**
     * Only the hour setter marks timeChanged, so a minute change is saved only if the hour setter
     * is also called.
     */
    public void setTimerHour(int hour) {
        this.timerHour = hour;
        timeChanged = true;
    }

    public void setTimerMins(int mins) {
        this.timerMinute = mins;
    }

    /**
     * Changes the display only; timerHour, timerMinute and timeChanged are untouched.
     */
    public void showTime(String time) {
        TextView scheduleText = (TextView) findViewById(R.id.textView30);
        scheduleText.setText(time);
    }

    /**
     * Synchronizes this scene and redraws the view once the job completes.
     */
    public void synchScenes() {

        // A showing dialog means a sync is still in flight, so a second call returns without
        // starting another job.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Synching Scene...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Log.e("ruleSynch", "starting synch scenes");
        SynchJobListener sceneListener = new SynchJobListener() {
            @Override
            public void synchStarted() {
            }
            @Override
            public void synchCompleted(SynchReport report) {
                // The Handler was created on the UI thread with this activity, so the redraw runs
                // there after a 200 ms delay, whatever thread reports completion.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // inflate reloads the synced devices. The flags are then reset so that
                            // refreshTime and refreshEvent read the rule manager instead of stale
                            // local choices.
                            inflate();
                            eventChanged = false;
                            timeChanged = false;
                            refreshTime();
                            refreshEvent();
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception exception) {
                            Log.e("ruleSynch", "error after synch.." + exception.getMessage());
                            if(progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Nulling the dialog after a failure lets the guard at the top allow a
                            // fresh sync.
                            progressDialog = null;
                        } finally {
                            Log.e("ruleSynch", "synch rules going for inflate");
                        }
                    }
                }, 200);


            }
        };

        SceneSynchJob job = new SceneSynchJob("SYNCH");
        job.setSceneId(sceneId);
        job.setReporter(sceneListener);
        ActionExecutor.execute(job);
        Log.e("ruleSynch", "initiated synchronization");
    }

    /**
     * Asks for confirmation, then saves devices and rules. The device list is stored and synced
     * before the trigger checks, so it is saved even when the rule step stops early.
     */
    public void saveScene() {

        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.mdialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        builder.setMessage(R.string.save_scene_confirm).setTitle(R.string.scene_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Toast.makeText(SceneConfig.this, "Saving Scene Details!!!", Toast.LENGTH_SHORT).show();
                TextView tvSchedule = (TextView) findViewById(R.id.scheduletext);

                for (Device device : SceneConfHolder.sceneDevices) {
                    // Each device is reset to synch state 0 and make "SCENE" before storage. A
                    // state of exactly "{}", in any letter case, is stored as "{ }".
                    device.setSynchState(0);
                    device.setMake("SCENE");
                    if(device.getDeviceState().equalsIgnoreCase("{}")) {
                        device.setDeviceState("{ }");
                    }
                }

                gateway.getSceneStorage().setDevices(sceneId, SceneConfHolder.sceneDevices);

                // This sync job has no reporter, so the screen is not redrawn when it finishes.
                SceneSynchJob job = new SceneSynchJob("SYNCH");
                job.setSceneId(sceneId);
                ActionExecutor.execute(job);

                Toast.makeText(SceneConfig.this, "Adding Rules!!!!!", Toast.LENGTH_SHORT).show();

                // With both a sensor and a switch source picked, only an informational dialog is
                // shown and no trigger or timer rules change.
                if (sensorSource != null && switchSource != null) {
                    ContextThemeWrapper ruleWrapper = new ContextThemeWrapper(SceneConfig.this, R.style.mdialogStyle);
                    AlertDialog.Builder ruleBuilder = new AlertDialog.Builder(ruleWrapper);
                    ruleBuilder.setMessage(R.string.rule_device).setTitle(R.string.rule_text);
                    ruleBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface ruleDialog, int ruleWhich) {
                            ruleDialog.dismiss();
                        }
                    });
                    ruleBuilder.create().show();
                    return;
                }


                if(eventChanged == true) {
                    // Old event rules are removed before new ones are added, so re-saving the same
                    // trigger does not register it twice.
                    gateway.getRuleManager().removeEventRules(sceneId);
                    addSourceRules();
                }


                if (timeChanged == true) {
                    // The time rule is replaced only when both hour and minute are set; an hour of
                    // -1 only removes it.
                    if (timerHour != -1 && timerMinute != -1) {
                        removeTimeRule();
                        addTimeRules();
                    }

                    if(timerHour == -1) {
                        removeTimeRule();
                    }

                    // Redisplays the timer and trigger from the local fields, because both flags
                    // remain set after saving.
                    refreshTime();
                    refreshEvent();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Registers the same unpadded "H:M" string, for example "18:30", as both a scene time rule and
     * an IR time rule.
     */
    private void addTimeRules() {

        gateway.getRuleManager().addSceneTimeRule(sceneId, timerHour +":" +timerMinute);
        gateway.getRuleManager().addSceneIRTimeRule(sceneId, timerHour +":" +timerMinute);
    }

    /**
     * Each source must be "deviceId.stateKey" with at least one dot; "sw12.switch_2" yields device
     * "sw12" and state "switch_2". Each set source adds a normal and an IR advanced rule tagged
     * SWITCH or SENSOR. An empty switchSource is skipped, but a non-null sensorSource is always
     * split.
     */
    private void addSourceRules() {
        if(switchSource != null && !switchSource.isEmpty()) {
            StringTokenizer tokens = new StringTokenizer(switchSource, ".");
            String sourceDevice = tokens.nextToken();
            String sourceState = tokens.nextToken();

            gateway.getRuleManager().addAdvRule(sourceDevice, sourceState, sceneId, "SWITCH");
            gateway.getRuleManager().addAdvRuleIR(sourceDevice, sourceState, sceneId, "SWITCH");
        }

        if(sensorSource != null) {
            StringTokenizer tokens = new StringTokenizer(sensorSource, ".");
            String sourceDevice = tokens.nextToken();
            String sourceState = tokens.nextToken();
            gateway.getRuleManager().addAdvRule(sourceDevice, sourceState, sceneId, "SENSOR");
            gateway.getRuleManager().addAdvRuleIR(sourceDevice, sourceState, sceneId, "SENSOR");
        }
    }

    /**
     * Builds "deviceName-label" from the trigger's device id and state key. For example,
     * "sw12.switch_2", with device info {"switch_2":"Lamp"} and name "Panel", gives "Panel-Lamp".
     * A null trigger, an unknown device, a missing or null key, or malformed info JSON all yield
     * "No Trigger Action".
     */
    private String describeTrigger(String trigger) {
        if(trigger != null) {
            StringTokenizer tokens = new StringTokenizer(trigger, ".");
            String sourceDevice = "";
            String sourceState = "";
            String description = "";
            if(tokens.hasMoreTokens()) {
                sourceDevice = tokens.nextToken();
            }
            if(tokens.hasMoreTokens()) {
                sourceState = tokens.nextToken();
            }

            Device device = gateway.getDeviceStorage().getDevice(sourceDevice);
            if(device == null) {
                return "No Trigger Action";
            } else {
                try {
                    JSONObject stateJson = new JSONObject(device.getDeviceInfo());
                    if(!stateJson.isNull(sourceState)) {
                        description = device.getName()+"-"+stateJson.getString(sourceState);
                    } else {
                        description = "No Trigger Action";
                    }
                } catch (JSONException exception) {
                    Log.e("JSON ERROR", exception.getMessage());
                    description = "No Trigger Action";
                }

                return description;
            }
        } else {
            return "No Trigger Action";
        }
    }

    private void removeTimeRule() {
        gateway.getRuleManager().removeSceneTimeRule(sceneId);
    }


    /**
     * Setting timeChanged makes values parsed from the rule manager count as pending for the next
     * save.
     */
    private void applyTimer(int hour, int minutes) {
        timerHour = hour;
        timerMinute = minutes;
        timeChanged = true;
    }


    /**
     * This callback is the only place gateway is assigned. It starts the first sync, which draws
     * the screen.
     */
    private class GatewayConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DeviceGateway.MyBinder myBinder = (DeviceGateway.MyBinder) binder;
            gateway = myBinder.getService();
            synchScenes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Bound on the application context in onResume; onDestroy may already have unbound it.
            if(gatewayConnection != null) {
                SceneConfig.this.getApplicationContext().unbindService(gatewayConnection);
                gatewayConnection = null;
            }
        }
    }

    private class TagClickListener implements View.OnClickListener {

        public TagClickListener() {

        }

        @Override
        public void onClick(View v) {

            String tag = (String) v.getTag();

        }
    }

    /**
     * Reads the device type from the device store rather than the scene copy. Switches open
     * DeviceInputSelection and every other type opens IRInputSelection, each passed the scene id
     * and device id.
     */
    private class DeviceClickListener implements View.OnClickListener {

        public DeviceClickListener() {

        }

        @Override
        public void onClick(View v) {

            String tag = (String) v.getTag();

            Device device = gateway.getDeviceStorage().getDevice(tag);
            // A scene member no longer in the device store has nothing to edit.
            if(device == null) {
                return;
            }

            if(device.getDeviceType().contains("SWITCH")) {
                Intent configIntent = new Intent(SceneConfig.this, DeviceInputSelection.class);
                configIntent.putExtra("sceneId" , sceneId);
                configIntent.putExtra("deviceId" , tag);
                startActivity(configIntent);
            } else {
                Intent configIntent = new Intent(SceneConfig.this, IRInputSelection.class);
                configIntent.putExtra("sceneId" , sceneId);
                configIntent.putExtra("deviceId" , tag);
                startActivity(configIntent);
            }
        }
    }
}
