/*
 * Shows and edits the names of a two-switch device. The constructor inflates the template into the
 * activity's extra-info container and then handles switch_1 and switch_2 in turn. For each, it
 * puts the key name in the field, registers the field's validator chain and overwrites the name
 * with the value from the device's JSON info. getDeviceExtraInfo writes both fields back under the
 * same keys, and validateDeviceExtraInfo runs every registered chain.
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

public class SwitchMod2View implements DeviceExtraView {

    private TableLayout templateView;
    /**
     * One chain per field reached before any parse error, in switch_1, switch_2 order.
     */
    private List<InputValidator> validators = new ArrayList<>();

    public SwitchMod2View(Device device, AppCompatActivity activity, TextView deviceExtra1, Spinner deviceExtra2) {
        LinearLayout deviceExtraInfoContainer = (LinearLayout) activity
                .findViewById(R.id.device_extra_info_container);

        templateView = (TableLayout) LayoutInflater.from(activity)
                .inflate(R.layout.tmpl_switch_mod2, null);
        deviceExtraInfoContainer.addView(templateView);

        try {
            String info = device.getDeviceInfo();
            String switch1 = "switch_1";
            String switch2 = "switch_2";
            // Empty info becomes a default mapping each key to its own name, which the lenient
            // org.json parser reads despite the single quotes. A null info fails on equals because
            // only JSONException is caught.
            if (info.equals("{}")) {
                info = "{'"+switch1+"':'"+switch1+"','"+switch2+"':'"+switch2+"'}";
            }

            // Malformed info throws here, before either field is touched, so both fields keep the
            // layout text and no chain is registered.
            JSONObject json = new JSONObject(info);

            ((EditText) templateView.findViewById(R.id.switch_1_text)).setText(switch1);
            validators.add(ValidateInputs.validate((TextView)
                    templateView.findViewById(R.id.switch_1_text))
                    .addValidator(new EmptyTextValidator())
                    .addValidator(new TextMinLengthValidator(0))
                    .addValidator(new TextMaxLengthValidator(20))
                    .addValidator(new TextFormatValidator()));
            // If switch_1 is absent, its field keeps "switch_1", and its validator is already
            // registered.
            String switch1_v = json.optString(switch1, switch1);
            ((EditText) templateView.findViewById(R.id.switch_1_text)).setText(switch1_v);

            json = new JSONObject(info);
            ((EditText) templateView.findViewById(R.id.switch_2_text)).setText(switch2);
            validators.add(ValidateInputs.validate((TextView)
                    templateView.findViewById(R.id.switch_2_text))
                    .addValidator(new EmptyTextValidator())
                    .addValidator(new TextMinLengthValidator(0))
                    .addValidator(new TextMaxLengthValidator(20))
                    .addValidator(new TextFormatValidator()));
            // Unlike switch_1, a missing switch_2 throws JSONException. The catch leaves
            // "switch_2" in the field, with its chain already registered.
            String switch2_v = json.getString(switch2);
            ((EditText) templateView.findViewById(R.id.switch_2_text)).setText(switch2_v);

        } catch (JSONException e) {
            Log.e("SWITCHmod1 ex", "error in forming json" + e.getMessage());
        }

    }


    @Override
    public String getDeviceExtraInfo() {
        JSONObject json = new JSONObject();
        try {
            // Both fields must be EditText views. Each Editable is written as its current text, so
            // saved info always has both keys.
            json.put("switch_1", ((EditText) templateView.findViewById(R.id.switch_1_text)).getText());
            json.put("switch_2", ((EditText) templateView.findViewById(R.id.switch_2_text)).getText());

        } catch (JSONException e) {
            Log.e("SWITCHmod1 ex", "error in forming json" + e.getMessage());
        }
        return json.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        boolean isValid = true;
        // All chains run. If both fields fail, each requests focus in turn and switch_2 ends up
        // with it.
        for (InputValidator validator : validators) {
            if (!validator.isValid()) {
                validator.getInput().requestFocus();
                isValid = false;
            }
        }
        return isValid;
    }

}
