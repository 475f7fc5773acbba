/*
 * Plain stand-in for Firebase's app object: holds the application context that the other
 * Firebase stand-ins (FirebaseInstanceId) use. Nothing is sent to Google.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Makes the default app once; later calls return it.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            // No FirebaseOptions are read from resources, so this never returns null; Firebase's
            // initializeApp does when the options are missing.
            sInstance = new FirebaseApp(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @throws IllegalStateException when initializeApp has not run
     */
    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
