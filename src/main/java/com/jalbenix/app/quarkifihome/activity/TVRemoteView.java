/*
 * Shows a TV remote for one stored device and either sends a pressed button or records it as a
 * configuration choice. onCreate must run first: it loads the device and its "tv" config string,
 * and an intent action of "CONFIG" switches the screen into config mode. In normal mode, disPatch
 * looks up the button's raw IR data from the JSON returned by IRJSONHelper for that config and
 * passes it to IRDispatcher when WifiStateNotifier reports the phone at home. Otherwise it calls
 * sendAction, which writes the button key into the device state and queues a DeviceSynchSetJob. In
 * config mode, saveConfigAndFinish stores the key in IRBlastConfHolder's static fields and closes
 * the screen.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.IRDispatcher;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVRemoteView extends AppCompatActivity {
    private String deviceId;
    private Device device;
    /**
     * Defaults to "" and stays so when the device info has no "tv" entry, so disPatch then hands
     * an empty string to IRJSONHelper.
     */
    private String tvConfig="";
    private String action = "";
    /**
     * Set only in onCreate, and decides for every button click whether disPatch sends or records
     * the button.
     */
    private boolean configMode = false;
    /**
     * Scans the buttons in order and uses the first object whose "button_id" equals buttonId,
     * copying its "rawData" integers into a new array; for example
     * {"button_id":"ok","rawData":[9000,4500]} gives [9000,4500]. With no match it returns an
     * empty array, and an object without "button_id" throws JSONException to the caller.
     */
    private int[] findRawData(JSONArray buttons, String buttonId) throws JSONException {
        for(int i =0;i<buttons.length();i++){
            String id = ((JSONObject)buttons.get(i)).getString("button_id");
            if(id.equals(buttonId)){
                int rawDat = ((JSONObject)buttons.get(i)).getJSONArray("rawData").length();
                int[] rd = new int[rawDat];
                for(int j=0;j < rawDat;j++){
                    rd[j] = ((JSONObject)buttons.get(i)).getJSONArray("rawData").getInt(j);
                }
                return rd;
            }
        }
        return new int[0];
    }

    /**
     * Appends the digit of the pressed key to the number shown in textView5. The clear key resets
     * it to "0" rather than to empty, so pressing 5 next shows "05". A result longer than four
     * characters is dropped and the display is left as it was, so "1234" plus "5" is ignored.
     */
    public void addText(View vw){
        String txt = ((TextView)findViewById(R.id.textView5)).getText().toString();
        switch(vw.getId()){
            case R.id.imb0: txt = txt + "0"; break;
            case R.id.imb1: txt = txt + "1"; break;
            case R.id.imb2: txt = txt + "2"; break;
            case R.id.imb3: txt = txt + "3"; break;
            case R.id.imb4: txt = txt + "4"; break;
            case R.id.imb5: txt = txt + "5"; break;
            case R.id.imb6: txt = txt + "6"; break;
            case R.id.imb7: txt = txt + "7"; break;
            case R.id.imb8: txt = txt + "8"; break;
            case R.id.imb9: txt = txt + "9"; break;
            case R.id.imbclr: txt = "0";break;
        }
        if(txt.length() > 4)
            return;
        ((TextView)findViewById(R.id.textView5)).setText(txt);

    }
    public void disPatch(View vw){
        if(this.configMode) {
            saveConfigAndFinish(vw);
            return;
        }

        // The device is read again from storage on every click, so sendAction edits the latest
        // stored state rather than the copy loaded in onCreate.
        device = StorageHandler.getInstance().getDeviceStorage().getDevice(this.deviceId);

        try {
            JSONObject json = new JSONObject(IRJSONHelper.getJSON(TVRemoteView.this, tvConfig));
            JSONArray buttons = json.getJSONArray("buttons");
            IRDispatcher dispatcher = IRDispatcher.getInstance();
            // Decides the route for the whole click: at home the raw IR data goes to the
            // dispatcher, and away from home the key goes through the device state and cloud sync
            // instead.
            boolean isAthome = WifiStateNotifier.getInstance().isAtAhome();

            // Each case maps a view id to one button key and uses that key both for the raw-data
            // lookup and as the action name passed to launch with the device id and "tv". Ids not
            // listed do nothing, and a key missing from the config sends an empty raw-data array.
            switch (vw.getId()) {
                case R.id.imageButton:
                    if(!isAthome){
                        sendAction("pwr");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "pwr"), new int[0], new int[0], this.deviceId, "tv", "pwr");
                    break;
                case R.id.imageButton9:
                    if(!isAthome){
                        sendAction("ok");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "ok"), new int[0], new int[0], this.deviceId, "tv", "ok");
                    break;
                case R.id.imageButton6:
                    if(!isAthome){
                        sendAction("voldown");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "voldown"), new int[0], new int[0], this.deviceId, "tv", "voldown");
                    break;
                case R.id.imageButton5:
                    if(!isAthome){
                        sendAction("volup");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "volup"), new int[0], new int[0], this.deviceId, "tv", "volup");
                    break;
                case R.id.imageButton4:
                    if(!isAthome){
                        sendAction("progdown");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "progdown"), new int[0], new int[0], this.deviceId, "tv", "progdown");
                    break;
                case R.id.imageButton3:
                    if(!isAthome){
                        sendAction("progup");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "progup"), new int[0], new int[0], this.deviceId, "tv", "progup");
                    break;
                case R.id.imageButton2:
                    if(!isAthome){
                        sendAction("mute");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "mute"), new int[0], new int[0], this.deviceId, "tv", "mute");
                    break;
                case R.id.fwdbtn:
                    if(!isAthome){
                        sendAction("exit");
                        return;
                    }
                    dispatcher.launch(TVRemoteView.this, vw, findRawData(buttons, "exit"), new int[0], new int[0], this.deviceId, "tv", "exit");
                    break;
            }
        }catch(Exception ex){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvremote_view);
        Intent i = getIntent();
        ((TextView)findViewById(R.id.textView6)).setText("TV Remote");
        this.deviceId = i.getStringExtra("deviceId");
        this.device = StorageHandler.getInstance().getDeviceStorage().getDevice(this.deviceId);
        this.action = i.getStringExtra("action");
        // The null check comes first because the intent may carry no "action" extra. Clearing
        // IRBlastConfHolder here means a screen closed without a choice leaves nothing from an
        // earlier configuration.
        if(this.action != null && this.action.equals("CONFIG")){
            this.configMode = true;
            IRBlastConfHolder.clear();
        }
        String deviceInfoJsonStr = this.device.getDeviceInfo();

        try {
            // Device info that is empty or just "{}" is not parsed, which leaves tvConfig as "".
            if (!deviceInfoJsonStr.isEmpty() && !deviceInfoJsonStr.equals("{}")) {
                JSONObject deviceJson = new JSONObject(deviceInfoJsonStr);
                // isNull is true both for a missing "tv" key and for a JSON null, and either case
                // keeps tvConfig at "".
                if(!deviceJson.isNull("tv")) {
                    this.tvConfig = deviceJson.getString("tv");
                }
            }
        }catch (Exception ex){
            // A parse failure is only logged, so the screen still opens with an empty tvConfig.
            Log.e("JSON_ERROR", ex.getMessage());
        }
    }

    /**
     * Sets "tv" to the action name and "trig" to "tv" in the device state, then queues a sync job.
     * The dispatcher's dialog is shown first and is cleared when the sync completes or queuing fails.
     */
    private void sendAction(String conf){
        try{
            IRDispatcher.getInstance().setActivity(this);
            IRDispatcher.getInstance().show();
            // The stored state must parse as a JSON object. If it does not, the catch below clears
            // the dispatcher and no job is queued.
            JSONObject deviceState = new JSONObject(device.getDeviceState());
            deviceState.put("tv", conf);
            deviceState.put("trig", "tv");
            String deviceStateNew = deviceState.toString();
            // The new state is set on the device before the job is built, so the job gets the
            // device with the updated "tv" and "trig" values.
            device.setDeviceState(deviceStateNew);
            final DeviceSynchSetJob syncJob = new DeviceSynchSetJob(device, new SynchJobListener() {
                @Override
                public void synchStarted() {

                }

                @Override
                public void synchCompleted(SynchReport synchReport) {
                    IRDispatcher.getInstance().clear();
                }
            });

            ActionExecutor.execute(syncJob);
        }catch (Exception ex){
            Log.e("Lightscontrl", "error in json parse" + ex.getMessage());
            IRDispatcher.getInstance().clear();
        }
    }

    /*
        This method will be called if remote is in config state and
        holds the chosen button in IRBlastConfHolder, then closes the remote.
    */

    private void saveConfigAndFinish(View vw){
        // Stores the same key that disPatch would send, followed by "-2", so the power button
        // gives "pwr-2" with trigger "tv". A view id not listed leaves the holder unchanged and
        // the screen open.
        switch (vw.getId()) {
            case R.id.imageButton:
                 IRBlastConfHolder.multiConf = "pwr-2";
                 IRBlastConfHolder.trig = "tv";
                 finish();
            break;
            case R.id.imageButton9:
                IRBlastConfHolder.multiConf = "ok-2";
                IRBlastConfHolder.trig = "tv";
                finish();
                break;
            case R.id.imageButton6:
                IRBlastConfHolder.multiConf = "voldown-2";
                IRBlastConfHolder.trig = "tv";
                finish();
                break;
            case R.id.imageButton5:
                IRBlastConfHolder.multiConf = "volup-2";
                IRBlastConfHolder.trig = "tv";
                finish();
                break;
            case R.id.imageButton4:
                IRBlastConfHolder.multiConf = "progdown-2";
                IRBlastConfHolder.trig = "tv";
                finish();
                break;
            case R.id.imageButton3:
                IRBlastConfHolder.multiConf = "progup-2";
                IRBlastConfHolder.trig = "tv";
                finish();
                break;
            case R.id.imageButton2:
                 IRBlastConfHolder.multiConf = "mute-2";
                IRBlastConfHolder.trig = "tv";
                finish();
                break;
            case R.id.fwdbtn:
                IRBlastConfHolder.multiConf = "exit-2";
                IRBlastConfHolder.trig = "tv";
                finish();
                break;
        }
    }
}
