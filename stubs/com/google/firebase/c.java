// Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp): the default app, started
// with the application's context.
package com.google.firebase;

import android.content.Context;

public class c {
    private static c defaultApp;

    private final Context context;

    private c(Context context) {
        this.context = context;
    }

    /** initializeApp: starts the default app; a new application (process) gets a new one. */
    public static synchronized c a(Context context) {
        Context appContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != appContext) {
            defaultApp = new c(appContext);
        }
        return defaultApp;
    }

    public static synchronized c getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
