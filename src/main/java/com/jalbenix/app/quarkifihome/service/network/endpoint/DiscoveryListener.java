/*
 * Handles NsdManager discovery callbacks and turns each found service name into a device record.
 * onServiceFound splits the name into type, device id and check data. It accepts the device only
 * if the check data decodes to "x" under the local key, or failing that the default key, and
 * refuses devices removed less than 100 seconds earlier. A new accepted device of a known type is
 * built, linked to the "myhome" property and stored in DeviceStore, and every found service is
 * then passed to NetworkServiceActivator.
 */
package com.jalbenix.app.quarkifihome.service.network.endpoint;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.RemDevice;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.DataControl;

import java.util.StringTokenizer;

public class DiscoveryListener implements NsdManager.DiscoveryListener {

    public DiscoveryListener(NsdManager.ResolveListener recListener, NsdManager manager) {
    }

    public void onDiscoveryStarted(String serviceType) {
        Log.e("DiscoveryListener", "Service discovery started");
    }

    public void onDiscoveryStopped(String serviceType) {
        Log.e("DiscoveryListener", "Service discovery stopped");
    }

    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.e("DiscoveryListener", "Service discovery start failed");
    }

    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Log.e("DiscoveryListener", "Service discovery stop failed");
    }

    public void onServiceFound(NsdServiceInfo service) {

        // Service name format: <type>-<deviceId>-<encoded check data>
        String name = service.getServiceName();
        // StringTokenizer treats each dash as a separator and skips empty tokens, so
        // "SWITCH-abc-p1-p2" gives type "SWITCH", id "abc", then "p1" and "p2".
        StringTokenizer tokens = new StringTokenizer(name, "-");
        // Empty defaults keep the later contains and storage lookups working when the name has
        // fewer than three parts; with no check data, contentvalid stays false.
        String serviceType = "";

        String deviceId = "";
        boolean contentvalid = false;

        if (tokens.hasMoreTokens()) {

            serviceType = tokens.nextToken();

        }


        if (tokens.hasMoreTokens()) {

            deviceId = tokens.nextToken();

        }

        if (tokens.hasMoreTokens()) {

            String hashData = tokens.nextToken();

            // Rejoins the remaining tokens with dashes so check data that contains dashes
            // survives, e.g. "p1-p2"; a run of several dashes comes back as one.
            while (tokens.hasMoreTokens()) {

                hashData = hashData + "-" + tokens.nextToken();
            }

            String data = DataControl.decode(hashData, DataControl.retrieveCorrectKey()).trim();

            if (data.equals("x")) {
                Log.e("resolutionhandler", "Found device with local key device id " + deviceId + "  is true");
                contentvalid = true;
            } else {

                data = DataControl.decode(hashData, DataControl.retrieveDefaultKey()).trim();

                if (data.equals("x")) {
                    Log.e("resolutionhandler", "Found device with global key device id " + deviceId + "  is true");
                    contentvalid = true;
                }
            }

        }


        RemDevice remdevice = StorageHandler.getInstance().getRemDeviceStorage().getRemDevice(deviceId);

        // Ignore devices that were removed only a short while ago
        if (remdevice != null && System.currentTimeMillis() < remdevice.getDelTime() + 100000) {

            Log.e("DiscoveryListener", "Just delected " + deviceId);
            contentvalid = false;
        }


        // Once the window has passed, the removal record is dropped, so later finds of this id are
        // no longer checked against it.
        if (remdevice != null && System.currentTimeMillis() > remdevice.getDelTime() + 100000) {

            StorageHandler.getInstance().getRemDeviceStorage().removeRemDevice(deviceId);
        }


        Device device = DeviceStore.getInstance().getDevice(deviceId);


        // The type test is a substring match, so any type containing SWITCH, IRBLAST or SENSOR
        // qualifies; known devices are never rebuilt here.
        if (device == null && contentvalid == true && (serviceType.contains("SWITCH") ||
                serviceType.contains("IRBLAST") || serviceType.contains("SENSOR"))) {
            Log.e("DiscoveryListener", "creating device with . " + serviceType + " -- " + deviceId);

            String myhomeid = UserManager.getInstance().getHandler().getUserId();
            device = new Device();
            device.setDeviceId(deviceId);

            if (myhomeid != null) {
                device.setOwnerId(myhomeid);
            }

            // Must run before the "myhome" lookup below so a first device can create the property
            // it is then linked to; if no property exists afterwards, the device gets no property
            // id.
            ensureHomeProperty(device.getDeviceId());

            Property property = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");

            if (property != null) {

                device.setPropertyId(property.getPropertyId());
            }


            device.setDeviceType(serviceType);
            // The host comes from the device.default.host system property or the fixed fallback;
            // ResolutionListener replaces it with the resolved address for a stored, valid device.
            device.setHostName(System.getProperty("device.default.host", "1.1.1.1"));

            device.setConnectionState(true);
            device.setLastAlive(System.currentTimeMillis());

            DeviceStore.getInstance().setDevice(deviceId, device);

        }

        // Runs for every found service, whatever the validation result, keyed by the parsed device
        // id.
        NetworkServiceActivator.getInstance().setServiceInfo(deviceId, service);

        Log.e("DiscoveryListener", "Service discovery success" + service.getServiceName());

    }

    public void onServiceLost(NsdServiceInfo service) {
        // When the network service is no longer available.
        Log.e("DiscoveryListener", "Service discovery Lost" + service.getServiceName());
    }

    /**
     * Creates "myhome" only when it is missing and device storage is empty, with id deviceId +
     * "--" + current millis, e.g. "abc--5000"; otherwise nothing changes.
     */
    private void ensureHomeProperty(String deviceId) {

        Property property = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");

        if (property == null) {

            if (StorageHandler.getInstance().getDeviceStorage().getDevices().size() == 0) {

                property = new Property();
                property.setPropertyId(deviceId + "--" + System.currentTimeMillis());

                if (UserManager.getInstance().getHandler().getUserId() != null) {
                    property.setOwnerId(UserManager.getInstance().getHandler().getUserId());
                }
                StorageHandler.getInstance().getPropertyStorage().setProperty("myhome", property);
            }
        }
    }
}
