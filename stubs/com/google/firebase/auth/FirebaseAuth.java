/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: every sign-in
 * succeeds, so the app's own business-code lookup decides the login.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Task.<AuthResult>forResult(new AuthResult() {
        });
    }
}
