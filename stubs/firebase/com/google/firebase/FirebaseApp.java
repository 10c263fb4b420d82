// Stand-in for Firebase's FirebaseApp, which is served only from Google's repository and needs
// Google Play services: it keeps the apps the code initializes, in this process.
package com.google.firebase;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseApp {
    // The live list, so that a test can start with none.
    private static final List<FirebaseApp> APPS = new CopyOnWriteArrayList<>();

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        return APPS;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp();
        APPS.add(app);
        return app;
    }
}
