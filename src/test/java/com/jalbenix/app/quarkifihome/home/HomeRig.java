package com.jalbenix.app.quarkifihome.home;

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

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * The phone as the home tests find it: a signed-in user, the home WiFi "HomeNet" stored with its
 * key, the home property, and two devices set up earlier: a 2-switch in the Hall and a dimmer in
 * the Bedroom, both running on the device stand-in with the home key. The phone's WiFi connection
 * is the one given (the home WiFi means "at home"). With a lock, a SWITCHYL door lock (closed) is
 * in a third room, the Porch.
 */
class HomeRig {
    static final String SWITCHES = "100001";
    static final String DIMMER = "100002";
    static final String LOCK = "100003";

    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    final Application app = RuntimeEnvironment.getApplication();

    HomeRig(String connectedSsid) throws Exception {
        this(connectedSsid, false);
    }

    HomeRig(String connectedSsid, boolean withLock) throws Exception {
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        String key = DataControl.generatekey();
        devices.addDevice("SWITCH2", SWITCHES, "{\"switch_1\":\"0\",\"switch_2\":\"0\"}", "127.0.0.1", key);
        devices.addDevice("SWITCHD", DIMMER, "{\"dimmer_1\":\"0\"}", "127.0.0.2", key);
        if (withLock) {
            devices.addDevice("SWITCHYL", LOCK, "{\"switch_1\":\"0\",\"switch_2\":\"0\"}", "127.0.0.3", key);
        }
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
        storage.getDeviceStorage().addDevice(device(SWITCHES, "SWITCH2", "127.0.0.1", "Hall",
                "{\"switch_1\":\"Lamp\",\"switch_2\":\"Fan\"}", devices.getDevice(SWITCHES).getState()));
        storage.getDeviceStorage().addDevice(device(DIMMER, "SWITCHD", "127.0.0.2", "Bedroom",
                "{\"dimmer_1\":\"Ceiling\"}", devices.getDevice(DIMMER).getState()));
        if (withLock) {
            storage.getDeviceStorage().addDevice(device(LOCK, "SWITCHYL", "127.0.0.3", "Porch",
                    "{\"switch_1\":\"Front door\"}", devices.getDevice(LOCK).getState()));
        }
        AppHost.waitFor(() -> GoogleLoginHandler.getInstance().getToken() != null, 5000);
    }

    static Device device(String id, String type, String host, String room, String info, String state) {
        Device device = new Device();
        device.setDeviceId(id);
        device.setDeviceType(type);
        device.setHostName(host);
        device.setName(type + " " + room);
        device.setDeviceLocation(room);
        device.setDeviceInfo(info);
        device.setDeviceState(state);
        device.setPropertyId("home-7");
        device.setConnectionState(true);
        device.setLastAlive(System.currentTimeMillis());
        return device;
    }

    /** The app's start: the launcher's splash hands over to the home screen after 500 ms. */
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

    String stateOf(String id, String key) throws Exception {
        return new JSONObject(devices.getDevice(id).getState()).optString(key);
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
