// Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp): the default app, started
// with the application's context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Starts the default app; a new application (process) gets a new one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Reads no FirebaseOptions here; the SDK's initializeApp(Context) loads them from
        // resources and returns null when none are found.
        Context appContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != appContext) {
            defaultApp = new FirebaseApp(appContext);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
