/*
 * Builds an eight-field naming form for a device and turns it back into JSON. The constructor
 * inflates a table of text fields into the activity's extra-info container, fills each field whose
 * key appears in the device's stored JSON and registers a validator chain for that field.
 * validateDeviceExtraInfo later runs those chains, and getDeviceExtraInfo reads all eight fields
 * into a fresh object keyed switch_1 to switch_8. The inflated table is the state the three
 * methods share.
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

public class SwitchMod8View implements DeviceExtraView {

    /**
     * Root of the inflated template; all field lookups search only its subtree.
     */
    private TableLayout tableLayout;
    /**
     * Filled only by the constructor, one chain per recognised key; a field whose key was missing
     * from the stored JSON gets no chain and is never checked.
     */
    private List<InputValidator> inputValidators = new ArrayList<>();

    /**
     * deviceNameText and deviceNodeSpin are not read here. The device info must be non-null, since
     * a NullPointerException from the equals check is not caught by the JSONException handler.
     */
    public SwitchMod8View(Device device,
                          AppCompatActivity activity,
                          TextView deviceNameText,
                          Spinner deviceNodeSpin) {

        LinearLayout deviceExtraInfoContainer = activity.findViewById(R.id.device_extra_info_container);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated without a parent and attached by the next line, so each construction adds one
        // more table to the container.
        tableLayout = (TableLayout) layoutInflater.inflate(R.layout.tmpl_switch_mod8, null);
        deviceExtraInfoContainer.addView(tableLayout);
        try {
            String templateString = device.getDeviceInfo();
            // Only the exact text "{}" gets the defaults, which name each field after its key; "
            // {}" or "{ }" parse to an empty object, so no field is filled, no chain is added and
            // validation passes.
            if (templateString.equals("{}")) {
                // The leading space and single quotes are accepted, as the org.json tokenizer
                // skips whitespace and reads single-quoted strings.
                templateString = " " +
                        "{\'switch_1\':\'switch_1\',\'switch_2\':\'switch_2\',\'switch_3\':\'switch_3\',"+
                        "\'switch_4\':\'switch_4\',\'switch_5\':\'switch_5\',\'switch_6\':\'switch_6\',"+
                        "\'switch_7\':\'switch_7\',\'switch_8\':\'switch_8\'}";
            }
            // Malformed JSON throws here before any field is touched, leaving the template's own
            // text and an empty validator list; the handler at the end logs and construction still
            // completes.
            JSONObject jsonObject = new JSONObject(templateString);

            // Iteration order fixes the order of the validator list, and so which invalid field
            // ends up focused.
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value;
                try {
                    // Non-string values become text, e.g. a stored 5 shows as "5" and a JSON null
                    // as "null"; if the read fails the key name itself is shown.
                    value = String.valueOf(jsonObject.get(key));
                } catch (Exception e) {
                    value = key;
                }
                // Keys other than switch_1 to switch_8 are ignored here and are also dropped from
                // getDeviceExtraInfo's output.
                switch (key) {
                    case("switch_1"):
                        ((TextView) tableLayout.findViewById(R.id.switch_1_text)).setText(value);
                        // Every filled field gets the same chain: non-empty, minimum length 0,
                        // maximum length 20 and a format check, so a 21-character name fails.
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_1_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                    case("switch_2"):
                        ((TextView) tableLayout.findViewById(R.id.switch_2_text)).setText(value);
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_2_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                    case("switch_3"):
                        ((TextView) tableLayout.findViewById(R.id.switch_3_text)).setText(value);
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_3_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                    case("switch_4"):
                        ((TextView) tableLayout.findViewById(R.id.switch_4_text)).setText(value);
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_4_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                    case("switch_5"):
                        ((TextView) tableLayout.findViewById(R.id.switch_5_text)).setText(value);
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_5_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                    case("switch_6"):
                        ((TextView) tableLayout.findViewById(R.id.switch_6_text)).setText(value);
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_6_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                    case("switch_7"):
                        ((TextView) tableLayout.findViewById(R.id.switch_7_text)).setText(value);
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_7_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                    case("switch_8"):
                        ((TextView) tableLayout.findViewById(R.id.switch_8_text)).setText(value);
                        inputValidators.add(
                                ValidateInputs
                                        .validate((TextView) tableLayout.findViewById(R.id.switch_8_text))
                                        .addValidator(new EmptyTextValidator())
                                        .addValidator(new TextMinLengthValidator(0))
                                        .addValidator(new TextMaxLengthValidator(20))
                                        .addValidator(new TextFormatValidator())
                        );
                        break;
                }
            }
        } catch (JSONException e) {
            Log.e("SWITCHmod6 ex", "error in forming json"+e.getMessage());
        }
    }

    /**
     * Writes all eight keys from the current text whatever the stored JSON held; e.g. stored
     * {"switch_1":"Hall","fan":"x"} yields switch_1 "Hall", switch_2 to switch_8 with the
     * template's own text, and no "fan".
     */
    @Override
    public String getDeviceExtraInfo() {
        JSONObject tempJsonObject = new JSONObject();
        try {
            // The fields are cast to EditText here though the constructor only needs TextView, so
            // the template's fields must be EditText. Each Editable is written as a JSON string
            // via its toString.
            tempJsonObject.put("switch_1", ((EditText) tableLayout.findViewById(R.id.switch_1_text)).getText());
            tempJsonObject.put("switch_2", ((EditText) tableLayout.findViewById(R.id.switch_2_text)).getText());
            tempJsonObject.put("switch_3", ((EditText) tableLayout.findViewById(R.id.switch_3_text)).getText());
            tempJsonObject.put("switch_4", ((EditText) tableLayout.findViewById(R.id.switch_4_text)).getText());
            tempJsonObject.put("switch_5", ((EditText) tableLayout.findViewById(R.id.switch_5_text)).getText());
            tempJsonObject.put("switch_6", ((EditText) tableLayout.findViewById(R.id.switch_6_text)).getText());
            tempJsonObject.put("switch_7", ((EditText) tableLayout.findViewById(R.id.switch_7_text)).getText());
            tempJsonObject.put("switch_8", ((EditText) tableLayout.findViewById(R.id.switch_8_text)).getText());
        } catch (JSONException e) {
            // put only fails on a null key or a non-finite number, neither of which occurs here,
            // so the object is still returned.
            Log.e("SWITCHmod6 ex", "error in forming json"+e.getMessage());
        }

        return  tempJsonObject.toString();

    }

    /**
     * Runs every chain without stopping at the first failure and returns false if any fails; with
     * no chains, as after a parse failure, it returns true.
     */
    @Override
    public boolean validateDeviceExtraInfo() {
        boolean isValidated = true;
        for (InputValidator inputValidator : inputValidators) {
            // Each failing field requests focus in turn, so focus ends on the last invalid field
            // in list order.
            if(!inputValidator.isValid()) {
                // Move focus to invalid input
                inputValidator.getInput().requestFocus();
                isValidated = false;
            }
        }
        return isValidated;
    }

}
