package com.jalbenix.app.quarkifihome.home;

import android.app.Application;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;
import com.jalbenix.app.quarkifihome.util.DataControl;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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
        AppHost.storeHome(key);
        StorageHandler storage = StorageHandler.getInstance();
        storage.getDeviceStorage().addDevice(AppHost.homeDevice(SWITCHES, "SWITCH2", "127.0.0.1", "Hall",
                "{\"switch_1\":\"Lamp\",\"switch_2\":\"Fan\"}", devices.getDevice(SWITCHES).getState()));
        storage.getDeviceStorage().addDevice(AppHost.homeDevice(DIMMER, "SWITCHD", "127.0.0.2", "Bedroom",
                "{\"dimmer_1\":\"Ceiling\"}", devices.getDevice(DIMMER).getState()));
        if (withLock) {
            storage.getDeviceStorage().addDevice(AppHost.homeDevice(LOCK, "SWITCHYL", "127.0.0.3", "Porch",
                    "{\"switch_1\":\"Front door\"}", devices.getDevice(LOCK).getState()));
        }
        AppHost.waitFor(() -> GoogleLoginHandler.getInstance().getToken() != null, 5000);
    }

    String stateOf(String id, String key) throws Exception {
        return new JSONObject(devices.getDevice(id).getState()).optString(key);
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
