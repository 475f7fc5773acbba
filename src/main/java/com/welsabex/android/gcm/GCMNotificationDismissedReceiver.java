package com.welsabex.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welsabex.android.WelsaBexApp;

import javax.inject.Inject;

/**
 * Clears the saved notification state once the user swipes a notification away.
 */
public class GCMNotificationDismissedReceiver extends BroadcastReceiver {

    public static final String DISMISSED_NOTIFICATION_ID = "DISMISSED_NOTIFICATION_ID";

    @Inject
    SharedPreferences mSharedPreferences;

    /**
     * This is called when there is a broadcast after a user has dismissed an existing notification
     *
     * @param context context
     * @param intent intent containing notification id to be dismissed
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Injected here rather than in the constructor: a JVM host (Robolectric) builds the
        // manifest's receivers before the app's onCreate makes the component.
        WelsaBexApp.getInstance().getAppComponent().inject(this);
        // Throws NullPointerException if the intent has no extras. A missing key gives 0.
        int notificationId = intent.getExtras().getInt(DISMISSED_NOTIFICATION_ID);
        mSharedPreferences
                .edit()
                .remove(MyFcmListenerService.getSharedPreferencesKeyForOrganizationId(notificationId))
                .apply();
    }
}
