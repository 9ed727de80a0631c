/*
 * Records the signals of a TV remote's buttons through an IR blaster into a JSON record. Turning
 * the switch on registers a DeviceStore listener and sends RECORD to the blaster. Tapping a button
 * while recording highlights it, sets the blaster's state to "1" and remembers a button id. When
 * the store reports state "3" for that blaster, the captured signal is fetched with getSwitch and
 * stored under the button id, and the button turns green with a sound. Saving writes the record
 * under the typed name and closes the screen four seconds later.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputEditText;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.util.DeviceCallable;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.IRDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVRecorder extends AppCompatActivity {
    private String deviceId;
    private Animation bounceAnim;
    /**
     * The button awaiting a signal. It is reset to gray when another is chosen and turned green
     * when its signal arrives.
     */
    private View selectedButton;
    /**
     * Id under which the next fetched signal is stored; disPatch sets it and updateJSON reads it.
     */
    private String buttonId;
    private String recordName;
    /**
     * Holds {"buttons":[...]}, where each entry has a "button_id" and a "rawData" array.
     */
    private JSONObject recordJson;
    /**
     * Gates disPatch. It is set from the switch before the recording command is sent.
     */
    private boolean recording=false;
    private DeviceStoreListener storeListener;

    public void cancel() {
        finish();
    }

    /**
     * The listener is created once and reused. It is registered before RECORD is sent and removed
     * only after STOPRECORD is sent.
     */
    public void changeStatus(View v) {
        Switch ch = (Switch)v;
        boolean st = ch.isChecked();
        if (st) {
            recording=true;
            if(storeListener==null){
                storeListener=new StoreListener();
            }
            DeviceStore.getInstance().addListener(storeListener);
            setRecordingMode();
        } else {
            recording=false;
            setRecordingMode();
            if(storeListener!=null){
                DeviceStore.getInstance().removeListener(storeListener);
            }

        }
    }

    /**
     * Ignored unless recording is on. A view not listed in the switch below leaves buttonId as it
     * was, so a capture would be stored under the previous id.
     */
    public void disPatch(View v){
        if(!recording){
            return;
        }
        if(selectedButton!=null){
            selectedButton.setBackgroundResource(R.drawable.buttonshape_boundary_gray);
            if(bounceAnim!=null){
                selectedButton.clearAnimation();
            }
        }
        selectedButton=v;
        selectedButton.setBackgroundResource(R.drawable.buttonshape_boundary_orange);
        bounceAnim=AnimationUtils.loadAnimation(this, R.anim.bounce);
        bounceAnim.setRepeatMode(Animation.INFINITE);
        bounceAnim.setRepeatCount(Animation.INFINITE);
        v.startAnimation(bounceAnim);
        // Sets the blaster's state to "1" in the store before the user presses the remote button.
        Device dev=StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        dev.setDeviceState("{\"state\":\"1\"}");
        DeviceStore.getInstance().updateDevice(dev);
        Toast.makeText(this, "Now press the button in remote facing our device", Toast.LENGTH_LONG).show();
        try{
            switch (v.getId()){
                case R.id.imageButton: buttonId="pwr";break;
                case R.id.imageButton2: buttonId="mute";break;
                case R.id.imageButton9: buttonId="ok";break;
                case R.id.imageButton3: buttonId="progup";break;
                case R.id.imageButton4: buttonId="progdown";break;
                case R.id.imageButton5: buttonId="volup";break;
                case R.id.imageButton6: buttonId="voldown";break;
                case R.id.imageButton7: buttonId="revert";break;
                case R.id.fwdbtn: buttonId="exit";break;
                case R.id.imb0: buttonId="0";break;
                case R.id.imb1: buttonId="1";break;
                case R.id.imb2: buttonId="2";break;
                case R.id.imb3: buttonId="3";break;
                case R.id.imb4: buttonId="4";break;
                case R.id.imb5: buttonId="5";break;
                case R.id.imb6: buttonId="6";break;
                case R.id.imb7: buttonId="7";break;
                case R.id.imb8: buttonId="8";break;
                case R.id.imb9: buttonId="9";break;
            }
        }catch (Exception e){

        }
    }

    /**
     * The record name starts as "myrecord". The stored record of that name is loaded, or a new one
     * with an empty buttons array is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_recorder);

        TextInputEditText txt=(TextInputEditText)findViewById(R.id.textView6);
        recordName ="myrecord";
        txt.setText(recordName);

        recordJson=StorageHandler.getInstance().getJSONStorage().getStorage(recordName);
        try{
            if(recordJson==null){
                recordJson=new JSONObject();
                JSONArray buttons=new JSONArray();
                recordJson.put("buttons", buttons);
            }
        }catch (JSONException e){

        }
        // Every command sent and every state change accepted uses the blaster the intent names.
        deviceId=getIntent().getStringExtra("deviceId");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.form_actions, menu);
        return true;
    }

    /**
     * Removes the listener so the store stops calling into a finished activity.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(storeListener!=null){
            DeviceStore.getInstance().removeListener(storeListener);
        }
    }

    /**
     * Every item is reported as consumed, whether it was handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                cancel();
                break;
            case R.id.save_form:
                saveRecord();
                break;
        }
        return true;
    }

    /**
     * data must be a JSON object with a "rawData" array. With buttonId "volup", an entry whose
     * button_id is "volup" gets its rawData replaced; with no such entry,
     * {"button_id":"volup","rawData":[...]} is appended. Malformed data is ignored and leaves the
     * record unchanged.
     */
    public void updateJSON(String data){
        try{
            JSONArray buttons=recordJson.getJSONArray("buttons");
            boolean replace=false;
            // The loop does not stop at the first match, so every entry with this id gets the new
            // data.
            for(int a=0; a<buttons.length(); a++){
                JSONObject button=(JSONObject)buttons.get(a);
                String id=button.getString("button_id");
                if(id.equals(buttonId)){
                    JSONObject raw=new JSONObject(data);
                    JSONArray values=raw.getJSONArray("rawData");
                    ((JSONObject)buttons.get(a)).put("rawData", values);
                    replace=true;
                }
            }
            if(!replace){
                JSONObject raw=new JSONObject(data);
                JSONArray values=raw.getJSONArray("rawData");
                JSONObject button=new JSONObject();
                button.put("button_id", buttonId);
                button.put("rawData",values);
                buttons.put(button);
            }
        }catch(JSONException e){

        }
    }

    /**
     * Sends getSwitch to the blaster with a single empty parameter. The callback merges the result
     * into the record, then marks the button green and plays the default notification sound on the
     * UI thread.
     */
    private void fetchSwitchData(){
        List<String> params=new ArrayList<>();
        params.add("");
        IRDispatcher.getInstance().cmdExecute(this, params, "getSwitch", false, deviceId, false, new DeviceCallable() {
            @Override
            public void finish(String data) {
                Log.e("got data", data);
                updateJSON(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(selectedButton!=null){
                            selectedButton.setBackgroundResource(R.drawable.buttonshape_boundary_green);
                            if(bounceAnim!=null){
                                selectedButton.clearAnimation();
                            }
                            try {
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                MediaPlayer mp;
                                // The player releases itself once playback completes. An exception
                                // while creating or starting it is printed, and the button keeps
                                // its green mark.
                                mp = MediaPlayer.create(getApplicationContext(), notification);
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                mp.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty name is rejected. Otherwise the typed name replaces recordName, becomes
     * IRBlastConfHolder.tvConf and is the key the record is stored under; the screen closes 4000
     * ms later.
     */
    private void saveRecord(){
        Log.e("data str saving", recordJson.toString());
        AppCompatEditText txt=(TextInputEditText)findViewById(R.id.textView6);

        if(txt.getText().length()==0){
            Toast.makeText(this, "Please provide a name..", Toast.LENGTH_LONG).show();
            return;
        }
        recordName=txt.getText().toString();
        IRBlastConfHolder.tvConf=recordName;
        StorageHandler.getInstance().getJSONStorage().setStorage(recordName, recordJson);
        Toast.makeText(this, "Data properly saved...", Toast.LENGTH_LONG).show();
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 4000);
    }

    /**
     * Sends RECORD or STOPRECORD to the blaster named by deviceId, with no callback.
     */
    private void setRecordingMode(){
        final List<String> params=new ArrayList<>();
        if(recording){
            params.add("RECORD");
        }else{
            params.add("STOPRECORD");
        }

        IRDispatcher.getInstance().cmdExecute(this, params, "setRecording", false, deviceId, false, null);
    }

    /**
     * Only state changes are handled; every other store event is ignored.
     */
    private class StoreListener implements DeviceStoreListener{

        @Override
        public void deviceAdded(Device device) {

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
        public void deviceStateChanged(Device device, String lastState, String state) {
            // Events for other devices are ignored.
            if(!device.getDeviceId().equals(deviceId)) return;
            Log.e("got data", "recd dt change" + state);
            try{
                // A state that is not JSON or lacks a "state" key is caught and logged.
                JSONObject newst=new JSONObject(state);
                String actState=newst.getString("state");
                // state "3" means the device has captured a remote signal
                if(actState.equals("3")){
                    // fetchSwitchData is posted to the UI thread rather than run on the listener's
                    // calling thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fetchSwitchData();
                        }
                    });
                }
            }catch(Exception e){
                Log.e("got data", "json error" + e.getLocalizedMessage());
            }
        }

        @Override
        public void deviceDeleted(Device device) {

        }

        @Override
        public void fireDeviceReady(Device device) {

        }
    }
}
