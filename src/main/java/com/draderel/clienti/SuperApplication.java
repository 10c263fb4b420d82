/*
 * Re-creates FirebaseApp from the last saved options whenever the app process starts.
 */
package com.draderel.clienti;

import android.app.Application;

public final class SuperApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NativeFcm.restore(this);
    }
}
