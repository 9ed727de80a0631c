/*
 * Contract for a sign-in provider: log in and out, refresh and read the token, user id and name,
 * and build Google sign-in options from a context.
 */
package com.jalbenix.app.quarkifihome.ui.usermgmt;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public interface LoginHandler {
    void login(Object arg);
    void logout();
    void logout(Activity activity, Object arg);
    void refreshToken(boolean firstRefresh);
    String getToken();
    String getUserId();
    String getUserDisplayName();
    public GoogleSignInOptions getGoogleOptions(Context activity);
}
