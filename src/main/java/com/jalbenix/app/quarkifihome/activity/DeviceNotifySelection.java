/*
 * Lets the user choose, for each output channel of one stored device, whether notifications are
 * sent and, for some channels, whether high-power notifications are sent; it then saves those
 * choices and starts a sync job. onCreate loads the device's saved settings from JSON storage
 * under "NOTIF-" plus the device id, and inflate then adds one row per channel according to the
 * device type. Every row's switch and high-power button write straight into the shared
 * notifSettings object, keyed by channel such as "switch_3" or by an IR label such as "TV".
 * Nothing is persisted until the save menu item runs saveAndSync; leaving by home or back drops
 * the edits.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.PrefernceSynchJob;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNotifySelection extends AppCompatActivity {
    /**
     * Id of the device being configured, read from the "deviceId" intent extra; it selects both
     * the Device record and the "NOTIF-" storage key.
     */
    private String deviceId;
    /**
     * Working copy of the settings, with one object per channel key holding the booleans "notif"
     * and "highpwr"; every row listener changes this same object and saveAndSync stores it whole.
     */
    private JSONObject notifSettings;

    /**
     * Looks up the device and parses its deviceInfo string as JSON, which maps channel keys to
     * display names, then adds rows by device type. Row positions in the holder must match the
     * offsets passed: for SWITCH10, six switch rows fill children 0 to 5, so the two dimmer rows
     * start at offset 6 and land at children 6 and 7. Device types not listed add no rows.
     */
    private void inflate(){
        try {
            Device dev = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
            JSONObject deviceInfo = new JSONObject(dev.getDeviceInfo());
            switch (dev.getDeviceType()) {
                case "SWITCH5":
                    populateSwitchRows(5, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "SWITCH4":
                    populateSwitchRows(4, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "SWITCH6":
                    populateSwitchRows(4, "switch", deviceInfo, dev.getDeviceType(),0);
                    populateSwitchRows(1, "dimmer", deviceInfo, dev.getDeviceType(),4);
                    break;
                case "SWITCH7":
                    populateSwitchRows(7, "switch", deviceInfo, dev.getDeviceType(),0);
                    populateSwitchRows(1, "dimmer", deviceInfo, dev.getDeviceType(),7);
                    break;
                case "SWITCH8":
                    populateSwitchRows(8, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "SWITCH1":
                case "SWITCHMP":
                    populateSwitchRows(1, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "SWITCH2":
                    populateSwitchRows(2, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "SWITCHD":
                    populateSwitchRows(1, "dimmer", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "SWITCH10":
                    populateSwitchRows(6, "switch", deviceInfo, dev.getDeviceType(),0);
                    populateSwitchRows(2, "dimmer", deviceInfo, dev.getDeviceType(),6);
                    break;
                case "SWITCHCT":
                case "SWITCHCURTAIN":
                    populateSwitchRows(2, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "SENSORIVF":
                    populateSwitchRows(1, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                case "IRBLAST":
                case "IRBLAST2":
                    // IR blasters get fixed rows keyed by label rather than by channel number; the
                    // second argument is the row's position in the holder, one higher on each
                    // call.
                    addIrRemoteRow("AC", 0);
                    addIrRemoteRow("TV", 1);
                    addIrRemoteRow("AVR", 2);
                    addIrRemoteRow("Projector", 3);
                    addIrRemoteRow("Screen", 4);
                    addIrRemoteRow("Set Top Box", 5);
                    break;
                case "SWITCHYL":
                    populateSwitchRows(1, "switch", deviceInfo, dev.getDeviceType(),0);
                    break;
                default:break;
            }
        }catch (Exception ex){
            // Any failure, such as a missing device or malformed deviceInfo, is only logged; rows
            // added before the failure stay on screen and the remaining rows are skipped.
            Log.e("json error",ex.getMessage());
        }
    }


    /**
     * Back, like the home button, leaves without saving, because only saveAndSync writes
     * notifSettings to storage.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_input_selection);
        this.deviceId = getIntent().getStringExtra("deviceId");
        // Settings saved earlier for this device are edited in place; if none exist, an empty
        // object is used and each row fills in a default entry as it is built.
        this.notifSettings = StorageHandler.getInstance().getJSONStorage().getStorage("NOTIF-"+this.deviceId);
        if(this.notifSettings == null){this.notifSettings = new JSONObject();}
        // Must run after notifSettings is set, since building rows both reads and writes it.
        inflate();
    }

    /**
     * Returning true makes the inflated action menu display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scene_dev_setup_actions, menu);
        return true;
    }

    /**
     * Home closes without saving, and the save item persists and syncs; every item, handled or
     * not, is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.save_form:
                saveAndSync();
                break;
        }
        return true;
    }

    /**
     * Shows the high-power control for one channel and ties it to that channel's "highpwr" flag.
     * When an entry already exists, the icon and text reflect its flag; when none exists, the
     * channel defaults to notifications on and high power on.
     */
    private void bindHighPowerToggle(final ImageButton highPowerButton, final TextView highPowerText,
                                     final Switch action, final String prefix, final int index) throws JSONException{
        highPowerButton.setVisibility(View.VISIBLE);
        highPowerText.setVisibility(View.VISIBLE);
        final String key = prefix+"_"+index;
        if(!notifSettings.isNull(prefix+"_"+index)){
           if(!notifSettings.getJSONObject(prefix+"_"+index).getBoolean("highpwr")){
               highPowerButton.setImageResource(R.drawable.ic_power_off_grey_400_24dp);
               highPowerText.setText("High Power Notifications Disabled");
           }
           else{
               highPowerButton.setImageResource(R.drawable.ic_power_on_orange_500_24dp);
               highPowerText.setText("High Power Notifications Enabled");
           }
        }
        else{
           // This runs after populateSwitchRows has attached the switch listener, so
           // setChecked(true) fires that listener while the entry is still absent; its lookup
           // throws and is ignored, and the default written next sets notif to true anyway.
           action.setChecked(true);
           JSONObject notifSettingsDefault = new JSONObject();
           notifSettingsDefault.put("highpwr",true);
           notifSettingsDefault.put("notif",true);
           // Because this entry now exists, the false/false default at the end of
           // populateSwitchRows is skipped for this channel.
           notifSettings.put(key,notifSettingsDefault);
        }
        // Each click flips the stored highpwr flag and swaps the icon and text to match; for
        // example, true becomes false with the grey icon and the "Disabled" text. The entry exists
        // by the time this handler runs, either loaded from storage or written as the default
        // above.
        highPowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject notifSettingsDefault = notifSettings.getJSONObject(key);
                    if(notifSettingsDefault.getBoolean("highpwr")){
                        highPowerButton.setImageResource(R.drawable.ic_power_off_grey_400_24dp);
                        highPowerText.setText("High Power Notifications Disabled");
                        notifSettingsDefault.put("highpwr", false);
                        notifSettings.put(key, notifSettingsDefault);
                    }
                    else{
                        highPowerButton.setImageResource(R.drawable.ic_power_on_orange_500_24dp);
                        highPowerText.setText("High Power Notifications Enabled");
                        notifSettingsDefault.put("highpwr", true);
                        notifSettings.put(key, notifSettingsDefault);

                    }
                }
                catch (JSONException ex){
                    //ignore
                }
            }
        });

    }

    /**
     * Appends totalInputs rows for the channels channelName_1 to channelName_N. iconIndexOffset
     * must equal the number of rows already in the holder, because each new row is fetched at that
     * position; a wrong offset picks an earlier row or throws. Channel numbers restart at 1 on
     * each call, so dimmer rows added after switch rows are keyed "dimmer_1", "dimmer_2".
     */
    private void populateSwitchRows(int totalInputs, String channelName, final JSONObject deviceInfo,
                                    String deviceType, int iconIndexOffset) throws JSONException{
        final String prefix = channelName;
        LinearLayout inputLayout = findViewById(R.id.swxholder);
        for(int i=0;i<totalInputs;i++){
            // Inflating with the holder as root attaches the row and returns the holder itself,
            // not the new row.
            LinearLayout swdiv = (LinearLayout)getLayoutInflater().inflate(R.layout.device_notify_switch, inputLayout);
            // each inflated row is appended to the holder, so rows are addressed by their position in it
            CardView swdivchild =(CardView) swdiv.getChildAt(iconIndexOffset + i);
            // The row's children are read by position: 0 icon, 1 name, 2 notify switch, 3
            // high-power button, 4 high-power text. The layout must keep that order.
            ImageView ico = (ImageView)swdivchild.getChildAt(0);
            TextView swName = (TextView)swdivchild.getChildAt(1);
            final int index = i + 1;
            // The label comes from deviceInfo under the same key and falls back to the key itself,
            // e.g. "switch_2" when the device has no name for that channel.
            if(deviceInfo.isNull(prefix+"_"+index)){
                swName.setText(prefix+"_"+index);
            }
            else{
                swName.setText(deviceInfo.getString(prefix+"_"+index));
            }
            final Switch action = (Switch)swdivchild.getChildAt(2);
            // An existing entry sets the switch state; with no entry the switch shows off,
            // matching the false default added at the end of this loop.
            if(notifSettings.isNull(prefix+"_"+index)){
                action.setChecked(false);
            }
            else{
                action.setChecked(notifSettings.getJSONObject(prefix+"_"+index).getBoolean("notif"));
            }
            final String key = prefix+"_"+index;
            // Toggling writes the switch state into the channel's notif flag. The entry is looked
            // up when the switch is toggled and exists by then, through the default below or
            // through bindHighPowerToggle.
            action.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        JSONObject notifSettingsDefault = notifSettings.getJSONObject(key);
                        notifSettingsDefault.put("notif",action.isChecked());
                        notifSettings.put(key,notifSettingsDefault);
                    }
                    catch (JSONException ex){
                        //ignore
                    }

                }
            });
            final ImageButton highPowerButton = (ImageButton)swdivchild.getChildAt(3);
            final TextView highPowerText = (TextView) swdivchild.getChildAt(4);

            // Picks the icon by device type, channel kind and number; for example,
            // "SWITCH7_dimmer_1" gets switch_10_sel8. Only the cases that call bindHighPowerToggle
            // show a high-power control: channel 3 on SWITCH4, SWITCH5 and SWITCH6, channel 4 on
            // SWITCH7, SWITCH8 and SWITCH10, and channel 1 on SWITCH1 and SWITCHMP. Combinations
            // with no case, such as SENSORIVF_switch_1, keep the layout's icon.
            switch (deviceType+"_"+prefix+"_"+index){
                case "SWITCH5_switch_1":
                    ico.setImageResource(R.drawable.switch_6_sel1);
                    break;
                case "SWITCH5_switch_2":
                    ico.setImageResource(R.drawable.switch_6_sel2);
                    break;
                case "SWITCH5_switch_3":
                    ico.setImageResource(R.drawable.switch_6_sel3);
                    bindHighPowerToggle(highPowerButton,highPowerText,action,prefix,index);
                    break;
                case "SWITCH5_switch_4":
                    ico.setImageResource(R.drawable.switch_6_sel4);
                    break;
                case "SWITCH5_switch_5":
                    ico.setImageResource(R.drawable.switch_6_sel5);
                    break;
                case "SWITCH6_switch_1":
                    ico.setImageResource(R.drawable.switch_6_sel1);
                    break;
                case "SWITCH6_switch_2":
                    ico.setImageResource(R.drawable.switch_6_sel2);
                    break;
                case "SWITCH6_switch_3":
                    ico.setImageResource(R.drawable.switch_6_sel3);
                    bindHighPowerToggle(highPowerButton,highPowerText,action,prefix,index);
                    break;
                case "SWITCH6_switch_4":
                    ico.setImageResource(R.drawable.switch_6_sel4);
                    break;
                case "SWITCH6_dimmer_1":
                    ico.setImageResource(R.drawable.switch_6_sel5);
                    break;
                case "SWITCH4_switch_1":
                    ico.setImageResource(R.drawable.switch_4_sel1);
                    break;
                case "SWITCH4_switch_2":
                    ico.setImageResource(R.drawable.switch_4_sel2);
                    break;
                case "SWITCH4_switch_3":
                    ico.setImageResource(R.drawable.switch_4_sel3);
                    bindHighPowerToggle(highPowerButton,highPowerText,action,prefix,index);
                    break;
                case "SWITCH4_switch_4":
                    ico.setImageResource(R.drawable.switch_4_sel4);
                    break;
                case "SWITCH7_switch_1":
                    ico.setImageResource(R.drawable.switch_10_sel1);
                    break;
                case "SWITCH7_switch_2":
                    ico.setImageResource(R.drawable.switch_10_sel2);
                    break;
                case "SWITCH7_switch_3":
                    ico.setImageResource(R.drawable.switch_10_sel3);
                    break;
                case "SWITCH7_switch_4":
                    ico.setImageResource(R.drawable.switch_10_sel4);
                    bindHighPowerToggle(highPowerButton,highPowerText,action,prefix,index);
                    break;
                case "SWITCH7_switch_5":
                    ico.setImageResource(R.drawable.switch_10_sel5);
                    break;
                case "SWITCH7_switch_6":
                    ico.setImageResource(R.drawable.switch_10_sel6);
                    break;
                case "SWITCH7_switch_7":
                    ico.setImageResource(R.drawable.switch_10_sel7);
                    break;
                case "SWITCH7_dimmer_1":
                    ico.setImageResource(R.drawable.switch_10_sel8);
                    break;
                case "SWITCH8_switch_1":
                    ico.setImageResource(R.drawable.switch_10_sel1);
                    break;
                case "SWITCH8_switch_2":
                    ico.setImageResource(R.drawable.switch_10_sel2);
                    break;
                case "SWITCH8_switch_3":
                    ico.setImageResource(R.drawable.switch_10_sel3);
                    break;
                case "SWITCH8_switch_4":
                    ico.setImageResource(R.drawable.switch_10_sel4);
                    bindHighPowerToggle(highPowerButton,highPowerText,action,prefix,index);
                    break;
                case "SWITCH8_switch_5":
                    ico.setImageResource(R.drawable.switch_10_sel5);
                    break;
                case "SWITCH8_switch_6":
                    ico.setImageResource(R.drawable.switch_10_sel6);
                    break;
                case "SWITCH8_switch_7":
                    ico.setImageResource(R.drawable.switch_10_sel7);
                    break;
                case "SWITCH8_switch_8":
                    ico.setImageResource(R.drawable.switch_10_sel8);
                    break;
                case "SWITCH1_switch_1":
                case "SWITCHMP_switch_1":
                    ico.setImageResource(R.drawable.switch_1_sel1);
                    bindHighPowerToggle(highPowerButton,highPowerText,action,prefix,index);
                    break;
                case "SWITCH2_switch_1":
                    ico.setImageResource(R.drawable.switch_2_sel1);
                    break;
                case "SWITCH2_switch_2":
                    ico.setImageResource(R.drawable.switch_2_sel2);
                    break;
                case "SWITCHD_dimmer_1":
                    ico.setImageResource(R.drawable.switch_1_sel1);
                    break;
                case "SWITCH10_switch_1":
                    ico.setImageResource(R.drawable.switch_10_sel1);
                    break;
                case "SWITCH10_switch_2":
                    ico.setImageResource(R.drawable.switch_10_sel2);
                    break;
                case "SWITCH10_switch_3":
                    ico.setImageResource(R.drawable.switch_10_sel3);
                    break;
                case "SWITCH10_switch_4":
                    ico.setImageResource(R.drawable.switch_10_sel4);
                    bindHighPowerToggle(highPowerButton,highPowerText,action,prefix,index);
                    break;
                case "SWITCH10_switch_5":
                    ico.setImageResource(R.drawable.switch_10_sel5);
                    break;
                case "SWITCH10_switch_6":
                    ico.setImageResource(R.drawable.switch_10_sel6);
                    break;
                case "SWITCH10_dimmer_1":
                    ico.setImageResource(R.drawable.switch_10_sel7);
                    break;
                case "SWITCH10_dimmer_2":
                    ico.setImageResource(R.drawable.switch_10_sel8);
                    break;
                case "SWITCHCT_switch_1":
                case "SWITCHCURTAIN_switch_1":
                    ico.setImageResource(R.drawable.switch_2_sel1);
                    break;
                case "SWITCHCT_switch_2":
                case "SWITCHCURTAIN_switch_2":
                    ico.setImageResource(R.drawable.switch_2_sel2);
                    break;
                case "SWITCHYL_switch_1":
                    ico.setImageResource(R.drawable.ic_smart_lock);
                    break;
            }
            // Channels still without an entry get notif and highpwr off, so every shown row has an
            // entry for its listener and for the saved object. High-power channels already
            // received their on/on default in bindHighPowerToggle and are not overwritten.
            if(notifSettings.isNull(key)){
                JSONObject notifSettingsDefault = new JSONObject();
                notifSettingsDefault.put("highpwr",false);
                notifSettingsDefault.put("notif",false);
                notifSettings.put(key,notifSettingsDefault);
            }
        }
    }

    /**
     * Adds one IR remote row keyed by its label, e.g. "Set Top Box". It uses the same child layout
     * as switch rows but binds no high-power control. iconIndexOffset is the row's position in the
     * holder, so calls must run in order from 0 with the holder empty beforehand.
     */
    private void addIrRemoteRow(final String label, int iconIndexOffset) throws JSONException{
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.device_notify_switch,
                (LinearLayout) findViewById(R.id.swxholder));
        CardView swdiv = (CardView) linearLayout.getChildAt(iconIndexOffset);
        ImageView ico = (ImageView) swdiv.getChildAt(0);
        TextView swName = (TextView) swdiv.getChildAt(1);
        swName.setText(label);
        final Switch action = (Switch) swdiv.getChildAt(2);
        if(notifSettings.isNull(label)){
            action.setChecked(false);
        }
        else{
            action.setChecked(notifSettings.getJSONObject(label).getBoolean("notif"));
        }
        // Same notif write as for switch rows; the entry exists by then because of the default at
        // the end of this method.
        action.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    JSONObject notifSettingsDefault = notifSettings.getJSONObject(label);
                    notifSettingsDefault.put("notif",action.isChecked());
                    notifSettings.put(label,notifSettingsDefault);
                }
                catch (JSONException ex){
                    //ignore
                }

            }
        });
        // New labels start with both flags off, matching the unchecked switch set above.
        if(notifSettings.isNull(label)){
            JSONObject notifSettingsDefault = new JSONObject();
            notifSettingsDefault.put("highpwr",false);
            notifSettingsDefault.put("notif",false);
            notifSettings.put(label,notifSettingsDefault);
        }

    }
    /**
     * Marks the settings as changed locally, stores them under "NOTIF-" plus the device id, hands
     * that same key to a PrefernceSynchJob run through ActionExecutor, and then closes the screen.
     * The "synchState" entry sits beside the channel entries in the same object; no channel key or
     * IR label shown here uses that name.
     */
    private void saveAndSync(){
        try {
            // A failure here is ignored, so storage still receives the settings even without the
            // marker.
            notifSettings.put("synchState", "LOCAL");
        }
        catch (JSONException e){
            //ignore
        }
        StorageHandler.getInstance().getJSONStorage().setStorage("NOTIF-"+deviceId, notifSettings);
        PrefernceSynchJob prefernceSynchJob = new PrefernceSynchJob();
        prefernceSynchJob.setSynchKey("NOTIF-"+deviceId);
        ActionExecutor.execute(prefernceSynchJob);
        finish();
    }
}
