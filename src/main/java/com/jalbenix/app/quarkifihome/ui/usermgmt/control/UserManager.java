/*
 * Eager singleton that holds the Firebase id, the active login handler and one non-cancelable
 * "Synchronizing with Cloud" dialog. The handler defaults to the Google one, and the dialog only
 * appears once setActivity has supplied an activity.
 */
package com.jalbenix.app.quarkifihome.ui.usermgmt.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.jalbenix.app.quarkifihome.ui.usermgmt.LoginHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

public class UserManager {
    private static final String TAG = "ContentValues";
    private static UserManager instance = new UserManager();
    private String firebaseId;
    private LoginHandler handler;
    private Activity activity;
    private ProgressDialog progressDialog;

    private UserManager(){
    }
    public static UserManager getInstance(){return instance;}
    public String getFirebaseId(){
        return firebaseId;
    }

    public LoginHandler getHandler(){
        // The first call falls back to the GoogleLoginHandler singleton, so every caller shares
        // that same handler.
        if(handler == null)
            handler = GoogleLoginHandler.getInstance();
        return handler;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFirebaseId(String firebaseId){
        Log.e(TAG, "New Firebase ID received: "+firebaseId);
        this.firebaseId = firebaseId;
    }

    public void startProgressDialog(){
        // The dialog is built once, against whichever activity is set at that moment, and later
        // setActivity calls don't rebind it. With no activity set, nothing is shown.
        if(progressDialog == null && activity != null){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Synchronizing with Cloud....");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if(progressDialog != null)
            progressDialog.show();
    }

    public void stopProgressDialog(){
        // Dismissing keeps the dialog object, so the next start shows the same one again.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
