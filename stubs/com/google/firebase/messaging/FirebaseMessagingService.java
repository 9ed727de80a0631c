/*
 * Stand-in for Firebase Cloud Messaging's service, not the library: a plain service the app
 * subclasses. No push channel exists here; a test hands a RemoteMessage to onMessageReceived
 * directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
