/*
 * Stand-in for Firebase Authentication's AuthCredential, not the library: holds the Google ID
 * token that FirebaseAuth checks.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
