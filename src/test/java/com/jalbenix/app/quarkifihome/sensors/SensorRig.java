package com.jalbenix.app.quarkifihome.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.SensorList;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.service.network.endpoint.MessageReceiver;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * The host's part for the sensor tests: both stand-ins running one sensor of each type, the
 * gateway, each sensor announced over mDNS and its first state packet received.
 */
class SensorRig {
    static final String FIRE = "300001", GAS = "300002", MOTION = "300003", BELL = "300004", IVF = "300005";

    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    SensorList list;

    SensorRig() throws Exception {
        this(false);
    }

    /** signedIn: a returning user, signed in on an earlier run, so the gateway's cloud jobs run for them. */
    SensorRig(boolean signedIn) throws Exception {
        devices.addDevice("TFSENSOR", FIRE, "{\"fire\":\"0\",\"temperature\":24.5,\"humidity\":40}");
        devices.addDevice("TEMPGASSENSOR", GAS, "{\"gas\":false,\"temperature\":24.5,\"humidity\":40}");
        devices.addDevice("MOTIONSENSOR", MOTION, "{\"motion\":false}");
        devices.addDevice("SENSORBELL", BELL, "{\"switch_1\":\"0\"}");
        devices.addDevice("SENSORIVF", IVF, "{\"ivf_alarm\":false,\"last_record\":500,\"threshold\":100}");
        AppHost.pointAtThisMachine("http://127.0.0.1:" + cloud.start(0));
        devices.start();
        if (signedIn) {
            Context app = RuntimeEnvironment.getApplication();
            GoogleSignInApi.setAccountForRun("g-12", "ann@example.com", "Ann");
            GoogleApiClient client = new GoogleApiClient.Builder(app)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleLoginHandler.getInstance().getGoogleOptions(app)).build();
            String idToken = Auth.GoogleSignInApi.getSignInResultFromIntent(Auth.GoogleSignInApi.getSignInIntent(client))
                    .getSignInAccount().getIdToken();
            FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        }
        AppHost.startGateway();
        AppHost.waitFor(() -> NetworkServiceActivator.getInstance().getmResolveListener() != null
                && MessageReceiver.getInstance().checkUDPAlive(), 10000);
        for (String id : new String[] {FIRE, GAS, MOTION, BELL, IVF}) {
            discover(id);
            // A sensor reports its state again until the app has it, as a device's periodic report would.
            for (int tries = 0; !state(id).equals(devices.getDevice(id).getState()); tries++) {
                if (tries == 10) {
                    throw new AssertionError("no state from " + id);
                }
                devices.pushState(id);
                AppHost.idle(1000);
            }
        }
    }

    /** What the host does when a device announces itself: service found, then resolved. */
    void discover(String id) throws Exception {
        DeviceStandIn.Service announced = devices.service(id);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(announced.serviceName);
        info.setServiceType(announced.serviceType);
        NetworkServiceActivator.getInstance().getDiscoveryListener().onServiceFound(info);
        info.setHost(InetAddress.getByName(announced.host));
        info.setPort(announced.port);
        NetworkServiceActivator.getInstance().getmResolveListener().onServiceResolved(info);
    }

    static Device device(String id) {
        return DeviceStore.getInstance().getDevice(id);
    }

    static String state(String id) {
        Device device = device(id);
        return device == null ? "" : String.valueOf(device.getDeviceState());
    }

    void openList() {
        list = Robolectric.buildActivity(SensorList.class).setup().get();
        AppHost.waitFor(() -> rows().size() == 5, 5000);
    }

    /** The list's rows by device id: child 1 the name, 4 the armed switch, 5 the online icon. */
    Map<String, RelativeLayout> rows() {
        Map<String, RelativeLayout> rows = new LinkedHashMap<>();
        TableLayout table = list.findViewById(R.id.sensorlistholder);
        for (int i = 0; i < table.getChildCount(); i++) {
            RelativeLayout row = (RelativeLayout) ((TableRow) table.getChildAt(i)).getChildAt(0);
            rows.put((String) row.getTag(R.id.deviceId), row);
        }
        return rows;
    }

    /** Taps a row's armed switch, and waits for the store to hold the new setting. */
    void setArmed(String id, boolean armed) {
        View toggle = rows().get(id).getChildAt(4);
        toggle.performClick();
        AppHost.waitFor(() -> device(id).getDeviceInfo().contains("\"isArmed\":" + armed), 5000);
    }

    /** Opens the screen the app asked the host to start, the way the host would. */
    static <T extends Activity> ActivityController<T> open(Intent started, Class<T> expected) {
        if (started == null || !expected.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + started);
        }
        phoneHasDefaultSounds();
        ActivityController<T> screen = Robolectric.buildActivity(expected, started).setup();
        AppHost.idle(200);
        return screen;
    }

    /** The phone's default ringtone and alarm sound, which the alarm screens play, and its volume up. */
    static void phoneHasDefaultSounds() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        for (Uri sound : new Uri[] {Settings.System.DEFAULT_RINGTONE_URI, Settings.System.DEFAULT_ALARM_ALERT_URI}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound),
                    new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
    }

    /** Taps the alarm screen's Clear button (the last view of each alarm layout). */
    static void tapClear(Activity alarm) {
        ViewGroup screen = (ViewGroup) ((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(screen.getChildCount() - 1).performClick();
    }

    /** Waits for the app to ask the host to start an activity. */
    static Intent awaitStarted() {
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = nextStarted()) != null, 5000);
        return started[0];
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
