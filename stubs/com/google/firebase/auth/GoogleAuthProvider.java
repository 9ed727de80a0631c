/*
 * Stand-in for Firebase Authentication's GoogleAuthProvider, not the library: wraps a Google
 * ID token into a credential.
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
