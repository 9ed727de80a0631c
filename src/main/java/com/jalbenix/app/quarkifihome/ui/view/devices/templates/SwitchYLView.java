/*
 * Edits a single name stored under "switch_1" for a device. The constructor inflates a one-field
 * template into the activity's extra-info container, shows the stored value and registers a
 * validator chain for the field; getDeviceExtraInfo writes the field back under "switch_1" and
 * validateDeviceExtraInfo runs the chain.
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

public class SwitchYLView implements DeviceExtraView {

    private TableLayout tableLayout;
    private List<InputValidator> inputValidators = new ArrayList<>();

    public SwitchYLView(Device device,
                        AppCompatActivity activity,
                        TextView deviceNameText,
                        Spinner deviceNodeSpin) {

        LinearLayout deviceExtraInfoContainer = activity.findViewById(R.id.device_extra_info_container);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        tableLayout = (TableLayout) layoutInflater.inflate(R.layout.tmpl_switch_yl, null);
        deviceExtraInfoContainer.addView(tableLayout);
        try {
            String templateString = device.getDeviceInfo();
            // Only the exact text "{}" gets this default, so such a device shows "smart lock"; the
            // "Lock_Name" placeholder stays only when valid JSON lacks "switch_1", e.g. {"x":1}.
            if (templateString.equals("{}")) {
                templateString = " " +
                        "{\'switch_1\':\'smart lock\'}";
            }
            JSONObject jsonObject = new JSONObject(templateString);
            // The placeholder and the chain are in place before getString, so a missing key still
            // leaves a validated field; malformed JSON throws at the parse instead, leaving the
            // template's own text and no chain.
            String value;
            ((EditText) tableLayout.findViewById(R.id.switch_1_text)).setText("Lock_Name");
            inputValidators.add(
                    ValidateInputs
                            .validate((TextView) tableLayout.findViewById(R.id.switch_1_text))
                            .addValidator(new EmptyTextValidator())
                            .addValidator(new TextMinLengthValidator(0))
                            .addValidator(new TextMaxLengthValidator(20))
                            .addValidator(new TextFormatValidator())
            );
            // E.g. {"switch_1":"Front door"} shows "Front door"; a value over 20 characters is
            // shown but fails the maximum-length check.
            value= jsonObject.getString("switch_1");
            ((EditText) tableLayout.findViewById(R.id.switch_1_text)).setText(value);
        } catch (JSONException e) {
            Log.e("SWITCHmod1 ex", "error in forming json"+e.getMessage());
        }

    }

    @Override
    public String getDeviceExtraInfo() {
        JSONObject tempJsonObject = new JSONObject();
        try {
            // Only "switch_1" is written, read from a field that must be an EditText; other stored
            // keys are dropped.
            tempJsonObject.put("switch_1", ((EditText) tableLayout.findViewById(R.id.switch_1_text)).getText());
        }catch (JSONException e) {
            Log.e("SWITCHmod1 ex", "error in forming json"+e.getMessage());
        }
        return  tempJsonObject.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        // Returns true when the chain passes or was never registered; a failing field is focused
        // and false is returned.
        boolean isValidated = true;
        for (InputValidator inputValidator : inputValidators) {
            if(!inputValidator.isValid()) {
                // Move focus to invalid input
                inputValidator.getInput().requestFocus();
                isValidated = false;
            }
        }
        return isValidated;
    }

}
