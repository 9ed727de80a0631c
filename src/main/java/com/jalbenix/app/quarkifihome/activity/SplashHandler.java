/*
 * Splash screen that starts Firebase token retrieval and Crashlytics setup in the background and
 * binds the DeviceGateway service so it is created early. It then opens JalbenixHome after 500 ms.
 * The navigation is posted on each resume and cancelled on pause.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import io.fabric.sdk.android.Fabric;

public class SplashHandler extends AppCompatActivity
{

    /**
     * Created in onCreate and cleared in onPause, so leaving within 500 ms cancels the jump to
     * JalbenixHome, and the next onResume posts it again.
     */
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.e("START - ","Starting splash now");
        super.onCreate(savedInstanceState);

        // Token fetch and crash reporting setup run on the executor. The success listener is
        // not tied to this activity, so the token is still stored after the activity stops.
        ActionExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
                {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult)
                    {
                        String mToken = instanceIdResult.getToken();
                        UserManager.getInstance().setFirebaseId(mToken);
                    }
                });
                Fabric.with(SplashHandler.this, new Crashlytics());
            }
        });

        handler = new Handler();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Closing the splash after starting JalbenixHome keeps it out of the back stack.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e("START - ","Starting quark home now");
                Intent intent = new Intent(SplashHandler.this, JalbenixHome.class);
                startActivity(intent);
                finish();
            }
        }, 500);


        Intent intent = new Intent(this, DeviceGateway.class);
        // The callbacks are empty; BIND_AUTO_CREATE is what causes the service to be created by
        // this bind.
        getApplicationContext().bindService(intent, new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {

            }
        }, BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause()
    {
        // Drops the pending navigation so it cannot fire while the splash is not in front.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }


}
