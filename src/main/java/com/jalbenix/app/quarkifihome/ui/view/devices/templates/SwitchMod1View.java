/*
 * Shows and edits the single name of a one-switch device. The constructor inflates the template
 * into the activity's extra-info container, registers a validator chain for its one field and
 * fills the field from the switch_1 entry of the device's JSON info. getDeviceExtraInfo writes the
 * field back under the same key, and validateDeviceExtraInfo runs the chain.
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

public class SwitchMod1View implements DeviceExtraView {

    private TableLayout templateView;

    /**
     * Holds at most one chain, for the switch_1 field; it stays empty if parsing fails.
     */
    private List<InputValidator> validators = new ArrayList<>();

    public SwitchMod1View(Device device, AppCompatActivity activity, TextView deviceExtra1, Spinner deviceExtra2) {

        LinearLayout deviceExtraInfoContainer = (LinearLayout) activity
                .findViewById(R.id.device_extra_info_container);

        templateView = (TableLayout) LayoutInflater.from(activity)
                .inflate(R.layout.tmpl_switch_mod1, null);
        deviceExtraInfoContainer.addView(templateView);

        try {
            String info = device.getDeviceInfo();
            String switch1 = "switch_1";
            // Empty info becomes {'switch_1':'switch_1'}, so a new device shows its key name. The
            // lenient org.json parser accepts the single quotes, and a null info would fail on
            // equals because only JSONException is caught.
            if (info.equals("{}")) {
                info = "{'"+switch1+"':'"+switch1+"'}";
            }

            JSONObject json = new JSONObject(info);

            ((EditText) templateView.findViewById(R.id.switch_1_text)).setText(switch1);
            // Registered before the value is read, so the field is validated even when switch_1 is
            // missing from the info.
            validators.add(ValidateInputs.validate((TextView)
                    templateView.findViewById(R.id.switch_1_text))
                    .addValidator(new EmptyTextValidator())
                    .addValidator(new TextMinLengthValidator(0))
                    .addValidator(new TextMaxLengthValidator(20))
                    .addValidator(new TextFormatValidator()));
            // getString throws JSONException when switch_1 is absent, and the catch then leaves
            // the key name set above in the field. A numeric value is returned as its text.
            String switch1_v = json.getString(switch1);
            ((EditText) templateView.findViewById(R.id.switch_1_text)).setText(switch1_v);

        } catch (JSONException e) {
            // Malformed info fails at parsing, before the field is set or the chain registered, so
            // the layout text stays and validation later passes.
            Log.e("SWITCHmod1 ex", "error in forming json" + e.getMessage());
        }

    }


    @Override
    public String getDeviceExtraInfo() {
        JSONObject json = new JSONObject();
        try {
            String switch1 = "switch_1";
            // The field must be an EditText. Its Editable is written out as its current text.
            json.put(switch1, ((EditText) templateView.findViewById(R.id.switch_1_text)).getText());

        } catch (JSONException e) {
            Log.e("SWITCHmod1 ex", "error in forming json" + e.getMessage());
        }
        return json.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        boolean isValid = true;
        // A failing field requests focus, and the result is false. An empty list returns true.
        for (InputValidator validator : validators) {
            if (!validator.isValid()) {
                validator.getInput().requestFocus();
                isValid = false;
            }
        }
        return isValid;
    }

}
