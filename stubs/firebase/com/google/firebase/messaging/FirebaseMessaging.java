// Stand-in for Firebase Messaging, whose tokens come from Google's push servers through Google
// Play services: the token is random, one for the whole process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final String TOKEN = token();

    private FirebaseMessaging() {
    }

    private static String token() {
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps(null).isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        return new Task<>(TOKEN);
    }
}
