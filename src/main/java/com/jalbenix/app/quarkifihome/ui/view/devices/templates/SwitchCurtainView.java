/*
 * Edits the labels of a curtain's two switches in two text fields and saves them as switch_1 and
 * switch_2 in the device info JSON. The constructor inflates the template into the activity's
 * extra-info container, fills each field from the saved JSON and registers one validator chain per
 * field in validators. validateDeviceExtraInfo runs those chains, and getDeviceExtraInfo reads the
 * fields back as typed.
 */
package com.jalbenix.app.quarkifihome.ui.view.devices.templates;

import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.validation.InputValidator;
import com.jalbenix.app.quarkifihome.ui.validation.ValidateInputs;
import com.jalbenix.app.quarkifihome.ui.validation.validators.EmptyTextValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextFormatValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextMaxLengthValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextMinLengthValidator;
import com.jalbenix.app.quarkifihome.ui.view.devices.intf.DeviceExtraView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchCurtainView implements DeviceExtraView {
    private TableLayout settingsTable;
    private List<InputValidator> validators = new ArrayList<>();

    public SwitchCurtainView(Device mDevice, AppCompatActivity act, TextView view, Spinner spin) {
        LinearLayout extInfoContainer = (LinearLayout) act.findViewById(R.id.device_extra_info_container);

        LayoutInflater inflater = LayoutInflater.from(act);
        settingsTable = (TableLayout) inflater.inflate(R.layout.tmpl_switch_curtain, null);
        // Store Layout element in main container
        extInfoContainer.addView(settingsTable);
        // Prepare Screen
        Device newDevice = mDevice;
        String devInfo = newDevice.getDeviceInfo();

        try {
            if (devInfo.equals("{}")) {
                // This default replaces "{}" before parsing, so a device with no saved info shows
                // the texts "switch_1" and "switch_2", not the Open and Close set first.
                devInfo = "{'switch_1':'switch_1','switch_2':'switch_2'}";
            }
            JSONObject inp = new JSONObject(devInfo);
            ((EditText) settingsTable.findViewById(R.id.switch_1_text)).setText("Open");
            // Registered before the lookup. A missing "switch_1" keeps "Open", and the second
            // field still gets its validator and value.
            validators.add(ValidateInputs.validate((TextView) settingsTable.findViewById(R.id.switch_1_text))
                    .addValidator(new EmptyTextValidator())
                    .addValidator(new TextMinLengthValidator(0))
                    .addValidator(new TextMaxLengthValidator(20))
                    .addValidator(new TextFormatValidator())
            );
            String field = "switch_1";
            // optString falls back to "Open", so a missing switch_1 is not an error; e.g.
            // {"switch_2":"Down"} gives Open and Down.
            String value = inp.optString(field, "Open");
            ((EditText) settingsTable.findViewById(R.id.switch_1_text)).setText(value);
            inp = new JSONObject(devInfo);
            ((EditText) settingsTable.findViewById(R.id.switch_2_text)).setText("Close");
            validators.add(ValidateInputs.validate((TextView) settingsTable.findViewById(R.id.switch_2_text))
                    .addValidator(new EmptyTextValidator())
                    .addValidator(new TextMinLengthValidator(0))
                    .addValidator(new TextMaxLengthValidator(20))
                    .addValidator(new TextFormatValidator())
            );
            field = "switch_2";
            // getString throws for a missing switch_2, so {"switch_1":"Up"} shows Up, leaves Close
            // in the second field and logs the exception.
            value = inp.getString(field);
            ((EditText) settingsTable.findViewById(R.id.switch_2_text)).setText(value);

        } catch (JSONException ex) {
            Log.e("SWITCHmod1 ex", "error in forming json"+ex.getMessage());
        }

    }

    @Override
    public String getDeviceExtraInfo() {
        JSONObject deviceInfoJson = new JSONObject();
        try {
            // getText returns the field's Editable, which JSONObject stores as is and writes out
            // as its text in toString, so the result looks like
            // {"switch_1":"Open","switch_2":"Close"}.
            deviceInfoJson.put("switch_1", ((EditText)settingsTable.findViewById(R.id.switch_1_text)).getText());
            deviceInfoJson.put("switch_2",((EditText)settingsTable.findViewById(R.id.switch_2_text)).getText());

        } catch (JSONException ex) {
            Log.e("SWITCHmod1 ex", "error in forming json"+ex.getMessage());
        }
        return deviceInfoJson.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        // Every chain is checked rather than stopping at the first failure, and each failing field
        // requests focus in turn, so the last failing field in list order keeps it; e.g. when both
        // fields fail, this returns false with focus on switch_2.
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
