/*
 * Stand-in for Google Play services' Google sign-in API, not the library. No Google screen or
 * server is reached: the account that "picks itself" on the sign-in screen is the one the run
 * gives with setAccountForRun (tests, the start example). With no account given the sign-in
 * fails with SIGN_IN_REQUIRED. ID tokens are made locally (random UUIDs) and remembered, so the
 * Firebase auth stand-in can tell which account a credential belongs to.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static String accountId;
    private static String accountEmail;
    private static String accountDisplayName;
    /** Options of the client that asked for the last sign-in intent. */
    private static GoogleSignInOptions requestOptions;
    private static final Map<String, GoogleSignInAccount> issuedIdTokens = new ConcurrentHashMap<>();

    /**
     * Stand-in hook: the Google account that signs in during this run.
     */
    public static synchronized void setAccountForRun(String id, String email, String displayName) {
        accountId = id;
        accountEmail = email;
        accountDisplayName = displayName;
    }

    /**
     * Stand-in hook: no account is given any more, so sign-in fails.
     */
    public static synchronized void clearAccountForRun() {
        setAccountForRun(null, null, null);
    }

    /**
     * Stand-in hook for the Firebase auth stand-in: the account an ID token was issued to, or null.
     */
    public static GoogleSignInAccount findAccountByIdToken(String idToken) {
        return idToken == null ? null : issuedIdTokens.get(idToken);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        synchronized (GoogleSignInApi.class) {
            requestOptions = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        }
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * The host hands back the sign-in screen's result; null data means the screen was left
     * without a result.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        synchronized (GoogleSignInApi.class) {
            if (data == null) {
                return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED, "sign-in cancelled"));
            }
            if (accountId == null) {
                return new GoogleSignInResult(null, new Status(Status.SIGN_IN_REQUIRED, "no account given for this run"));
            }
            GoogleSignInOptions options = requestOptions != null ? requestOptions : GoogleSignInOptions.DEFAULT_SIGN_IN;
            String idToken = options.isIdTokenRequested() ? UUID.randomUUID().toString() : null;
            GoogleSignInAccount account = new GoogleSignInAccount(accountId,
                    options.isEmailRequested() ? accountEmail : null, accountDisplayName, idToken);
            if (idToken != null) {
                issuedIdTokens.put(idToken, account);
            }
            return new GoogleSignInResult(account, new Status(Status.SUCCESS, null));
        }
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(Status.API_NOT_CONNECTED, "client not connected"));
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }
}
