/*
 * Stand-in for Firebase Authentication's AuthResult, not the library. The app reads nothing
 * from it (it reads the signed-in user from FirebaseAuth), so it carries nothing.
 */
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {
    }
}
