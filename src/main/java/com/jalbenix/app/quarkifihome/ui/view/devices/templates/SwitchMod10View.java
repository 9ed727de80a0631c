/*
 * Builds the editable name panel for a device with six switches and two dimmers, and turns it back
 * into device info. The constructor inflates the template into the activity's extra-info container
 * and parses the device's JSON info. For each recognised key it writes the value into the matching
 * field and registers a validator chain for that field. getDeviceExtraInfo reads all eight fields
 * back into a JSON object under the same names, and validateDeviceExtraInfo runs only the chains
 * the constructor registered, so the constructor must run first.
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

public class SwitchMod10View implements DeviceExtraView {

    /**
     * Root of the inflated template. Both later methods look up the eight text fields through it,
     * so it must be the same view the constructor filled.
     */
    private TableLayout templateView;
    /**
     * Holds one validator chain per field whose key was found in the info, in the order the keys
     * were read. Fields whose key is missing get no chain and are never validated.
     */
    private List<InputValidator> validators = new ArrayList<>();

    /**
     * The activity must already contain a LinearLayout with id device_extra_info_container, or the
     * cast or addView fails before any field is filled.
     */
    public SwitchMod10View(Device device, AppCompatActivity activity, TextView devicemin1, Spinner devicemin2) {
        LinearLayout deviceExtraInfoContainer = (LinearLayout) activity
                .findViewById(R.id.device_extra_info_container);

        // Inflated with no parent, so the template root's layout attributes are not applied until
        // addView attaches it to the container.
        templateView = (TableLayout) LayoutInflater.from(activity)
                .inflate(R.layout.tmpl_switch_mod10, null);
        deviceExtraInfoContainer.addView(templateView);

        // Declared final with literal values so they are compile-time constants, which the case
        // labels of the switch below require.
        final String switchs_0 = "switch_1";
        final String switchs_1 = "switch_2";
        final String switchs_2 = "switch_3";
        final String switchs_3 = "switch_4";
        final String switchs_4 = "switch_5";
        final String switchs_5 = "switch_6";
        final String dimmer_0 = "dimmer_1";
        final String dimmer_1 = "dimmer_2";
        try {
            // Must not be null: equals is called on it and only JSONException is caught below.
            String info = device.getDeviceInfo();
            // Empty info is replaced by a default that maps every key to its own name, so a new
            // device shows switch_1 in the first field and all eight fields get chains. The
            // lenient org.json parser accepts the single quotes.
            if (info.equals("{}")) {
                info = "{'"+switchs_0+"':'"+switchs_0+"','"+switchs_1+"':'"+switchs_1+"','"+switchs_2+"':'"+switchs_2+"','"+switchs_3+"':'"+switchs_3+"','"+switchs_4+"':'"+switchs_4+"','"+switchs_5+"':'"+switchs_5+"','"+dimmer_0+"':'"+dimmer_0+"','"+dimmer_1+"':'"+dimmer_1+"'}";
            }

            // Malformed info throws JSONException here and skips the whole loop, so every field
            // keeps its layout text and the validator list stays empty.
            JSONObject userjson = new JSONObject(info);
            Iterator<String> keys = userjson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                // Any value type is turned into text, so {'switch_1':5} puts 5 in the first field.
                // If reading the value fails, the key name is shown instead.
                try{
                    value = String.valueOf(userjson.get(key));
                }
                catch (Exception ex){
                    value = key;
                }
                // Keys other than the eight names fall through with no effect, and
                // getDeviceExtraInfo writes only the eight names, so unknown keys are not kept on
                // save.
                switch (key) {
                    case switchs_0: {
                        ((TextView) templateView.findViewById(R.id.switch_1_text)).setText(value);
                        // Every field gets the same chain: empty check, minimum length 0, maximum
                        // length 20 and format check. The chain is bound to the field's view,
                        // which getInput later returns for focusing.
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_1_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switchs_1: {
                        ((TextView) templateView.findViewById(R.id.switch_2_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_2_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switchs_2: {
                        ((TextView) templateView.findViewById(R.id.switch_3_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_3_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switchs_3: {
                        ((TextView) templateView.findViewById(R.id.switch_4_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_4_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switchs_4: {
                        ((TextView) templateView.findViewById(R.id.switch_5_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_5_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switchs_5: {
                        ((TextView) templateView.findViewById(R.id.switch_6_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_6_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case dimmer_0: {
                        ((TextView) templateView.findViewById(R.id.dimmer_1_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.dimmer_1_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case dimmer_1: {
                        ((TextView) templateView.findViewById(R.id.dimmer_2_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.dimmer_2_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // Only logged; the panel stays attached to the container with whatever it holds at
            // this point.
            Log.e("SWITCHmod6 ex", "error in forming json" + e.getMessage());
        }
    }

    @Override
    public String getDeviceExtraInfo() {
        // Writes all eight fields every time, including ones the constructor never filled, so
        // saved info always has all eight keys.
        JSONObject json = new JSONObject();
        try {
            // Each field must be an EditText in the layout, or the cast fails. The Editable is
            // stored, and toString writes its current text as a JSON string.
            json.put("switch_1", ((EditText)templateView.findViewById(R.id.switch_1_text)).getText());
            json.put("switch_2", ((EditText)templateView.findViewById(R.id.switch_2_text)).getText());
            json.put("switch_3", ((EditText)templateView.findViewById(R.id.switch_3_text)).getText());
            json.put("switch_4", ((EditText)templateView.findViewById(R.id.switch_4_text)).getText());
            json.put("switch_5", ((EditText)templateView.findViewById(R.id.switch_5_text)).getText());
            json.put("switch_6", ((EditText)templateView.findViewById(R.id.switch_6_text)).getText());
            json.put("dimmer_1", ((EditText)templateView.findViewById(R.id.dimmer_1_text)).getText());
            json.put("dimmer_2", ((EditText)templateView.findViewById(R.id.dimmer_2_text)).getText());

        } catch (JSONException e) {
            // put only fails on a null key or a non-finite number, neither of which occurs here.
            // If this branch is reached, the keys put so far are still returned.
            Log.e("SWITCHmod6 ex", "error in forming json" + e.getMessage());
        }
        return json.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        // Runs every chain rather than stopping at the first failure. An empty list, as after a
        // parse error, returns true.
        boolean isValid = true;
        for (InputValidator validator : validators) {
            if (!validator.isValid()) {
                // Each failing field requests focus in list order, so the last failing one keeps
                // the focus.
                validator.getInput().requestFocus();
                isValid = false;
            }
        }
        return isValid;
    }

}
