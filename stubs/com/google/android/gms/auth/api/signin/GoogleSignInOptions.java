/*
 * Stand-in for Google Play services' GoogleSignInOptions, not the library: records what the
 * app asks sign-in for (ID token, email, server auth code) and the scopes that follow from it.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    private final List<Scope> scopes;
    private final boolean idTokenRequested;
    private final boolean emailRequested;

    private GoogleSignInOptions(List<Scope> scopes, boolean idTokenRequested, boolean emailRequested) {
        this.scopes = scopes;
        this.idTokenRequested = idTokenRequested;
        this.emailRequested = emailRequested;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private final List<String> scopeNames = new ArrayList<>();
        private boolean idTokenRequested;
        private boolean emailRequested;

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            for (Scope scope : options.scopes) {
                scopeNames.add(scope.toString());
            }
            idTokenRequested = options.idTokenRequested;
            emailRequested = options.emailRequested;
        }

        private Builder requestProfile() {
            addScope("profile");
            return this;
        }

        /**
         * Ignores both arguments and adds no scope or flag, unlike the library, which records the
         * server client id so that sign-in returns a server auth code.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenRequested = true;
            addScope("openid");
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            addScope("email");
            return this;
        }

        private void addScope(String name) {
            if (!scopeNames.contains(name)) {
                scopeNames.add(name);
            }
        }

        public GoogleSignInOptions build() {
            List<Scope> scopes = new ArrayList<>();
            for (String name : scopeNames) {
                scopes.add(new Scope(name));
            }
            return new GoogleSignInOptions(scopes, idTokenRequested, emailRequested);
        }
    }
}
