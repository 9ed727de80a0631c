/*
 * Builds an editable form for five labelled switch fields inside the activity and turns the edits
 * back into JSON. The constructor inflates a table template into the extra-info container and
 * reads the device's stored JSON, or a default that labels each field with its own key. It then
 * fills each matching field and registers a validator for it. getDeviceExtraInfo reads all five
 * fields into a new JSON string. validateDeviceExtraInfo checks only the fields that got a
 * validator, so the constructor must run first.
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchMod5View implements DeviceExtraView {

    /**
     * Root of the inflated template; every field lookup after construction goes through it.
     */
    private TableLayout templateView;
    /**
     * One validator chain per known key found in the device JSON, in the order the keys were read;
     * only the constructor adds to it.
     */
    private List<InputValidator> validators;

    /**
     * The activity must contain the device_extra_info_container layout, or addView below fails
     * with a NullPointerException.
     */
    public SwitchMod5View(Device device, AppCompatActivity context, TextView extraInfoTitle, Spinner roomsSpinner) {
        validators = new ArrayList<>();

        LinearLayout templateContainer = context.findViewById(R.id.device_extra_info_container);

        // Inflated without a parent, so the template root's layout_ attributes are not applied;
        // the container's defaults apply when it is added.
        templateView = (TableLayout) LayoutInflater.from(context).inflate(R.layout.tmpl_switch_mod5, null);
        templateContainer.addView(templateView);

        try {
            // Only the exact text "{}" selects the defaults; anything else is parsed as is. A null
            // from getDeviceInfo throws here, outside what the catch handles.
            String deviceExtraInfo = device.getDeviceInfo().equals("{}") ? "{'switch_1':'switch_1','switch_2':'switch_2','switch_3':'switch_3','switch_4':'switch_4','switch_5':'switch_5'}" : device.getDeviceInfo();

            // Malformed text, such as an empty string, throws here and skips every field: the
            // layout text stays, no validators are added, and validation later returns true.
            JSONObject deviceInfoJSON = new JSONObject(deviceExtraInfo);
            Iterator<String> keys = deviceInfoJSON.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                try {
                    value = String.valueOf(deviceInfoJSON.get(key));
                } catch (Exception ex) {
                    // Falls back to the key name as the label instead of aborting the loop.
                    value = key;
                }

                // Unknown keys are ignored. A known key absent from the JSON leaves its field
                // unvalidated, though getDeviceExtraInfo still reads it.
                switch (key) {
                    case "switch_1":
                        ((TextView) templateView.findViewById(R.id.switch_1_text)).setText(value);
                        // Wraps the view just filled, so the chain checks whatever text the field
                        // holds when validation runs.
                        validators.add(ValidateInputs.validate((TextView) templateView.findViewById(R.id.switch_1_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    case "switch_2":
                        ((TextView) templateView.findViewById(R.id.switch_2_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView) templateView.findViewById(R.id.switch_2_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    case "switch_3":
                        ((TextView) templateView.findViewById(R.id.switch_3_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView) templateView.findViewById(R.id.switch_3_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    case "switch_4":
                        ((TextView) templateView.findViewById(R.id.switch_4_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView) templateView.findViewById(R.id.switch_4_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    case "switch_5":
                        ((TextView) templateView.findViewById(R.id.switch_5_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView) templateView.findViewById(R.id.switch_5_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                }
            }
        } catch (JSONException e) {
            // Only logged, so the constructor returns normally with the fields filled before the
            // failure.
            Log.e("SWITCHmod6 ex", "error in forming json" + e.getMessage());
        }
    }

    @Override
    public String getDeviceExtraInfo() {
        JSONObject data = new JSONObject();

        try {
            // Each id must be an EditText in the template; a ClassCastException would escape
            // because only JSONException is caught.
            data.put("switch_1", ((EditText) templateView.findViewById(R.id.switch_1_text)).getText());
            data.put("switch_2", ((EditText) templateView.findViewById(R.id.switch_2_text)).getText());
            data.put("switch_3", ((EditText) templateView.findViewById(R.id.switch_3_text)).getText());
            data.put("switch_4", ((EditText) templateView.findViewById(R.id.switch_4_text)).getText());
            // All five keys are written every time, even ones the constructor never saw.
            data.put("switch_5", ((EditText) templateView.findViewById(R.id.switch_5_text)).getText());
        } catch (JSONException e) {
            Log.e("SWITCHmod6 ex", "error in forming json" + e.getMessage());
        }

        return data.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        boolean isValid = true;

        // Does not stop at the first failure, so every invalid field requests focus and the last
        // invalid one in list order keeps it.
        for (InputValidator validator : validators) {
            if (!validator.isValid()) {
                validator.getInput().requestFocus();
                isValid = false;
            }
        }

        // True when no validators were registered, as after a parse failure.
        return isValid;
    }
}
