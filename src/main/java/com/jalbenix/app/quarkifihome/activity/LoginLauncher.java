package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

/**
 * Sign-in dialog shown over a screen when no user or token is known (StartupSetup, SynchView).
 * It runs Google sign-in, then Firebase auth through GoogleLoginHandler; the token callback
 * lets StartupSetup dismiss it and start the property sync.
 */
public class LoginLauncher extends DialogFragment implements View.OnClickListener
{
    private static final String TAG = "SignInActivity";
    /**
     * Request code for the sign-in activity, as in StartLoginLauncher.
     */
    private static final int RC_SIGN_IN = 9001;
    private SignInButton signInButton;

    public LoginLauncher()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        GoogleLoginHandler loginHandler = GoogleLoginHandler.getInstance();
        GoogleSignInOptions signInOptions = loginHandler.getGoogleOptions(getActivity());
        // The dialog can come up before StartLoginLauncher ever ran in this process; the client
        // and Firebase state it would have set up are made here then.
        if (loginHandler.getGoogleClient() == null)
        {
            loginHandler.setGoogleClient(new GoogleApiClient.Builder(getActivity())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build());
        }
        if (loginHandler.getListener() == null)
        {
            loginHandler.initializeFirebase();
        }

        // Inflated with the activity's inflater so the button's context is the activity, which
        // firebaseAuthWithGoogle casts it to.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.login_launcher, null);
        signInButton = (SignInButton) v.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        signInButton.setScopes(signInOptions.getScopeArray());
        signInButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        FirebaseAuth.getInstance().addAuthStateListener(GoogleLoginHandler.getInstance().getListener());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FirebaseAuth.getInstance().removeAuthStateListener(GoogleLoginHandler.getInstance().getListener());
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.sign_in_button)
        {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(GoogleLoginHandler.getInstance().getGoogleClient());
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.e(TAG, "handleSignInResult:" + result.isSuccess());
            if (result.isSuccess())
            {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                GoogleLoginHandler.getInstance().firebaseAuthWithGoogle(account, signInButton);
            }
            else
            {
                // On failure the dialog stays up and sign-in can be tapped again.
                Toast.makeText(getActivity(), "Login Failure", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "handleSignInResult:" + "FAilure" + result.getStatus());
            }
        }
    }
}
