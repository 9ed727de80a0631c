package com.jalbenix.app.quarkifihome.cloud;

import android.app.Activity;
import android.net.nsd.NsdServiceInfo;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.activity.SplashHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.CloudQueueExecutor;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.robolectric.Robolectric;

import java.util.concurrent.Future;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/** Shared start for the cloud tests: cloud stand-in, gateway, signed-in user, discovered devices. */
class CloudSetup {
    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    String userId;

    /** Starts the cloud stand-in, points the app at it, starts the gateway and signs a user in. */
    CloudSetup start() throws Exception {
        cloud.start(0);
        AppHost.pointAtThisMachine(cloud.baseUrl());
        AppHost.startGateway();
        // the gateway's last start step registers the sync manager's device listener
        AppHost.waitFor(() -> AppHost.storeListeners().stream().anyMatch(l -> l.getClass().getName().contains("SynchManager")), 20000);
        signIn();
        return this;
    }

    /** The Google sign-in the app's LoginLauncher runs: sign-in intent, its result, then Firebase auth. */
    void signIn() {
        // the start screen hands the app its messaging id
        Activity activity = Robolectric.buildActivity(SplashHandler.class).setup().get();
        AppHost.waitFor(() -> UserManager.getInstance().getFirebaseId() != null, 10000);
        GoogleSignInApi.setAccountForRun("g-4711", "ann@example.com", "Ann");
        GoogleLoginHandler login = GoogleLoginHandler.getInstance();
        GoogleApiClient client = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, login.getGoogleOptions(activity)).build();
        login.setGoogleClient(client);
        login.initializeFirebase();
        login.firebaseAuthWithGoogle(Auth.GoogleSignInApi.getSignInResultFromIntent(
                Auth.GoogleSignInApi.getSignInIntent(client)).getSignInAccount(), activity);
        userId = login.getUserId();
        // the token starts the property sync: the home is created in the cloud and kept on the phone
        AppHost.waitFor(() -> hasCloudProperty() && StorageHandler.getInstance().getPropertyStorage().getProperty("myhome") != null, 20000);
    }

    boolean hasCloudProperty() {
        synchronized (cloud) {
            return !cloud.store(userId).properties.isEmpty();
        }
    }

    /** A device announces itself and the app's discovery listener finds it. */
    void discover(String type, String id) throws Exception {
        devices.addDevice(type, id, "{}");
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(devices.serviceName(id));
        info.setServiceType(DeviceStandIn.SERVICE_TYPE);
        NetworkServiceActivator.getInstance().getDiscoveryListener().onServiceFound(info);
    }

    /** Waits until the cloud sync jobs queued so far (one queue, in order) have run. */
    static void settle() {
        Future<?> marker = CloudQueueExecutor.executor.submit(() -> { });
        AppHost.waitFor(marker::isDone, 30000);
    }

    boolean cloudHas(String deviceId) {
        synchronized (cloud) {
            return cloud.store(userId).devices.containsKey(deviceId);
        }
    }
}
