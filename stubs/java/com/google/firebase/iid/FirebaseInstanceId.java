/*
 * Plain stand-in for Firebase's instance id service: the push token is made on the device, a
 * random id kept in the app's SharedPreferences (file "firebase_instance_id", key "token"), so it
 * stays the same until the app's data is cleared. Google's servers never see it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private final FirebaseApp mApp;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    /**
     * The instance id of the default FirebaseApp, which must be initialized.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    /**
     * A finished task holding the token, made and stored on the first call.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = mApp.getApplicationContext()
                    .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String storedToken = preferences.getString(KEY_TOKEN, null);
            if (storedToken == null) {
                storedToken = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, storedToken).commit();
            }
            token = storedToken;
        }
        // The task is already complete when returned, while Firebase's completes only after its
        // servers answer; the token here is a random UUID, not a registration token.
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
