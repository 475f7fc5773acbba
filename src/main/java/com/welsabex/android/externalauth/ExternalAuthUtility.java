/*
 * Connects this app with a separate authenticator app. initExternalAuth is the gate: when no
 * launch intent for the authenticator is found, it sends the user to the store and finishes the
 * activity; otherwise it adopts any server URL the authenticator passed in the launching intent.
 * requestExternalAuth then starts ExternalAuthActivity and copies the server URL and channel id
 * extras along. openChannelPassedFromExternalAuthApp later uses that channel id to open
 * ChannelActivity once. All three read the calling activity's own launching intent, so they act on
 * whatever extras that activity was started with.
 */
package com.welsabex.android.externalauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.utils.CLog;

public class ExternalAuthUtility {
    private static final String TAG = ExternalAuthUtility.class.getSimpleName();

    /**
     * Returns false only after finishing the activity, so a caller should stop its own setup on
     * false. On true, a server URL extra that is present, non-null and different from the current
     * one replaces the API's server URL and clears the auth token. The same URL leaves both
     * untouched.
     */
    public static boolean initExternalAuth(final Activity activity) {
        boolean callerIsAuthenticator = activity.getPackageManager().getLaunchIntentForPackage("") != null;

        if (!callerIsAuthenticator) {
            // app can't communicate with the authenticator, inform the user to install the app and close it
            if (!resolveAndStartIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=")))) {
                // The market: link is tried first, and the web store page is used only when no
                // activity resolves it. If neither resolves, nothing is shown, but the activity
                // still finishes.
                resolveAndStartIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=")));
            }
            activity.finish();
            return false;

        } else {
            // check the bundle for any extras from the authenticator, and save them to app's storage.
            Intent launchingIntent = activity.getIntent();
            if (launchingIntent.hasExtra("SERVER_URL_WITHOUT_HTTPS")) {
                String externalAuthServerUrl = launchingIntent.getExtras().getString("SERVER_URL_WITHOUT_HTTPS");
                if (externalAuthServerUrl != null && !externalAuthServerUrl.equals(WelsaBexAPI.getInstance().getServerUrlWithoutHttps())) {
                    CLog.e(TAG, "updating server url for external auth, removing token");
                    WelsaBexAPI.getInstance().setServerUrl(externalAuthServerUrl);
                    // The token was issued for the previous server, so it is dropped rather than
                    // reused against the new URL.
                    WelsaBexAPI.getInstance().setAuthToken(null);
                }
            }
            return true;
        }
    }

    /**
     * Checks that some activity can handle the intent before starting it, because startActivity
     * with an unresolvable intent throws ActivityNotFoundException. The return value tells the
     * caller whether to try a fallback.
     */
    private static boolean resolveAndStartIntent(Activity activity, Intent intent) {
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards only extras that are actually present on the caller's launching intent, so
     * ExternalAuthActivity sees the same server URL and channel id the authenticator supplied.
     */
    public static void requestExternalAuth(Activity activity) {
        Intent i = new Intent(activity, ExternalAuthActivity.class);
        if (activity.getIntent().hasExtra("SERVER_URL_WITHOUT_HTTPS")) {
            i.putExtra("SERVER_URL_WITHOUT_HTTPS", activity.getIntent().getExtras().getString("SERVER_URL_WITHOUT_HTTPS"));
        }

        // pass through the channel id if present
        if (activity.getIntent().hasExtra("CHANNEL_ID")) {
            // Read back with a default of -1, the same sentinel that
            // openChannelPassedFromExternalAuthApp treats as no channel.
            i.putExtra("CHANNEL_ID", activity.getIntent().getExtras().getInt("CHANNEL_ID", -1));
        }

        activity.startActivity(i);
    }

    public static void openChannelPassedFromExternalAuthApp(Activity activity) {
        Intent launchingIntent = activity.getIntent();
        if (launchingIntent.hasExtra("CHANNEL_ID")) {
            int channelId = launchingIntent.getExtras().getInt("CHANNEL_ID", -1);
            if (channelId != -1) {
                // Removing the extra from the activity's own intent makes this one-shot: a later
                // call on the same activity finds no CHANNEL_ID and opens nothing.
                launchingIntent.removeExtra("CHANNEL_ID");
                Intent channelActivity = new Intent(activity, ChannelActivity.class);
                channelActivity.putExtra("CHANNEL_ID", channelId);
                activity.startActivity(channelActivity);
            }
        }
    }
}
