/*
 * Runs once at launch: after initExternalAuth succeeds, it starts the authenticator's launch
 * intent with every extra this activity was started with, then finishes.
 */
package com.welsabex.android.externalauth;

import android.content.Intent;
import android.os.Bundle;

import com.welsabex.android.BuildConfig;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.utils.CLog;

/**
 * The log-in of flavours built with BuildConfig.EXTERNAL_AUTH: ExternalAuthUtility.requestExternalAuth
 * starts it, with the authenticator's server URL and a channel to open as extras. It hands these
 * to the authenticator app, which logs the user in and brings the token back through the log-in
 * deep link. It has no screen of its own, and shows no reconnect banner (BaseActivity leaves it
 * out).
 */
public class ExternalAuthActivity extends BaseActivity {
    private static final String TAG = ExternalAuthActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes over the server URL; without the authenticator installed this has sent the user
        // to the store and finished.
        if (!ExternalAuthUtility.initExternalAuth(this)) {
            return;
        }

        // initExternalAuth has just found this launch intent.
        Intent authenticatorIntent = getPackageManager().getLaunchIntentForPackage(BuildConfig.EXTERNAL_AUTH_PACKAGE_ID);
        // Extras are copied only when present; without them the authenticator gets its plain
        // launch intent.
        if (getIntent().getExtras() != null) {
            authenticatorIntent.putExtras(getIntent().getExtras());
        }
        CLog.i(TAG, "asking the authenticator for a log-in");
        startActivity(authenticatorIntent);
        // Finishing here keeps this invisible step out of the back stack, so returning from the
        // authenticator does not land on it.
        finish();
    }
}
