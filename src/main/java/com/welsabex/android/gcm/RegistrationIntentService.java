/*
 * Sends the Firebase instance-id token to the backend when it differs from the last one sent.
 * onHandleIntent asks Firebase for the instance id, and the success listener, running on
 * AsyncTask's thread pool, compares the token with the one stored under "GCM_REGISTRATION_TOKEN".
 * It calls the API only when they differ. Each attempt's outcome is stored as a boolean under a
 * key that includes the app's version code, and the token itself is stored only after a successful
 * send. onCreate injects mSharedPreferences, which both onHandleIntent and the listener read.
 */
package com.welsabex.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.utils.CLog;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    @Inject
    SharedPreferences mSharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WelsaBexApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The key is worked out on the service thread before the listener exists, and the listener
        // captures it.
        final String sentTokenToServerVersionSpecificKey = getSentTokenToServerVersionSpecificKey(this);
        try {
            // The lock is held only while the listener is registered; the listener body runs later
            // on a pool thread, outside it.
            synchronized (TAG) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                final String token = instanceIdResult.getToken();

                                // With nothing stored, the "no token" default is compared instead,
                                // so a first run sends the token.
                                String previouslySentTokenIdToBackend = mSharedPreferences.getString("GCM_REGISTRATION_TOKEN", "no token");

                                if (token.equals(previouslySentTokenIdToBackend)) {
                                    CLog.i("GCM", "stored and new firebase ids are the same. not sending the id to the backend. ");
                                }
                                else {
                                    try {

                                        boolean successfullySentGcmRegistrationTokenToServer = sendRegistrationToServer(token);

                                        CLog.i(TAG, "successfullySentGcmRegistrationTokenToServer = " + successfullySentGcmRegistrationTokenToServer);

                                        // You should store a boolean that indicates whether the generated token has been
                                        // sent to your server. If the boolean is false, send the token to your server,
                                        // otherwise your server should have already received the token.
                                        mSharedPreferences.edit().putBoolean(sentTokenToServerVersionSpecificKey, successfullySentGcmRegistrationTokenToServer).apply();
                                        if (successfullySentGcmRegistrationTokenToServer) {
                                            // The token is saved only after a successful send, so
                                            // after a failure the next run sees a different stored
                                            // value and tries again.
                                            mSharedPreferences.edit().putString("GCM_REGISTRATION_TOKEN", token).apply();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CLog.d(TAG, "Failed to send token to server", e);

                                        // If the send throws, the flag is set to false and the
                                        // stored token stays unchanged.
                                        mSharedPreferences.edit().putBoolean(sentTokenToServerVersionSpecificKey, false).apply();
                                    }
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // This catch covers failures while requesting the instance id and adding the listener,
            // not exceptions thrown later inside the listener.
            CLog.d(TAG, "Failed to complete token refresh", e);
            mSharedPreferences.edit().putBoolean(sentTokenToServerVersionSpecificKey, false).apply();
        }
    }

    private boolean sendRegistrationToServer(String token) throws ExecutionException, InterruptedException {
        WelsaBexAPI welsaBexAPI = WelsaBexAPI.getInstance();
        if (welsaBexAPI != null) {
            // ExecutionException and InterruptedException propagate to the caller's catch, which
            // sets the flag to false.
            return welsaBexAPI.sendGcmRegistrationIdToBackend(token, WelsaBexAPI.getInstance().getAuthToken(), false);
        }
        else {
            // Returns false when no WelsaBexAPI instance exists, so that case counts as a failed
            // send.
            return false;
        }
    }

    public static String getSentTokenToServerVersionSpecificKey(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, versionCode stays 0.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // For example, versionCode 42 gives "sentTokenToServer-42", and a failed lookup gives
        // "sentTokenToServer-0".
        String keyForSharedPreferences = "sentTokenToServer-" + versionCode;
        CLog.d(TAG, "registration pref key: " + keyForSharedPreferences);

        return keyForSharedPreferences;
    }
}
