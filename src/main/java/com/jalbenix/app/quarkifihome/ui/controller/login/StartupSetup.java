/*
 * Shows a login dialog when no user id is known, and once a token is generated, closes the dialog
 * and runs a single property sync in the background. initializeCheck must run first, because it
 * stores the activity that dismissLogin uses. The shared syncStarted flag stops a second
 * postTokenGeneration call from starting another sync while one is running.
 */
package com.jalbenix.app.quarkifihome.ui.controller.login;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jalbenix.app.quarkifihome.activity.LoginLauncher;
import com.jalbenix.app.quarkifihome.service.cloudsvc.PropertySynchJob;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

public class StartupSetup {
    private static StartupSetup instance = new StartupSetup();
    private Activity activity;
    private LoginLauncher loginLauncher;
    private boolean syncStarted = false;

    private StartupSetup(){
    }

    public static StartupSetup getInstance(){
        return instance;
    }

    /**
     * Resets the sync flag for this activity; any failure while showing the dialog is only logged.
     */
    public void initializeCheck(Activity activity, DeviceGateway gateway){
        try {
            this.activity = activity;
            syncStarted = false;
            if(UserManager.getInstance().getHandler().getUserId()==null) {
                loginLauncher = new LoginLauncher();
                loginLauncher.show(((FragmentActivity) activity).getFragmentManager(), "LoginLauncher");
            }
        }catch(Exception e){
            Log.e("startsetup","exception increating dialog login"+e.getMessage());
        }

    }

    /**
     * The flag is read before dismissLogin because that call resets it. Traced: the first call
     * sees false and starts the job; a second call during the job sees true, restores it and
     * returns; when the job ends, dismissLogin clears the flag, so a later call syncs again.
     */
    public void postTokenGeneration(){
        boolean alreadyStarted = syncStarted;
        dismissLogin();
        if(alreadyStarted) {
            syncStarted = true;
            return;
        } else {
            syncStarted = true;

            ActionExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    new PropertySynchJob().run();
                    dismissLogin();
                }
            });
        }
    }

    /**
     * Dismissal is posted to the UI thread, and the flag is cleared whether or not a dialog
     * exists.
     */
    private void dismissLogin() {
        if (loginLauncher != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginLauncher.dismiss();
                }
            });
        }
        syncStarted = false;
    }

}
