package com.jalbenix.app.quarkifihome.setup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.ui.controller.devices.DeviceListingManager;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;
import com.jalbenix.app.quarkifihome.util.DataControl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/** The host's part for the setup tests: both stand-ins, the gateway, the home WiFi, mDNS, the clock. */
class SetupRig {
    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    WiFiConnectionInfo home;

    /**
     * Cloud stand-in up, gateway bound, the home WiFi the user entered in the app (SSID, password,
     * key). The test adds its devices and then starts the device stand-in.
     */
    SetupRig start() throws Exception {
        AppHost.pointAtThisMachine("http://127.0.0.1:" + cloud.start(0));
        AppHost.startGateway();
        AppHost.waitFor(() -> NetworkServiceActivator.getInstance().getDiscoveryListener() != null, 10000);
        home = new WiFiConnectionInfo("HomeNet", "secret123");
        home.setKey(DataControl.generatekey());
        StorageHandler.getInstance().getWifiHandler().setWifi(home);
        return this;
    }

    /** The device announces itself on the home network and the app's discovery listener finds it. */
    void discover(String id) throws Exception {
        DeviceStandIn.Service s = devices.service(id);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(s.serviceName);
        info.setServiceType(s.serviceType);
        info.setHost(InetAddress.getByName(s.host));
        info.setPort(s.port);
        NetworkServiceActivator.getInstance().getDiscoveryListener().onServiceFound(info);
    }

    /** The device list screen, bound to the gateway. */
    static DeviceManager openDeviceList() {
        DeviceManager list = Robolectric.buildActivity(DeviceManager.class).setup().get();
        waitUntil(() -> DeviceListingManager.getInstance().getDeviceStorage() != null, 5000);
        return list;
    }

    /** The row of the device list showing the given name, or null. */
    static TableRow row(Activity list, String name) {
        TableLayout rows = list.findViewById(R.id.devicelisting);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TableRow && ((TableRow) rows.getChildAt(i)).getChildCount() == 4) {
                TableRow row = (TableRow) rows.getChildAt(i);
                if (((TextView) row.getChildAt(1)).getText().toString().equals(name)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Taps the action button of the row showing the given name. */
    static void tapRow(Activity list, String name) {
        ((ViewGroup) row(list, name).getChildAt(3)).getChildAt(0).performClick();
    }

    /** The phone is on the home WiFi (2.4 GHz) and the user has allowed location for WiFi scans. */
    WifiManager atHome() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + home.getSSID() + "\"";
        connectTo(wifi, home.getSSID(), wifi.addNetwork(config));
        return wifi;
    }

    static void connectTo(WifiManager wifi, String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Once the app has added the access point to the phone's networks, the phone joins it. */
    static void joinNetwork(WifiManager wifi, String ssid, long timeoutMillis) {
        waitUntil(() -> configured(wifi, ssid) != null, timeoutMillis);
        connectTo(wifi, ssid, configured(wifi, ssid).networkId);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    static WifiConfiguration configured(WifiManager wifi, String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    static Device stored(String id) {
        return StorageHandler.getInstance().getDeviceStorage().getDevice(id);
    }

    /** Runs the main looper with its clock kept in step with real time until the condition holds. */
    static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        AppHost.waitWithClock(condition, timeoutMillis);
    }

    /** The showing framework dialog with the given title. */
    static AlertDialog dialogTitled(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && text.equals(String.valueOf(shadowOf(d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + text);
    }

    /** The Google sign-in the app runs: sign-in intent, its result, then Firebase auth and token. */
    static String signIn(Activity activity) {
        GoogleSignInApi.setAccountForRun("g-808", "eve@example.com", "Eve");
        GoogleLoginHandler login = GoogleLoginHandler.getInstance();
        GoogleApiClient client = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, login.getGoogleOptions(activity)).build();
        login.setGoogleClient(client);
        login.initializeFirebase();
        login.firebaseAuthWithGoogle(Auth.GoogleSignInApi.getSignInResultFromIntent(
                Auth.GoogleSignInApi.getSignInIntent(client)).getSignInAccount(), activity);
        AppHost.waitFor(() -> login.getToken() != null, 10000);
        return login.getUserId();
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
