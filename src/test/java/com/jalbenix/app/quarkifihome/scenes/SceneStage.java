package com.jalbenix.app.quarkifihome.scenes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * The scene tests' stage: the cloud stand-in, a returning signed-in user, the gateway, and a
 * 2-switch device on the device stand-in that the app has discovered, in the Hall.
 */
class SceneStage {
    static final String SWITCH_ID = "542721";
    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();

    SceneStage(boolean atHome) throws Exception {
        AppHost.pointAtThisMachine("http://127.0.0.1:" + cloud.start(0));
        Application app = RuntimeEnvironment.getApplication();
        GoogleSignInApi.setAccountForRun("acct-1", "ann@example.com", "Ann");
        Auth.GoogleSignInApi.getSignInIntent(new GoogleApiClient.Builder(app)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleLoginHandler.getInstance().getGoogleOptions(app)).build());
        GoogleSignInAccount account = Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent()).getSignInAccount();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
        devices.addDevice("SWITCH2", SWITCH_ID, "{\"switch_1\":\"0\",\"switch_2\":\"1\"}");
        devices.start();
        AppHost.startGateway();
        // the device is found once the start-up sync has made the home property in the cloud
        AppHost.waitFor(() -> UserManager.getInstance().getHandler().getToken() != null
                && NetworkServiceActivator.getInstance().getDiscoveryListener() != null
                && StorageHandler.getInstance().getPropertyStorage().getProperty("myhome") != null, 20000);
        // the home WiFi is set up; the phone is on it only when at home
        StorageHandler.getInstance().getWifiHandler().setWifi(new WiFiConnectionInfo("HomeNet", "secret"));
        if (atHome) {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"HomeNet\"";
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setNetworkId(wifi.addNetwork(home));
            shadowOf(wifi).setConnectionInfo(info);
        }
        discover(SWITCH_ID);
        AppHost.waitFor(() -> StorageHandler.getInstance().getDeviceStorage().getDevice(SWITCH_ID).getDeviceState().contains("switch_2"), 10000);
    }

    /** Hands the app's discovery the service the stand-in's device announces, as NsdManager would. */
    void discover(String id) throws Exception {
        DeviceStandIn.Service s = devices.service(id);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(s.serviceName);
        info.setServiceType(s.serviceType);
        info.setHost(InetAddress.getByName(s.host));
        info.setPort(s.port);
        NetworkServiceActivator.getInstance().getDiscoveryListener().onServiceFound(info);
        NetworkServiceActivator.getInstance().getmResolveListener().onServiceResolved(info);
        devices.pushState(id);
        AppHost.waitFor(() -> StorageHandler.getInstance().getDeviceStorage().getDevice(id) != null, 10000);
    }

    /** Stores the scene "Movie" as SceneConfig saves it: the 2-switch device with output 1 on and output 2 off. */
    static void storeMovie() {
        Scene movie = new Scene("Movie", "Movie");
        movie.setSynchState(Scene.LOCAL);
        StorageHandler.getInstance().getSceneInfoStorage().addScene("Movie", movie);
        Device live = StorageHandler.getInstance().getDeviceStorage().getDevice(SWITCH_ID);
        Device member = new Device();
        member.setDeviceId(SWITCH_ID);
        member.setDeviceType(live.getDeviceType());
        member.setDeviceLocation(live.getDeviceLocation());
        member.setDeviceInfo(live.getDeviceInfo());
        member.setName(live.getName());
        member.setMake("SCENE");
        member.setDeviceState("{\"switch_1\":\"1\",\"switch_2\":\"0\"}");
        StorageHandler.getInstance().getSceneStorage().setDevices("Movie", new ArrayList<>(Collections.singletonList(member)));
    }

    /** Starts the activity the given one asked for last, the way the host does. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        idle(200);
        return c;
    }

    /** Runs the main looper for about the given time; its clock moves with it, so delayed posts run too. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    /** Like AppHost.waitFor, but moving the looper's clock along so that postDelayed work runs. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        AppHost.waitWithClock(condition, timeoutMillis);
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
