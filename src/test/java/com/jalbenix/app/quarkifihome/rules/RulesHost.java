package com.jalbenix.app.quarkifihome.rules;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * The host's part for the rules tests: runs the cloud stand-in and a device stand-in holding one
 * 4-switch device, starts the gateway, hands the device to the app's discovery and puts the phone
 * on its home WiFi.
 */
class RulesHost {
    static final String ID = "100001";
    static CloudStandIn cloud;
    static DeviceStandIn devices;

    /**
     * With the cloud out of reach (nothing listens on port 9) the phone switches the devices for
     * the rules itself; with the cloud up it leaves that to the cloud.
     */
    static DeviceGateway start(boolean cloudUp) throws Exception {
        cloud = new CloudStandIn();
        int port = cloud.start(0);
        AppHost.pointAtThisMachine("http://127.0.0.1:" + (cloudUp ? port : 9));
        devices = new DeviceStandIn();
        devices.addDevice("SWITCH4", ID, "{\"switch_1\":\"0\",\"switch_2\":\"0\",\"switch_3\":\"0\",\"switch_4\":\"0\"}");
        devices.start();
        DeviceGateway gateway = AppHost.startGateway();
        AppHost.waitFor(() -> NetworkServiceActivator.getInstance().getmResolveListener() != null
                && StorageHandler.getInstance().getWifiHandler() != null, 20000);
        DeviceStandIn.Service service = devices.service(ID);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(service.serviceName);
        info.setServiceType(service.serviceType);
        NetworkServiceActivator.getInstance().getDiscoveryListener().onServiceFound(info);
        info.setHost(InetAddress.getByName(service.host));
        info.setPort(service.port);
        NetworkServiceActivator.getInstance().getmResolveListener().onServiceResolved(info);
        // The device's first state packet reaches the app (it takes the device's change counter, 0).
        devices.pushState(ID);
        AppHost.waitFor(() -> gateway.getDeviceStorage().getDevice(ID) != null
                && gateway.getDeviceStorage().getDevice(ID).getDeviceChangeCounter() == 0, 10000);
        // Home WiFi: the stored record and the network the phone is connected to.
        StorageHandler.getInstance().getWifiHandler().setWifi(new WiFiConnectionInfo("HomeNet", "secret"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"HomeNet\"";
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setNetworkId(wifi.addNetwork(config));
        shadowOf(wifi).setConnectionInfo(connection);
        return gateway;
    }

    static String state(String key) {
        try {
            return new org.json.JSONObject(devices.getDevice(ID).getState()).optString(key);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    static void stop() {
        devices.stop();
        cloud.stop();
    }
}
