/*
 * Shows a row for each IR target the room state names (AC, TV, cable, projector, multimedia,
 * screen) and lets the user open IRSceneSequencer for that target within the scene. Each row's
 * button reads the target's saved value from the scene's entry for this device and passes it on
 * with the scene id, device id, label and target key. On each resume, if IRBlastConfHolder.trig
 * names a target, IRBlastConfHolder.multiConf is written under that key in the scene's stored
 * state; when the scene has no entry for the device, one is created from the device's own state.
 * setRoomState must be called before onCreateView, which reads roomState without a null check.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.IRSceneSequencer;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomScenesIRViewFragment extends Fragment {

    /**
     * Supplies the scene id, the device id and one label per target; a null or empty label leaves
     * that target's row out.
     */
    private RoomState roomState;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.room_ir_snapshot, container, false);
        StorageHandler.getInstance().getSceneStorage().getDevices(roomState.getSceneId());
        // Each row and its divider line become visible only here; rows for unnamed targets keep
        // the visibility set in the layout.
        if(roomState.getAc() != null && !roomState.getAc().equals("")) {
            View v = rootView.findViewById(R.id.aconrow);
            v.setVisibility(View.VISIBLE);
            View v3 = rootView.findViewById(R.id.aconlinerow);
            v3.setVisibility(View.VISIBLE);
            TextView text = (TextView)rootView.findViewById(R.id.aconrowtext);
            String message  = "AC - " + roomState.getAc();
            text.setText(message);
            ImageButton selectorButton = (ImageButton)rootView.findViewById(R.id.acselector);
            selectorButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v){
                    // Any failure, such as stored state that is not valid JSON, is logged and
                    // reported, and the sequencer is not opened.
                    try {
                        Intent i = new Intent(container.getContext(), IRSceneSequencer.class);
                        // The key read here is the same one sent as irtarget, so the sequencer
                        // opens on the value saved under that key.
                        i.putExtra("sequence", readDeviceState("ac"));
                        i.putExtra("sceneId", roomState.getSceneId());
                        i.putExtra("deviceId", roomState.getDeviceId());
                        i.putExtra("label", roomState.getAc());
                        i.putExtra("irtarget", "ac");
                        startActivity(i);
                    } catch (Exception  e) {
                        Log.e("RoomScenesIRView", "Unable to open IR sequence", e);
                        Toast.makeText(container.getContext(), "Unable to open the IR sequence", Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }
        // Same steps as the AC row, but a failure here is swallowed with no log or message, and
        // nothing opens.
        if(roomState.getTv() != null && !roomState.getTv().equals("")) {
            View v = rootView.findViewById(R.id.tvrow);
            v.setVisibility(View.VISIBLE);
            View v1 = rootView.findViewById(R.id.tvlinerow);
            v1.setVisibility(View.VISIBLE);
            TextView text = (TextView)rootView.findViewById(R.id.tvrowtext);
            String message  = "TV - " + roomState.getTv();
            text.setText(message);
            ImageButton selectorButton = (ImageButton)rootView.findViewById(R.id.tvselector);
            selectorButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v){
                    try {
                        Intent i = new Intent(container.getContext(), IRSceneSequencer.class);
                        i.putExtra("sequence", readDeviceState("tv"));
                        i.putExtra("sceneId", roomState.getSceneId());
                        i.putExtra("deviceId", roomState.getDeviceId());
                        i.putExtra("label", roomState.getTv());
                        i.putExtra("irtarget", "tv");
                        startActivity(i);
                    } catch (Exception  e) {
                        //ignore
                    }
                }

            });
        }
        // The label comes from getStb, but the state key and irtarget are "cable", so the stored
        // data lives under "cable", not "stb".
        if(roomState.getStb() != null && !roomState.getStb().equals("")) {
            View v = rootView.findViewById(R.id.cablerow);
            v.setVisibility(View.VISIBLE);
            View v2 = rootView.findViewById(R.id.cablelinerow);
            v2.setVisibility(View.VISIBLE);
            TextView text = (TextView)rootView.findViewById(R.id.cablerowtext);
            String message  = "Cable - " + roomState.getStb();
            text.setText(message);
            ImageButton selectorButton = (ImageButton)rootView.findViewById(R.id.stbselector);
            selectorButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v){
                    try {
                        Intent i = new Intent(container.getContext(), IRSceneSequencer.class);
                        i.putExtra("sequence", readDeviceState("cable"));
                        i.putExtra("sceneId", roomState.getSceneId());
                        i.putExtra("deviceId", roomState.getDeviceId());
                        i.putExtra("label", roomState.getStb());
                        i.putExtra("irtarget", "cable");
                        startActivity(i);
                    } catch (Exception  e) {
                        //ignore
                    }
                }

            });
        }
        // Projector row, stored under "proj"; failures are swallowed as in the TV row.
        if(roomState.getProj() != null && !roomState.getProj().equals("")) {
            View v = rootView.findViewById(R.id.projrow);
            v.setVisibility(View.VISIBLE);
            View v2 = rootView.findViewById(R.id.projlinerow);
            v2.setVisibility(View.VISIBLE);
            TextView text = (TextView)rootView.findViewById(R.id.projonrowtext);
            String message  = "Projector - " + roomState.getProj();
            text.setText(message);
            ImageButton selectorButton = (ImageButton)rootView.findViewById(R.id.projselector);
            selectorButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v){
                    try {
                        Intent i = new Intent(container.getContext(), IRSceneSequencer.class);
                        i.putExtra("sequence", readDeviceState("proj"));
                        i.putExtra("sceneId", roomState.getSceneId());
                        i.putExtra("deviceId", roomState.getDeviceId());
                        i.putExtra("label", roomState.getProj());
                        i.putExtra("irtarget", "proj");
                        startActivity(i);
                    } catch (Exception  e) {
                        //ignore
                    }
                }

            });
        }
        // Multimedia row, stored under "multi", with mmdselector as its button.
        if(roomState.getMulti() != null && !roomState.getMulti().equals("")) {
            View v = rootView.findViewById(R.id.multirow);
            v.setVisibility(View.VISIBLE);
            View v2 = rootView.findViewById(R.id.multilinerow);
            v2.setVisibility(View.VISIBLE);
            TextView text = (TextView)rootView.findViewById(R.id.multionrowtext);
            String message  = "Multimedia - " + roomState.getMulti();
            text.setText(message);
            ImageButton selectorButton = (ImageButton)rootView.findViewById(R.id.mmdselector);
            selectorButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v){
                    try {
                        Intent i = new Intent(container.getContext(), IRSceneSequencer.class);
                        i.putExtra("sequence", readDeviceState("multi"));
                        i.putExtra("sceneId", roomState.getSceneId());
                        i.putExtra("deviceId", roomState.getDeviceId());
                        i.putExtra("label", roomState.getMulti());
                        i.putExtra("irtarget", "multi");
                        startActivity(i);
                    } catch (Exception  e) {
                        //ignore
                    }
                }

            });
        }
        // Screen row, stored under "scr", with screenselector as its button.
        if(roomState.getScr() != null && !roomState.getScr().equals("")) {
            View v = rootView.findViewById(R.id.scrrow);
            v.setVisibility(View.VISIBLE);
            View v2 = rootView.findViewById(R.id.scrlinerow);
            v2.setVisibility(View.VISIBLE);
            TextView text = (TextView)rootView.findViewById(R.id.scronrowtext);
            String message  = "Screen - " + roomState.getScr();
            text.setText(message);
            ImageButton selectorButton = (ImageButton)rootView.findViewById(R.id.screenselector);
            selectorButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v){
                    try {
                        Intent i = new Intent(container.getContext(), IRSceneSequencer.class);
                        i.putExtra("sequence", readDeviceState("scr"));
                        i.putExtra("sceneId", roomState.getSceneId());
                        i.putExtra("deviceId", roomState.getDeviceId());
                        i.putExtra("label", roomState.getScr());
                        i.putExtra("irtarget", "scr");
                        startActivity(i);
                    } catch (Exception  e) {
                        //ignore
                    }
                }

            });
        }

        return rootView;
    }

    /**
     * Runs at startup and on each return, such as coming back from the sequencer. A non-empty trig
     * names the key to save. trig is not reset here, so every later resume writes multiConf under
     * that key again.
     */
    @Override
    public void onResume()
    {  // After a pause OR at startup
        super.onResume();
        Log.e("got data", IRBlastConfHolder.multiConf);
        if(!IRBlastConfHolder.trig.equals("")) {
            try {
                // A failure, such as stored state that is not valid JSON, is swallowed, and
                // nothing is saved.
                writeDeviceState(IRBlastConfHolder.trig, IRBlastConfHolder.multiConf);
            } catch (Exception  e) {
                //ignore
            }
        }
    }

    /**
     * Must be called before the view is created; onCreateView and both state helpers read this
     * field.
     */
    public void setRoomState(RoomState roomState) {
        this.roomState = roomState;
    }

    /**
     * Returns the value stored under the key for this device in the scene, or "" when the scene
     * has no devices or none match. A stored state without the key yields ""; one that is not
     * valid JSON throws JSONException.
     */
    private String readDeviceState(String type) throws JSONException {
        List<Device> deviceList = StorageHandler.getInstance().getSceneStorage().getDevices(roomState.getSceneId());
        if(deviceList != null) {
            for (Device device : deviceList) {
                // Only the first scene entry with this device id is read, while writeDeviceState
                // updates every matching entry.
                if(roomState.getDeviceId().equals(device.getDeviceId())) {
                    String device_state = device.getDeviceState();
                    JSONObject jdevice_state = new JSONObject(device_state);
                    return jdevice_state.optString(type, "");
                }
            }
        }
        return "";
    }

    /**
     * Stores value under key type in the scene's saved state for this device, then writes the
     * scene's device list back through the scene storage. Each entry whose device id matches is
     * updated. If a state involved is not valid JSON, JSONException is thrown and setDevices is
     * not reached.
     */
    private void writeDeviceState(String type, String value) throws JSONException {
        // Stays true until a matching entry is found; this decides whether a new entry is added.
        boolean newScene = true;
        List<Device> deviceList = StorageHandler.getInstance().getSceneStorage().getDevices(roomState.getSceneId());
        if(deviceList != null) {
            for (Device device : deviceList) {
                if (roomState.getDeviceId().equals(device.getDeviceId())) {
                    String device_state = device.getDeviceState();
                    JSONObject jdevice_state = new JSONObject(device_state);
                    jdevice_state.put(type, value);
                    device.setDeviceState(jdevice_state.toString());
                    newScene = false;
                }
            }
        }
        // When the scene has no entry for this device, one is built from the device's own state.
        // It is then added to the scene's list, or to a new list when the scene has none.
        if(newScene) {
            Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(roomState.getDeviceId());
            String device_state = device.getDeviceState();
            JSONObject jdevice_state = new JSONObject(device_state);
            // All six target keys start empty, so a later read of any other target returns ""
            // rather than a value from the device's own state. The key being saved is then set
            // last; for type "tv", every key but "tv" ends up as "".
            jdevice_state.put("tv", "");
            jdevice_state.put("ac", "");
            jdevice_state.put("cable", "");
            jdevice_state.put("proj", "");
            jdevice_state.put("multi", "");
            jdevice_state.put("scr", "");
            jdevice_state.put(type, value);
            device.setDeviceState(jdevice_state.toString());
            if(deviceList == null) {
                deviceList = new ArrayList<Device>();
            }
            // Adds the device object as fetched from device storage, carrying the state set just
            // above.
            deviceList.add(device);
        }
        // Writes back the scene's list, with entries updated in place or with this device added.
        StorageHandler.getInstance().getSceneStorage().setDevices(roomState.getSceneId(), deviceList);
    }
}
