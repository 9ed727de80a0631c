/*
 * Stand-in for Firebase Authentication's FirebaseUser, not the library. ID tokens are made
 * locally (random UUIDs); a cached token is reused for an hour unless a refresh is forced, and
 * a user no longer signed in gets no token.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private final FirebaseAuth auth;
    private final String uid;
    private final String displayName;
    private String idToken;
    private long idTokenIssuedAt;

    FirebaseUser(FirebaseAuth auth, String uid, String displayName) {
        this.auth = auth;
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (auth.getCurrentUser() != this) {
            return Tasks.forException(new IllegalStateException("User is not signed in"));
        }
        long now = System.currentTimeMillis();
        if (forceRefresh || idToken == null || now - idTokenIssuedAt >= TOKEN_LIFETIME_MS) {
            idToken = UUID.randomUUID().toString();
            idTokenIssuedAt = now;
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
