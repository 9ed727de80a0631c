package com.jalbenix.app.quarkifihome.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Token refresh callback; the new token is only logged here and is not stored.
 */
public class QuarkFirebaseInstanceId extends FirebaseInstanceIdService {

    /*
    Functional Behaviour:
    -Logs the refreshed Firebase instance token

    Peripheral Behaviour:
    -None
    */
    @Override
    public void onTokenRefresh() {
        //Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("ContentValues", "Refreshed instance token: " + refreshedToken);

    }
}
