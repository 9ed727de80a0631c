package com.jalbenix.app.quarkifihome.ir;

import android.app.Application;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;
import com.jalbenix.app.quarkifihome.util.DataControl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * The phone as the IR tests find it: signed in, the home WiFi "HomeNet" stored, connected to the
 * given WiFi ("HomeNet" means at home), and one IR blaster in the Hall, set up for an LG TV, a
 * Tata Sky box and an LG AC, running on the device stand-in with the home key; a test may add a
 * second one alike.
 */
class IrRig {
    static final String BLASTER = "610001";
    static final String SECOND = "610002";
    static final String INFO = "{\"tv\":\"lgtv\",\"cable\":\"tatasky\",\"ac\":\"LG\",\"multi\":\"\",\"proj\":\"\",\"scr\":\"\"}";

    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    final Application app = RuntimeEnvironment.getApplication();
    final String key = DataControl.generatekey();

    IrRig(String connectedSsid) throws Exception {
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        devices.addDevice("IRBLAST", BLASTER, "{}", "127.0.0.1", key);
        devices.start();
        AppHost.connectWifi(connectedSsid);

        AppHost.signIn("g-7", "ann@example.com", "Ann");

        AppHost.startGateway();
        AppHost.storeHome(key);
        storeBlaster(BLASTER, "127.0.0.1", "Hall");
        AppHost.waitFor(() -> GoogleLoginHandler.getInstance().getToken() != null, 5000);
    }

    /** A second blaster, set up alike, on the device stand-in at the given address and stored by the app. */
    void addBlaster(String id, String host, String location) throws Exception {
        devices.addDevice("IRBLAST", id, "{}", host, key);
        storeBlaster(id, host, location);
    }

    private static void storeBlaster(String id, String host, String location) {
        StorageHandler.getInstance().getDeviceStorage().addDevice(AppHost.homeDevice(id, "IRBLAST", host, location, INFO, "{}"));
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
        return lastCommand(BLASTER);
    }

    JSONObject lastCommand(String id) throws Exception {
        String command = devices.getDevice(id).getLastIrCommand();
        return command == null ? null : new JSONObject(command);
    }

    /** The IR commands the blaster gets, in order (its last one first, if any), until there are the given number. */
    List<String> awaitCommands(String id, int count, long timeoutMillis) {
        List<String> sent = new ArrayList<>();
        AppHost.waitFor(() -> {
            String last = devices.getDevice(id).getLastIrCommand();
            if (last != null && (sent.isEmpty() || !sent.get(sent.size() - 1).equals(last))) {
                sent.add(last);
            }
            return sent.size() == count;
        }, timeoutMillis);
        return sent;
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
