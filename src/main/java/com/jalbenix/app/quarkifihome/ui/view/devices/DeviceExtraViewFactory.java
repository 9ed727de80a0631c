/*
 * Keeps one shared instance that remembers the device and the type-specific extra view built by
 * the latest inflateView call. inflateView picks a template view by device type and hands it the
 * activity, configuration text view and group spinner; getExtraView, updateExtraView and
 * validateExtraView then read that stored state. Callers must inflate before the other calls,
 * since getExtraView throws on a null device until then. Because the state is shared, inflating
 * for a second device replaces the first one's view for every caller.
 */
package com.jalbenix.app.quarkifihome.ui.view.devices;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.view.devices.intf.DeviceExtraView;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.IRBlastView;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SensorIVFView;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchCurtainView;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod10View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod1View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod2View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod4View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod5View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod6View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod7View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchMod8View;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchModDView;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchModMPView;
import com.jalbenix.app.quarkifihome.ui.view.devices.templates.SwitchYLView;

public class DeviceExtraViewFactory {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this same object.
     */
    private static DeviceExtraViewFactory instance = new DeviceExtraViewFactory();

    /**
     * Null before any inflate or when the last device type had no template; each method that uses
     * it checks for this first.
     */
    private DeviceExtraView extraView;
    private Device device;

    private DeviceExtraViewFactory() {

    }

    public static DeviceExtraViewFactory getInstance() {
        return instance;
    }

    /**
     * Prefers the template's extra info; for a device with no template, it falls back to the
     * device's own info string.
     */
    public String getExtraView() {
        if (extraView != null)
            return extraView.getDeviceExtraInfo();

        return device.getDeviceInfo();
    }

    /**
     * Records the device before building, so getExtraView can fall back to it when no template
     * matches the type.
     */
    public void inflateView(AppCompatActivity activity, Device device,
                            TextView deviceConfiguration, Spinner groupSpinner) {

        this.device = device;
        this.extraView = null;

        // Type strings must match exactly, case included, and a null type throws. An unlisted type
        // leaves extraView null, so no view built for an earlier device remains.
        switch (device.getDeviceType()) {
            case "SWITCH5":
                extraView = new SwitchMod5View(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCH4":
                extraView = new SwitchMod4View(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCH6":
                extraView = new SwitchMod6View(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCH7":
                extraView = new SwitchMod7View(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCH8":
                extraView = new SwitchMod8View(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCH1":
                extraView = new SwitchMod1View(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCHMP":
                extraView = new SwitchModMPView(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCH2":
                extraView = new SwitchMod2View(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCHD":
                extraView = new SwitchModDView(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCH10":
                extraView = new SwitchMod10View(device, activity, deviceConfiguration, groupSpinner);
                break;
            // Both curtain type names map to one template.
            case "SWITCHCT":
            case "SWITCHCURTAIN":
                extraView = new SwitchCurtainView(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SENSORIVF":
                extraView = new SensorIVFView(device, activity, deviceConfiguration, groupSpinner);
                break;
            // Both IR blaster types use the same view, which is the only kind updateExtraView
            // refreshes.
            case "IRBLAST":
            case "IRBLAST2":
                extraView = new IRBlastView(device, activity, deviceConfiguration, groupSpinner);
                break;
            case "SWITCHYL":
                extraView = new SwitchYLView(device, activity, deviceConfiguration, groupSpinner);
                break;
        }
    }

    /**
     * Only IR blaster views are refreshed; any other template, or no template at all, makes this
     * call do nothing.
     */
    public void updateExtraView() {
        if (extraView != null && extraView instanceof IRBlastView)
            ((IRBlastView) extraView).refresh();
    }

    /**
     * With no template there is nothing extra to check, so the device counts as valid; otherwise
     * the template decides.
     */
    public boolean validateExtraView() {
        if (extraView == null)
            return true;

        return extraView.validateDeviceExtraInfo();
    }
}
