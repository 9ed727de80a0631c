/*
 * Builds the editable name panel for a four-switch device and turns it back into device info. The
 * constructor inflates the template into the activity's extra-info container and parses the
 * device's JSON info. For each key from switch_1 to switch_4 it finds, it writes the value into
 * the matching field and registers that field's validator chain. getDeviceExtraInfo reads all four
 * fields back under the same keys, and validateDeviceExtraInfo runs only the chains the
 * constructor registered, so the constructor must come first.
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

public class SwitchMod4View implements DeviceExtraView {

    private TableLayout templateView;
    /**
     * One chain per recognised key, in the order the keys were read from the info.
     */
    private List<InputValidator> validators = new ArrayList<>();

    public SwitchMod4View(Device device, AppCompatActivity activity, TextView deviceExtra1, Spinner deviceExtra2) {
        LinearLayout deviceExtraInfoContainer = (LinearLayout) activity
                .findViewById(R.id.device_extra_info_container);

        // Inflated without a parent, then attached by addView. The container id must exist in the
        // activity, or the cast or addView fails.
        templateView = (TableLayout) LayoutInflater.from(activity)
                .inflate(R.layout.tmpl_switch_mod4, null);
        deviceExtraInfoContainer.addView(templateView);

        // Declared final with literal values so they are constants, as the case labels below need.
        final String switch1 = "switch_1";
        final String switch2 = "switch_2";
        final String switch3 = "switch_3";
        final String switch4 = "switch_4";
        try {
            // Must not be null, since equals is called on it and only JSONException is caught.
            String info = device.getDeviceInfo();
            // Empty info is replaced by a default mapping each key to its own name, so a new
            // device shows switch_1 to switch_4 and all four fields get chains. The single quotes
            // are accepted by the lenient org.json parser.
            if (info.equals("{}")) {
                info = "{'"+switch1+"':'"+switch1+"','"+switch2+"':'"+switch2+"','"+switch3+"':'"+switch3+"','"+switch4+"':'"+switch4+"'}";
            }

            // Malformed info throws here and skips the loop: the fields keep the layout text and
            // the list stays empty.
            JSONObject userjson = new JSONObject(info);
            Iterator<String> keys = userjson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                // Any value type is shown as text, so true becomes "true". If reading the value
                // fails, the key name is shown instead.
                try{
                    value = String.valueOf(userjson.get(key));
                }
                catch (Exception ex){
                    value = key;
                }
                // Only the four names are handled. With info {'switch_2':'Lamp','x':'y'}, just the
                // second field shows Lamp and gets a chain; the other fields keep the layout text
                // and are never validated, and x is ignored.
                switch (key) {
                    case switch1: {
                        ((TextView) templateView.findViewById(R.id.switch_1_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_1_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switch2: {
                        ((TextView) templateView.findViewById(R.id.switch_2_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_2_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switch3: {
                        ((TextView) templateView.findViewById(R.id.switch_3_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_3_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                    case switch4: {
                        ((TextView) templateView.findViewById(R.id.switch_4_text)).setText(value);
                        validators.add(ValidateInputs.validate((TextView)
                                templateView.findViewById(R.id.switch_4_text))
                                .addValidator(new EmptyTextValidator())
                                .addValidator(new TextMinLengthValidator(0))
                                .addValidator(new TextMaxLengthValidator(20))
                                .addValidator(new TextFormatValidator()));
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("SWITCHmod6 ex", "error in forming json" + e.getMessage());
        }
    }

    @Override
    public String getDeviceExtraInfo() {
        // All four keys are always written, whether or not they were in the original info, and
        // other keys from it are not kept.
        JSONObject json = new JSONObject();
        try {
            // Each field must be an EditText. The Editable is stored and written out as its
            // current text.
            json.put("switch_1", ((EditText)templateView.findViewById(R.id.switch_1_text)).getText());
            json.put("switch_2", ((EditText)templateView.findViewById(R.id.switch_2_text)).getText());
            json.put("switch_3", ((EditText)templateView.findViewById(R.id.switch_3_text)).getText());
            json.put("switch_4", ((EditText)templateView.findViewById(R.id.switch_4_text)).getText());

        } catch (JSONException e) {
            // Not expected, since put only fails on a null key or a non-finite number. The JSON
            // built so far is still returned.
            Log.e("SWITCHmod6 ex", "error in forming json" + e.getMessage());
        }
        return json.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        boolean isValid = true;
        // Every chain runs. Each failing field requests focus in turn, so the last failing one in
        // list order keeps it, and an empty list returns true.
        for (InputValidator validator : validators) {
            if (!validator.isValid()) {
                validator.getInput().requestFocus();
                isValid = false;
            }
        }
        return isValid;
    }

}
