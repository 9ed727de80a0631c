/*
 * Builds the IR blaster's extra-settings panel and moves six model choices between the device info
 * JSON and the static fields of IRBlastConfHolder. The constructor inflates the template into the
 * activity's extra-info container. For each key that is present and not null, it shows a label and
 * copies the upmapNL form of the value into the holder. getDeviceExtraInfo writes every holder
 * field back through remapNL under the same keys, and refresh redraws labels from the holder.
 * Because the holder is shared, any change made to it between construction and saving is what gets
 * saved.
 */
package com.jalbenix.app.quarkifihome.ui.view.devices.templates;

import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.validation.InputValidator;
import com.jalbenix.app.quarkifihome.ui.view.devices.intf.DeviceExtraView;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IRBlastView implements DeviceExtraView {
    private TableLayout settingsTable;
    private List<InputValidator> validators = new ArrayList<>();

    public IRBlastView(Device mDevice, AppCompatActivity act, TextView view, Spinner spin) {
        LinearLayout extInfoContainer = (LinearLayout) act.findViewById(R.id.device_extra_info_container);

        LayoutInflater inflater = LayoutInflater.from(act);
        // Inflated with a null parent, so the template root's layout_ attributes are not applied;
        // the table is attached to the container on the next line.
        settingsTable = (TableLayout) inflater.inflate(R.layout.tmpl_irblast, null);
        // Store Layout element in main container
        extInfoContainer.addView(settingsTable);
        // Prepare Screen

        Device newDevice = mDevice;
        String devInfo = newDevice.getDeviceInfo();

        // new JSONObject throws on text that is not a JSON object, so bad input lands in the catch
        // before the "{}" check, leaving the template's labels and the holder unchanged.
        try {
            JSONObject deviceInfoJson = new JSONObject(devInfo);
            if (!devInfo.equals("{}")) {

                TextView stbinfo = (TextView) settingsTable.findViewById(R.id.textViewstb);
                // isNull is true for a missing key as well as a JSON null, so an absent model
                // leaves both its label and its holder field as they were; a value set there by an
                // earlier screen then stays and is written out again by getDeviceExtraInfo.
                if(!deviceInfoJson.isNull("cable")){
                    stbinfo.setText("Selected Cable Model - "+ IRJSONHelper.upmapNL(deviceInfoJson.getString("cable")));
                    IRBlastConfHolder.stbConf = IRJSONHelper.upmapNL(deviceInfoJson.getString("cable"));
                }

                TextView projinfo = (TextView)settingsTable.findViewById(R.id.textViewProjector);
                if(!deviceInfoJson.isNull("proj")){
                    projinfo.setText("Selected Projector Model - "+  IRJSONHelper.upmapNL(deviceInfoJson.getString("proj")));
                    IRBlastConfHolder.projectorConf = IRJSONHelper.upmapNL(deviceInfoJson.getString("proj"));
                }

                TextView tvinfo = (TextView)settingsTable.findViewById(R.id.textViewtv);
                if(!deviceInfoJson.isNull("tv")){
                    tvinfo.setText("Selected TV Model - "+  IRJSONHelper.upmapNL(deviceInfoJson.getString("tv")));
                    IRBlastConfHolder.tvConf = IRJSONHelper.upmapNL(deviceInfoJson.getString("tv"));
                }

                TextView acinfo = (TextView)settingsTable.findViewById(R.id.textViewAC);
                if(!deviceInfoJson.isNull("ac")){
                    acinfo.setText("Selected AC Model - "+  IRJSONHelper.upmapNL(deviceInfoJson.getString("ac")));
                    IRBlastConfHolder.acConf = IRJSONHelper.upmapNL(deviceInfoJson.getString("ac"));
                }

                TextView mminfo = (TextView)settingsTable.findViewById(R.id.textViewMultiMedia);
                if(!deviceInfoJson.isNull("multi")){
                    mminfo.setText("Selected Multimedia Model - "+  IRJSONHelper.upmapNL(deviceInfoJson.getString("multi")));
                    IRBlastConfHolder.mmConf = IRJSONHelper.upmapNL(deviceInfoJson.getString("multi"));
                }

                TextView screeninfo = (TextView)settingsTable.findViewById(R.id.textViewScreen);
                if(!deviceInfoJson.isNull("scr")){
                    screeninfo.setText("Selected Screen Model - "+  IRJSONHelper.upmapNL(deviceInfoJson.getString("scr")));
                    IRBlastConfHolder.scrConf = IRJSONHelper.upmapNL(deviceInfoJson.getString("scr"));
                }
            }
        } catch(JSONException e) {
            //JSON parse data will be set to default if exception encountered
        }


    }


    @Override
    public String getDeviceExtraInfo() {
        // Builds a fresh object on each call from the holder alone, not from the labels, using the
        // keys cable, ac, tv, multi, proj and scr that the constructor reads.
        JSONObject deviceInfoJson = new JSONObject();
        try {
            deviceInfoJson.put("cable",IRJSONHelper.remapNL(IRBlastConfHolder.stbConf));
            deviceInfoJson.put("ac",IRJSONHelper.remapNL(IRBlastConfHolder.acConf));
            deviceInfoJson.put("tv",IRJSONHelper.remapNL(IRBlastConfHolder.tvConf));
            deviceInfoJson.put("multi",IRJSONHelper.remapNL(IRBlastConfHolder.mmConf));
            deviceInfoJson.put("proj",IRJSONHelper.remapNL(IRBlastConfHolder.projectorConf));
            deviceInfoJson.put("scr",IRJSONHelper.remapNL(IRBlastConfHolder.scrConf));

        } catch (JSONException e) {
            // On failure the partly built object is still returned below, holding only the keys
            // added before the throw.
            Log.e("irblas ex", "error in forming json"+e.getMessage());
        }
        return deviceInfoJson.toString();
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        // Nothing in this class adds to validators, so the loop runs zero times and the result is
        // true.
        boolean allOk = true;
        for (InputValidator validator: validators) {
            if (!validator.isValid()) {
                validator.getInput().requestFocus();
                allOk = false;
            }
        }
        return allOk;
    }

    /**
     * Redraws labels from the current holder values with shorter prefixes than the constructor
     * uses, e.g. "STB Model - " plus stbConf; it rewrites five labels and leaves the screen label
     * as it was. A null field shows as the text "null".
     */
    public void refresh(){
        TextView stbinfo = (TextView) settingsTable.findViewById(R.id.textViewstb);
        stbinfo.setText("STB Model - "+IRBlastConfHolder.stbConf);

        TextView projinfo = (TextView)settingsTable.findViewById(R.id.textViewProjector);
        projinfo.setText("Projector Model - "+IRBlastConfHolder.projectorConf);

        TextView tvinfo = (TextView)settingsTable.findViewById(R.id.textViewtv);
        tvinfo.setText("TV Model - "+IRBlastConfHolder.tvConf);

        TextView acinfo = (TextView)settingsTable.findViewById(R.id.textViewAC);
        acinfo.setText("AC Model - "+IRBlastConfHolder.acConf);

        TextView mminfo = (TextView)settingsTable.findViewById(R.id.textViewMultiMedia);
        mminfo.setText("MM Model - "+IRBlastConfHolder.mmConf);

    }
}
