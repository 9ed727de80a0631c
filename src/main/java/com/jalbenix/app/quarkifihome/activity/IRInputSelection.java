/*
 * Edits the ordered list of infrared steps a device runs in a scene, such as appliance commands
 * and timer waits. inflate finds the device, first in SceneConfHolder.sceneDevices, then in the
 * scene's stored devices, then in device storage. It parses the saved steps into IREntry objects,
 * sorts them by order and draws one card each through refresh. Menu items open remote screens for
 * the appliances listed in the device info, and onResume adds the step string IRBlastConfHolder
 * carries. saveConfig packs the entries into a JSON object of "*"-joined value-wait-order triples
 * and leaves the device in SceneConfHolder.device before closing.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.IREntry;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class IRInputSelection extends AppCompatActivity {

    private String deviceId;
    private List<IREntry> entries;
    private IRInputSelection.RemoveEntryListener removeListener;
    private JSONObject irJson;
    private String sceneId;
    /**
     * True when the device came from a scene list rather than plain device storage; it decides
     * whether saved steps are loaded and whether saveConfig updates that object or a copy.
     */
    private boolean fromSceneDevices = false;
    private Device device = null;
    /**
     * Steps already saved for this device in the scene, keyed like irJson; it is an empty object
     * when the device is not yet in the scene.
     */
    private JSONObject storedState;

    private void buildStateJson() {

        // A fresh object on each call, so saving twice does not repeat steps.
        irJson = new JSONObject();
        for (IREntry e : entries) {

            try {
                String k = e.getKey();
                // isNull is true for a missing key, so a key's first entry starts its string and
                // later ones are appended after "*". For example, tv power with wait 2 and order
                // 0, then tv mute with wait 0 and order 3, gives "power-2-0*mute-0-3". List order
                // decides the order inside each string.
                if (irJson.isNull(k)) {
                    irJson.put(k, e.getValue() + "-" + e.getWaitTime()+"-"+e.getOrder());
                } else {
                    String s = irJson.getString(k) + "*" + e.getValue() + "-" + e.getWaitTime()+"-"+e.getOrder();
                    irJson.put(k, s);
                }
            } catch (JSONException je) {
                Log.e("json error", je.getMessage());
            }

        }

    }

    private void inflate() {
        List<Device> sceneDevices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneId);
        // First match wins: the in-memory scene list is checked by exact id, then the stored scene
        // list case-insensitively, and either match sets fromSceneDevices.
        if (device == null && SceneConfHolder.sceneDevices.size() > 0) {
            for (Device d : SceneConfHolder.sceneDevices) {
                if (d.getDeviceId().equals(deviceId)) {
                    device = d;
                    fromSceneDevices = true;
                    break;
                }
            }
        }
        if (sceneDevices != null && device == null) {
            for (Device d : sceneDevices) {
                if (d.getDeviceId().equalsIgnoreCase(deviceId)) {
                    device = d;
                    fromSceneDevices = true;
                    break;
                }
            }
        }
        if (device == null) {
            // A device found only in device storage is treated as not yet in the scene.
            device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        }
        try {
            // Any failure in this block, from a null device to bad JSON, is caught below and skips
            // the sort and refresh.
            Device d = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
            JSONObject icon = new JSONObject(device.getDeviceInfo());
            // validates the stored device state
            new JSONObject(d.getDeviceState());
            // a device not yet in the scene has no saved steps; its own state is no step
            storedState = new JSONObject(fromSceneDevices ? device.getDeviceStateR() : "{}");

            // Each key of the device info is an appliance whose saved step string, or "" if none,
            // is parsed; "" yields no entries.
            Iterator<String> it = icon.keys();
            String tmr = "tmr";
            // Timer steps are read separately, since the loop below only visits keys of the device
            // info.
            if (!storedState.isNull(tmr)) {
                addEntries(tmr, storedState.getString(tmr));
            }
            while (it.hasNext()) {
                String m = it.next();

                String s = storedState.isNull(m) ? "" : storedState.getString(m);

                addEntries(m, s);
            }

            // Orders are compared as integers, so "10" sorts after "9"; a non-numeric order throws
            // here, and the catch skips refresh.
            Collections.sort(entries, new Comparator<IREntry>() {
                @Override
                public int compare(IREntry e1, IREntry e2) {
                    return Integer.compare(Integer.parseInt(e1.getOrder()), Integer.parseInt(e2.getOrder()));
                }
            });


            refresh();
        } catch (Exception je) {
            Log.e("json error", je.getMessage());
        }
    }

    private void refresh() {
        LinearLayout l = (LinearLayout) findViewById(R.id.irsholder);
        // Cleared first because each card is found by its position among the children.
        l.removeAllViews();
        int index = 0;
        for (IREntry m : entries) {

            String icon = m.getKey();
            // With a non-null root, inflate attaches the card to l and returns l itself, so
            // getChildAt(index) is the card just added.
            LinearLayout ll = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.device_select_scene_ir, l);

            CardView cc = (CardView) ll.getChildAt(index);
            index++;
            // The card's children are, in order: icon button, title, value text and remove button.
            ImageButton ii = (ImageButton) cc.getChildAt(0);
            TextView txt = (TextView) cc.getChildAt(1);
            TextView txt2 = (TextView) cc.getChildAt(2);
            if (icon.equals("ac")) {
                String mm=m.getValue();
                // An AC value containing "true" shows OFF; otherwise the last ":"-separated token
                // is shown as degrees, so "x:24" gives "ON 24 Deg C".
                if(mm.contains("true")){
                    txt2.setText("OFF");
                }
                else{
                    StringTokenizer t = new StringTokenizer(mm, ":");
                    String degree="";
                    while (t.hasMoreTokens()) {
                        degree = t.nextToken();
                    }
                    txt2.setText("ON "+degree+" Deg C");
                }

            } else
                txt2.setText(m.getValue().toUpperCase());
            ImageButton remEntry = (ImageButton) cc.getChildAt(3);
            // The remove button carries the step's order, which RemoveEntryListener matches
            // against.
            remEntry.setTag(m.getOrder());
            remEntry.setOnClickListener(removeListener);

            // Keys without a case keep the layout's default icon and title.
            switch (icon) {
                case "ac":
                    ii.setImageResource(R.drawable.ic_picture_in_picture_orange_500_36dp);
                    txt.setText("AC");
                    break;
                case "tv":
                    ii.setImageResource(R.drawable.ic_tv_orange_500_36dp);
                    txt.setText("TV");
                    break;
                case "multi":
                    ii.setImageResource(R.drawable.ic_tv_orange_500_36dp);
                    txt.setText("AVR");
                    break;
                case "cable":
                    ii.setImageResource(R.drawable.ic_live_tv_orange_500_36dp);
                    txt.setText("Set Top Box");
                    break;
                case "proj":
                    ii.setImageResource(R.drawable.ic_projector_orange_500_36dp);
                    txt.setText("Projector");
                    break;
                case "scr":
                    ii.setImageResource(R.drawable.ic_live_tv_orange_500_36dp);
                    txt.setText("Screen");
                    break;
                case "tmr":
                    ii.setImageResource(R.drawable.ic_timer_orange_500_36dp);
                    txt.setText("Timer");
                    // Replaces the value text set above with the value followed by " Secs".
                    txt2.setText(m.getValue().toUpperCase() + " Secs");
                    break;

            }


        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_input_selection);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        sceneId = intent.getStringExtra("sceneId");

        // These must exist before inflate, which fills entries and attaches removeListener to each
        // card.
        removeListener = new RemoveEntryListener();
        irJson = new JSONObject();
        entries = new ArrayList<>();
        inflate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scene_ir_setup_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Device info is read from storage on each selection to check which remotes have a
            // value.
            Device d = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
            JSONObject icon = new JSONObject(d.getDeviceInfo());
            Intent intent = null;
            switch (item.getItemId()) {
                case R.id.save_form:
                    saveConfig();
                    break;
                case android.R.id.home:
                    finish();
                    break;
                case R.id.add_ac:
                    // A remote screen opens only when the device info has a non-empty value for
                    // that appliance; the timer screen opens unconditionally.
                    if (!icon.isNull("ac") && !icon.getString("ac").isEmpty()) {
                        intent = new Intent(this, ACRemoteView.class);
                        intent.putExtra("action", "CONFIG");
                        intent.putExtra("deviceId", deviceId);
                        startActivity(intent);
                    }
                    break;
                case R.id.add_tmr:
                    intent = new Intent(this, TimerScene.class);
                    intent.putExtra("action", "CONFIG");
                    intent.putExtra("deviceId", deviceId);
                    startActivity(intent);
                    break;
                case R.id.add_cable:
                    if (!icon.isNull("cable") && !icon.getString("cable").isEmpty()) {
                        intent = new Intent(this, STBRemoteView.class);
                        intent.putExtra("action", "CONFIG");
                        intent.putExtra("deviceId", deviceId);
                        startActivity(intent);
                    }
                    break;
                case R.id.add_multi:
                    if (!icon.isNull("multi") && !icon.getString("multi").isEmpty()) {
                        intent = new Intent(this, MultimediaRemoteView.class);
                        intent.putExtra("action", "CONFIG");
                        intent.putExtra("deviceId", deviceId);
                        startActivity(intent);
                    }
                    break;
                case R.id.add_tv:
                    if (!icon.isNull("tv") && !icon.getString("tv").isEmpty()) {
                        intent = new Intent(this, TVRemoteView.class);
                        intent.putExtra("action", "CONFIG");
                        intent.putExtra("deviceId", deviceId);
                        startActivity(intent);
                    }
                    break;
                case R.id.add_scr:
                    if (!icon.isNull("scr") && !icon.getString("scr").isEmpty()) {
                        intent = new Intent(this, ScreenRemoteView.class);
                        intent.putExtra("action", "CONFIG");
                        intent.putExtra("deviceId", deviceId);
                        startActivity(intent);
                    }
                    break;
                case R.id.add_proj:
                    if (!icon.isNull("proj") && !icon.getString("proj").isEmpty()) {
                        intent = new Intent(this, ProjectorRemoteView.class);
                        intent.putExtra("action", "CONFIG");
                        intent.putExtra("deviceId", deviceId);
                        startActivity(intent);
                    }
                    break;
            }
        } catch (JSONException e) {
            Log.e("json error", e.getMessage());
        }

        // Every item, including unknown ones and those skipped by a check, is reported as handled.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Device d = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        try {
            JSONObject icon = new JSONObject(d.getDeviceInfo());
            Iterator<String> it = icon.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Appliances with a missing or empty value are skipped, so their menu items keep
                // their default visibility.
                if (icon.isNull(key) || icon.getString(key).isEmpty()) {
                    continue;
                }
                int index = -1;
                // Maps each appliance key to a slot, and the second switch shows the matching
                // item. Unknown keys stay at -1 and show nothing, and items are only made visible
                // here, never hidden.
                switch (key) {
                    case "ac":
                        index = 0;
                        break;
                    case "tv":
                        index = 1;
                        break;
                    case "cable":
                        index = 2;
                        break;
                    case "multi":
                        index = 3;
                        break;
                    case "proj":
                        index = 4;
                        break;
                    case "scr":
                        index = 5;
                        break;
                }

                switch (index) {
                    case 0:
                        menu.findItem(R.id.add_ac).setVisible(true);
                        break;
                    case 1:
                        menu.findItem(R.id.add_tv).setVisible(true);
                        break;
                    case 2:
                        menu.findItem(R.id.add_cable).setVisible(true);
                        break;
                    case 3:
                        menu.findItem(R.id.add_multi).setVisible(true);
                        break;
                    case 4:
                        menu.findItem(R.id.add_proj).setVisible(true);
                        break;
                    case 5:
                        menu.findItem(R.id.add_scr).setVisible(true);
                        break;
                }
            }
        } catch (Exception je) {
            Log.e("json error", je.getMessage());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty string left in IRBlastConfHolder is parsed under its trig key. The holder is
        // then cleared so the same steps are not added again on the next resume.
        if (!IRBlastConfHolder.multiConf.isEmpty()) {
            addEntries(IRBlastConfHolder.trig, IRBlastConfHolder.multiConf);
            IRBlastConfHolder.clear();
        }
        // Runs on every resume so steps added this way are drawn; on first start it redraws what
        // inflate already drew.
        refresh();
    }

    private void addEntries(String key,
                            String val) {
        Log.e("ir input logs", "Adding " + key + "   " + val);
        // Parses "*"-separated steps, each "value-wait-order". StringTokenizer drops empty tokens,
        // so "" adds nothing, and a part that itself contains "-" or "*" splits into more tokens.
        StringTokenizer t = new StringTokenizer(val, "*");
        while (t.hasMoreTokens()) {
            String m = t.nextToken();
            IREntry e = new IREntry();
            e.setKey(key);
            StringTokenizer t1 = new StringTokenizer(m, "-");
            if (t1.hasMoreTokens())
                e.setValue(t1.nextToken());
            if (t1.hasMoreTokens())
                e.setWaitTime(t1.nextToken());
            if (t1.hasMoreTokens())
                e.setOrder(t1.nextToken());
            // An order of -1 is replaced by one past the highest order held, and never less than
            // the number of entries already held.
            if (e.getOrder().equals("-1")) {
                e.setOrder(nextOrder());
            }
            entries.add(e);
        }
    }

    /**
     * With orders "0" and "5" held, next starts at the count 2 and ends at 6; non-numeric orders
     * are skipped.
     */
    private String nextOrder() {
        int next = entries.size();
        for (IREntry x : entries) {
            try {
                next = Math.max(next, Integer.parseInt(x.getOrder()) + 1);
            } catch (NumberFormatException ignored) {
            }
        }
        return "" + next;
    }

    private void saveConfig() {
        // Packs all entries into irJson; an empty result is stored as "{ }" rather than "{}".
        buildStateJson();
        // A device found in a scene list is updated in place. Otherwise a new Device is built from
        // the stored one and marked as included, so the stored object keeps its own device state.
        if (fromSceneDevices && device != null) {
            String s = irJson.toString();
            s = s.equalsIgnoreCase("{}") ? "{ }" : s;
            device.setDeviceState(s);
            Log.e("saving data of config", irJson.toString());
            device.setSynchState(0);
            SceneConfHolder.device = device;
        } else {
            if (device != null) {
                String s = irJson.toString();
                s = s.equalsIgnoreCase("{}") ? "{ }" : s;
                Device d = new Device();
                Device dd = device;
                // The synch state reset goes to the looked-up device, not to the copy.
                dd.setSynchState(0);
                d.setExcludeScene(false);
                d.setName(dd.getName());
                d.setDeviceType(dd.getDeviceType());
                d.setDeviceId(dd.getDeviceId());
                d.setDeviceInfo(dd.getDeviceInfo());
                Log.e("saving data of config", irJson.toString());

                d.setDeviceState(s);
                d.setDeviceChangeCounter(dd.getDeviceChangeCounter());
                d.setDeviceLocation(dd.getDeviceLocation());
                SceneConfHolder.device = d;
            }
        }
        // Closes even when no device was found and nothing was placed in SceneConfHolder.
        finish();
    }

    private class RemoveEntryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String s = (String) v.getTag();
                Log.e("entry removal", "total size " + entries.size());
                // Every entry with this order is removed; i-- keeps the loop from skipping the
                // entry that shifts into slot i.
                for (int i = 0; i < entries.size(); i++) {
                    IREntry e = entries.get(i);
                    if (e.getOrder().equals(s)) {

                        entries.remove(i);
                        i--;
                    }
                }
                Log.e("entry removal", "removing entry " + s);
                // The button's parent is its card and the card's parent is the list, so the card
                // is removed directly without a refresh.
                CardView cv = (CardView) v.getParent();
                FrameLayout parent = cv;
                LinearLayout ll = (LinearLayout) cv.getParent();
                ll.removeView(parent);
            } catch (Exception e) {
                Log.e("JSON error", e.getMessage());
            }
        }
    }
}
