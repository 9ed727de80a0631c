/*
 * Signs a Google account into Firebase and caches the user's ID token, id and display name in one
 * eager singleton. initializeFirebase must run first, because both firebaseAuthWithGoogle
 * overloads and logout() use firebaseAuth and authListener without creating them. A successful
 * credential sign-in calls refreshToken(true), while the auth-state listener calls
 * refreshToken(false) when it sees a user. refreshToken starts a ten-minute repeating timer on its
 * first call and hands each token request to a TokenRefreshCallback, which writes the token and
 * the retry fields back into this object.
 */
package com.jalbenix.app.quarkifihome.ui.usermgmt.impl;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.usermgmt.LoginHandler;

import java.util.Timer;
import java.util.TimerTask;

public class GoogleLoginHandler implements LoginHandler {
    private static final String TAG = "SignInActivity";
    private FirebaseAuth firebaseAuth;
    /**
     * The private constructor keeps this the only instance, and UserManager and the token
     * callbacks all work on it.
     */
    private static GoogleLoginHandler instance = new GoogleLoginHandler();
    private String userId;

    private FirebaseAuth.AuthStateListener authListener;
    private GoogleApiClient googleClient;
    private GoogleSignInOptions signInOptions; // so we can create it only once
    private FirebaseUser firebaseUser;


    private Timer refreshTimer;
    /**
     * Package-private so TokenRefreshCallback can store each fetched token here. It stays null
     * until the first success, and logout() sets it back to null.
     */
    String token;
    private String displayName;

    private GoogleLoginHandler() {
    }
    public static GoogleLoginHandler getInstance(){return instance;}

    public void firebaseAuthWithGoogle(GoogleSignInAccount acct, final View view) {

        Log.e(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        // Once a user appears, the listener can also call refreshToken(false), next to the
        // refreshToken(true) that runs on success below.
        firebaseAuth.addAuthStateListener(authListener);
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener((Activity) view.getContext(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.e(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "signInWithCredential", task.getException());
                            Toast.makeText(view.getContext(), "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // true makes the token callback call StartupSetup.postTokenGeneration
                            // once the token arrives.
                            refreshToken(true);
                        }
                    }
                });


    }

    public GoogleApiClient getGoogleClient() {
        return googleClient;
    }

    public GoogleSignInOptions getGoogleOptions(Context activity) {
        // The options are built only once. Later calls return the cached options and never read
        // the given context.
        if(signInOptions == null) {
            Log.e("GOOGLE opt", activity.getString(R.string.default_web_client_id));
            // Configure Google Sign In
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(activity.getString(R.string.default_web_client_id), false)
                    .requestIdToken(activity.getString(R.string.default_web_client_id))
                    .requestEmail();
            signInOptions = builder.build();

        }
        return signInOptions;
    }

    public FirebaseAuth.AuthStateListener getListener() {
        return authListener;
    }

    @Override
    public void login(Object arg) {

    }

    public String getToken(){
        return token;
    }

    public String getUserDisplayName(){
        // This looks up the current user on every call, so it works even before
        // initializeFirebase. With nobody signed in it returns the last cached name, or null if
        // none was ever seen.
        firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        firebaseUser = user;
        if(user != null){
            displayName = user.getDisplayName();
        }

        return displayName;
    }

    public String getUserId(){
        firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        firebaseUser = user;
        if(user != null){
            userId = user.getUid();
        }

        return userId;
    }
    public void initializeFirebase() {
        firebaseAuth = FirebaseAuth.getInstance();
        // One-shot listener: the first time it sees a signed-in user it detaches itself and
        // refreshes the token without the startup notice.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                firebaseUser = GoogleLoginHandler.this.firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {

                    // User is signed in
                    GoogleLoginHandler.getInstance().firebaseAuth.removeAuthStateListener(this);
                    refreshToken(false);
                }

            }
        };
    }

    @Override
    public void logout(){
        firebaseAuth.removeAuthStateListener(authListener);
        firebaseAuth.signOut();
        // With userId and token null, getToken returns null, and getUserId also returns null while
        // Firebase reports no user.
        userId = null;
        token = null;
    }


    /**
     * These fields are shared with TokenRefreshCallback. A failed fetch is retried after 2000 ms
     * while retryCount++ < maxRetries, so counts 0 to 19 pass and 20 retries run before the count
     * resets; a success resets it to 0.
     */
    int retryCount = 0;
    int maxRetries = 20;
    Timer retryTimer;
    public void refreshToken(final boolean notifyStartup){
        // Fetching the instance again lets this run from the timer thread or before
        // initializeFirebase.
        firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = firebaseAuth.getCurrentUser();
        firebaseUser = user;
        // Only the first call schedules the timer. Its first rerun comes 600000 ms (ten minutes)
        // later and then every ten minutes, always with notifyStartup false.
        if(refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshToken(false);
                }
            }, 600000, 600000);

        }

        // With no user this only logs, and the timer checks again on its next period.
        if(user != null) {

            // User is signed in
            userId = user.getUid();
            displayName = user.getDisplayName();
            Log.e(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            // false returns Firebase's cached token unless it has expired. The callback stores the
            // result or schedules a retry.
            user.getIdToken(false).addOnCompleteListener(new TokenRefreshCallback(this, notifyStartup));

        }
        else {
            // User is signed out
            Log.e(TAG, "user is not loged in");
        }
    }

    public void setGoogleClient(GoogleApiClient googleClient) {
        this.googleClient = googleClient;
    }

    public void logout(final Activity activity, Object clientObject) {
        GoogleApiClient client = (GoogleApiClient) clientObject;
        if(!client.isConnected()) {
            // connect() does not wait for the connection, and signOut is requested straight after
            // it.
            client.connect();
        }
        Auth.GoogleSignInApi.signOut(client).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Toast.makeText(activity, "Logged Out", Toast.LENGTH_SHORT).show();
                    }
                });
        // Firebase sign-out happens at once, without waiting for the Google result, which only
        // drives the toast.
        logout();
    }
    public void firebaseAuthWithGoogle(GoogleSignInAccount acct, final Activity activity) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        // Same flow as the View overload, with the completion listener bound directly to the given
        // activity.
        firebaseAuth.addAuthStateListener(authListener);
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.e(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "signInWithCredential", task.getException());
                            Toast.makeText(activity, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            refreshToken(true);
                        }
                    }
                });


    }
}
