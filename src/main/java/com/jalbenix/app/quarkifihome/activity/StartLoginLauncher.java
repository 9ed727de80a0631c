/*
 * Login screen that runs Google sign-in, hands the account to GoogleLoginHandler for Firebase
 * authentication, and then waits for a token before opening JalbenixHome. Tapping the sign-in
 * button shows signInDialog and launches the sign-in intent with RC_SIGN_IN. onActivityResult
 * dismisses the dialog and passes the result to handleSignInResult, which starts the token poll
 * and the Firebase step. showSyncStatus then re-posts itself on the shared handler until a token
 * appears or its dialog is dismissed. onDestroy removes any poll still pending.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;
import com.jalbenix.app.quarkifihome.util.LocationHelper;

public class StartLoginLauncher extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,View.OnClickListener
{

    private static final String TAG = "SignInActivity";
    private ProgressDialog signInDialog;
    private GoogleSignInOptions signInOptions;
    private GoogleApiClient apiClient;
    /**
     * Lets onActivityResult tell the sign-in result apart from other activity results.
     */
    private static final int RC_SIGN_IN = 9001;
    private Handler handler;
    /**
     * Created lazily by showSyncStatus and reused for every poll.
     */
    private ProgressDialog syncDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN)
        {
            // Closes the dialog that startSignIn opened.
            signInDialog.dismiss();
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onClick(View v)
    {
        int i = v.getId();
        if (i == R.id.sign_in_button)
        {
            startSignIn();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_launcher);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if(Build.VERSION.SDK_INT >= 21)
        {
            Window window = getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }


        // The same options configure both the API client and the button's scopes.
        signInOptions=UserManager.getInstance().getHandler().getGoogleOptions(this);
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by signInOptions.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();

        // Shares the client with GoogleLoginHandler so both work on one sign-in session.
        GoogleLoginHandler.getInstance().setGoogleClient(apiClient);



        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        signInButton.setScopes(signInOptions.getScopeArray());
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        GoogleLoginHandler.getInstance().initializeFirebase();
        signInDialog=new ProgressDialog(this);
        signInDialog.setMessage("Signing in...");
        handler = new Handler();

        //Check for permissions
        LocationHelper locationHelper = new LocationHelper(this);
        locationHelper.checkLocationPermissions();

        // Opens the privacy policy page in a browser through an ACTION_VIEW intent.
        Button privPolicy=(Button)findViewById(R.id.privpolicy);
        privPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browse = new Intent();
                browse.setAction(Intent.ACTION_VIEW);
                browse.addCategory(Intent.CATEGORY_BROWSABLE);
                browse.setData(Uri.parse("http://www.vendor-site.example/privacy-policy"));
                startActivity(browse);

                Log.e("browse","browse hit");


            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){

    }



    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Removes pending showSyncStatus polls so none can start JalbenixHome after this activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * The dialog shown here stays up until onActivityResult handles RC_SIGN_IN.
     */
    private void startSignIn()
    {
        signInDialog.show();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Polls every 2 s after the first waitTime until the user handler returns a non-null token, or
     * until the dialog is cancelled with back (as after "Authentication failed."), which leaves the
     * sign-in button to tap again. A single dialog is reused, and only its message changes while it
     * is showing.
     */
    private  void showSyncStatus(String status,long waitTime)
    {
        if(syncDialog==null)
        {
            syncDialog=new ProgressDialog(this);
            syncDialog.setCanceledOnTouchOutside(false);
        }
        if (syncDialog.isShowing())
        {
            syncDialog.setMessage(status);
        }
        else
        {
            syncDialog.setTitle("Synchronizing with cloud");
            syncDialog.setMessage(status);
            syncDialog.show();
        }

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {


                // With no token and the dialog still up, the poll re-posts with a 2 s delay, so
                // checks run at 2 s, 4 s, 6 s and so on after sign-in. A dismissed dialog ends the
                // loop.
                if(UserManager.getInstance().getHandler().getToken()==null)
                {
                    if(syncDialog.isShowing())
                        showSyncStatus("Waiting...",2000);
                }
                else
                {
                    try
                    {
                        // Any Throwable while leaving is ignored, and the loop then stops without
                        // navigating.
                        syncDialog.dismiss();
                        Intent intent = new Intent(StartLoginLauncher.this, JalbenixHome.class);
                        startActivity(intent);
                        finish();
                    }
                    catch (Throwable t)
                    {

                    }
                }
            }
        },waitTime);
    }

    private void handleSignInResult(GoogleSignInResult result)
    {
        Log.e(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess())
        {
            // Google Sign In was successful, authenticate with Firebase
            GoogleSignInAccount account = result.getSignInAccount();
            Log.e(TAG, "handleSignInResult:" + account.getDisplayName() + account.getEmail());
            // The poll is scheduled before the Firebase step starts, and its first token check
            // runs 2 s later.
            showSyncStatus("Waiting...",2000);
            GoogleLoginHandler.getInstance().firebaseAuthWithGoogle(account,this);
            Toast.makeText(StartLoginLauncher.this,"Logged In...",Toast.LENGTH_SHORT).show();
        } else
        {
            // On failure no poll starts, so the user stays on this screen and can tap sign-in
            // again.
            Toast.makeText(StartLoginLauncher.this,"Login Failure",Toast.LENGTH_SHORT).show();
            Log.e(TAG, "handleSignInResult:"+"FAilure"+result.getStatus());
        }
    }
}
