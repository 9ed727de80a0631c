package com.jalbenix.app.quarkifihome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import com.jalbenix.app.quarkifihome.activity.SplashHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays for the app, shared by the start example and the tests:
 * points the app's fixed addresses at this machine, creates the gateway service and hands its
 * binder to whoever binds it, and runs the main looper while background work finishes.
 */
public class AppHost {

    /** Points every fixed address the code names at this machine; the cloud at the given base URL. */
    public static void pointAtThisMachine(String cloudBase) {
        System.setProperty("device.ap.host", "127.0.0.1");
        System.setProperty("device.default.host", "127.1.1.1");
        if (cloudBase != null) {
            System.setProperty("cloud.base", cloudBase);
        }
    }

    /** Creates the DeviceGateway service, serves its binder to bindService and waits for its storage. */
    public static DeviceGateway startGateway() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceGateway gateway = Robolectric.buildService(DeviceGateway.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DeviceGateway.class),
                new ComponentName(app, DeviceGateway.class), gateway.onBind(null));
        waitFor(() -> StorageHandler.getInstance().getDeviceStorage() != null
                && !StorageHandler.getInstance().migrationProcessOn, 20000);
        return gateway;
    }

    /** The phone joins the given WiFi, as the host's WifiManager reports it. */
    public static void connectWifi(String ssid) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(wm.addNetwork(config));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** A user who signed in on an earlier run: the sign-in stand-in's account, signed in to Firebase. */
    public static void signIn(String id, String email, String name) {
        Application app = RuntimeEnvironment.getApplication();
        GoogleSignInApi.setAccountForRun(id, email, name);
        Auth.GoogleSignInApi.getSignInIntent(new GoogleApiClient.Builder(app)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleLoginHandler.getInstance().getGoogleOptions(app)).build());
        String idToken = Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent()).getSignInAccount().getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
    }

    /** The home as a set-up user's app stores it: the WiFi "HomeNet" with the devices' key, and the property "home-7". */
    public static void storeHome(String key) {
        StorageHandler storage = StorageHandler.getInstance();
        WiFiConnectionInfo wifi = new WiFiConnectionInfo("HomeNet", "secret");
        wifi.setKey(key);
        storage.getWifiHandler().setWifi(wifi);
        Property property = new Property();
        property.setPropertyId("home-7");
        property.setOwnerId(GoogleLoginHandler.getInstance().getUserId());
        storage.getPropertyStorage().setProperty("myhome", property);
    }

    /** A device of that home as the app stores it: named after its type and room, online, in "home-7". */
    public static Device homeDevice(String id, String type, String host, String room, String info, String state) {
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
    public static Activity startHome() {
        Activity splash = Robolectric.buildActivity(SplashHandler.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return next(splash);
    }

    /** Builds the activity the given one asked for, as the host would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle(200);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for about the given time, letting background threads post to it. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Like waitFor, but moving the looper's clock along with real time, so that postDelayed work runs. */
    public static void waitWithClock(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    /** The listeners the app has registered with its device store. */
    public static Collection<?> storeListeners() {
        try {
            Field f = DeviceStore.class.getDeclaredField("listeners");
            f.setAccessible(true);
            return (Collection<?>) f.get(DeviceStore.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
