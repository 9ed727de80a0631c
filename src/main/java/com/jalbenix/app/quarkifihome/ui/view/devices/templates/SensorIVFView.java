/*
 * Shows two seek bars, weight and threshold, each mirrored into a text field as "<progress> ml",
 * and stores their values in the device info JSON. The constructor inflates the template into the
 * activity's extra-info container and wires the listeners. It then loads the saved values, falling
 * back to 500 and 100 when the info is "{}". getDeviceExtraInfo reads only the seek bars, so the
 * text fields are display only and are never read back.
 */
package com.jalbenix.app.quarkifihome.ui.view.devices.templates;

import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.validation.InputValidator;
import com.jalbenix.app.quarkifihome.ui.view.devices.intf.DeviceExtraView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorIVFView implements DeviceExtraView {
    private TableLayout settingsTable;
    private List<InputValidator> validators = new ArrayList<>();

    public SensorIVFView(Device mDevice, AppCompatActivity act, TextView view, Spinner spin) {
        LinearLayout extInfoContainer = (LinearLayout) act.findViewById(R.id.device_extra_info_container);

        LayoutInflater inflater = LayoutInflater.from(act);
        settingsTable = (TableLayout) inflater.inflate(R.layout.tmpl_sensor_ivf, null);
        // Store Layout element in main container
        extInfoContainer.addView(settingsTable);
        SeekBar seekBar1 = (SeekBar) settingsTable.findViewById(R.id.seekweight);
        SeekBar seekBar2 = (SeekBar) settingsTable.findViewById(R.id.seekthreshold);
        // Listeners are attached before the saved values are applied, so setProgress below fires
        // them whenever the progress changes, and the text then follows the bar's value, including
        // any clamping to the bar's range.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                ((EditText) settingsTable.findViewById(R.id.weight_text)).setText(""+progress+" ml");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                ((EditText) settingsTable.findViewById(R.id.threshold_text)).setText(""+progress+" ml");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Prepare Screen
        Device newDevice = mDevice;
        String devInfo = newDevice.getDeviceInfo();
        try {
            if (devInfo.equals("{}")) {
                // The org.json tokenizer accepts single-quoted strings, so this default parses to
                // weight "500" and threshold "100".
                devInfo = "{'weight':'500','threshold':'100'}";
            }
            JSONObject inp = new JSONObject(devInfo);
            ((EditText) settingsTable.findViewById(R.id.weight_text)).setText("500 ml");
            String field = "weight";
            // Weight uses the opt accessors, so a missing or non-numeric weight falls back instead
            // of throwing; e.g. {"weight":"abc"} first shows "abc ml" and then gives the bar 500.
            String value = inp.optString(field, "500");
            ((EditText) settingsTable.findViewById(R.id.weight_text)).setText(value+" ml");
            seekBar1.setProgress(inp.optInt(field, 500));
            inp = new JSONObject(devInfo);
            ((EditText) settingsTable.findViewById(R.id.threshold_text)).setText("100 ml");
            field = "threshold";
            // Threshold uses getString and getInt, which throw when the key is missing, so
            // {"weight":300} sets the weight and then jumps to the catch, leaving "100 ml" in the
            // threshold text and the bar as it was.
            value = inp.getString(field);
            ((EditText) settingsTable.findViewById(R.id.threshold_text)).setText(value+" ml");
            seekBar2.setProgress(inp.getInt(field));

        } catch (JSONException ex) {
            Log.e("SWITCHmod1 ex", "error in forming json"+ex.getMessage());
        }
    }


    @Override
    public String getDeviceExtraInfo() {
        JSONObject deviceInfoJson = new JSONObject();
        try {
            deviceInfoJson.put("weight", ((SeekBar) settingsTable.findViewById(R.id.seekweight)).getProgress());
            // Progress values go in as numbers, e.g. {"weight":500,"threshold":100}, while the
            // constructor's default uses strings; optInt and getInt read either form.
            deviceInfoJson.put("threshold", ((SeekBar) settingsTable.findViewById(R.id.seekthreshold)).getProgress());
        } catch (JSONException ex) {
            Log.e("ivfsensor ex", "error in forming json"+ex.getMessage());
        }
        return deviceInfoJson.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        // validators is never filled in this class, so this returns true.
        boolean allOk = true;
        for (InputValidator validator: validators) {
            if (!validator.isValid()) {
                validator.getInput().requestFocus();
                allOk = false;
            }
        }
        return allOk;
    }
}
