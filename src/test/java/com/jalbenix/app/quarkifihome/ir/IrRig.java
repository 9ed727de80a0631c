package com.jalbenix.app.quarkifihome.ir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.activity.SplashHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;
import com.jalbenix.app.quarkifihome.util.DataControl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * The phone as the IR tests find it: signed in, the home WiFi "HomeNet" stored, connected to the
 * given WiFi ("HomeNet" means at home), and one IR blaster (the id the recorder screen uses) in
 * the Hall, set up for an LG TV, a Tata Sky box and an LG AC, running on the device stand-in with
 * the home key.
 */
class IrRig {
    static final String BLASTER = "542721";
    static final String INFO = "{\"tv\":\"lgtv\",\"cable\":\"tatasky\",\"ac\":\"LG\",\"multi\":\"\",\"proj\":\"\",\"scr\":\"\"}";

    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    final Application app = RuntimeEnvironment.getApplication();

    IrRig(String connectedSsid) throws Exception {
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        String key = DataControl.generatekey();
        devices.addDevice("IRBLAST", BLASTER, "{}", "127.0.0.1", key);
        devices.start();
        AppHost.connectWifi(connectedSsid);

        AppHost.signIn("g-7", "ann@example.com", "Ann");

        AppHost.startGateway();
        StorageHandler storage = StorageHandler.getInstance();
        WiFiConnectionInfo wifi = new WiFiConnectionInfo("HomeNet", "secret");
        wifi.setKey(key);
        storage.getWifiHandler().setWifi(wifi);
        Property property = new Property();
        property.setPropertyId("home-7");
        property.setOwnerId(GoogleLoginHandler.getInstance().getUserId());
        storage.getPropertyStorage().setProperty("myhome", property);
        Device blaster = new Device();
        blaster.setDeviceId(BLASTER);
        blaster.setDeviceType("IRBLAST");
        blaster.setHostName("127.0.0.1");
        blaster.setName("IRBLAST Hall");
        blaster.setDeviceLocation("Hall");
        blaster.setDeviceInfo(INFO);
        blaster.setDeviceState("{}");
        blaster.setPropertyId("home-7");
        blaster.setConnectionState(true);
        blaster.setLastAlive(System.currentTimeMillis());
        storage.getDeviceStorage().addDevice(blaster);
        AppHost.waitFor(() -> GoogleLoginHandler.getInstance().getToken() != null, 5000);
    }

    /** The launcher's splash hands over to the home screen after 500 ms. */
    Activity startHome() {
        Activity splash = Robolectric.buildActivity(SplashHandler.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return next(splash);
    }

    /** Builds the activity the given one asked for, as the host would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            AppHost.idle(200);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A button's code as the brand file src/main/res/raw/<brand>.json gives it. */
    static JSONArray code(String brand, String button) throws Exception {
        JSONArray buttons = new JSONObject(new String(Files.readAllBytes(
                Paths.get("src/main/res/raw/" + brand + ".json")))).getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            if (buttons.getJSONObject(i).getString("button_id").equals(button)) {
                return buttons.getJSONObject(i).getJSONArray("rawData");
            }
        }
        throw new AssertionError("no " + button + " in " + brand);
    }

    /** The last IR command the blaster got, or null. */
    JSONObject lastCommand() throws Exception {
        String command = devices.getDevice(BLASTER).getLastIrCommand();
        return command == null ? null : new JSONObject(command);
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
