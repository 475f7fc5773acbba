/*
 * Plain stand-in for Google Play services' availability check: Play services count as present
 * when their package, com.google.android.gms, is installed on the device (a test can install it,
 * e.g. with Robolectric's ShadowPackageManager.installPackage); otherwise the answer is
 * SERVICE_MISSING. Nothing here can install or update them.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * ConnectionResult.SUCCESS when the Play services package is installed and enabled,
     * SERVICE_DISABLED when it is installed but disabled, SERVICE_MISSING otherwise.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            boolean enabled = context.getPackageManager()
                    .getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
            // Version and signature are not checked, so SERVICE_VERSION_UPDATE_REQUIRED and
            // SERVICE_INVALID never come back here, though Play services can return them.
            return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * True for the errors a user could fix by installing, updating or enabling Play services.
     */
    public boolean isUserResolvableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    /**
     * A dialog that tells the user that Play services are not usable and closes on OK. With no
     * store to install them from, it offers nothing more, whatever the codes.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // This always returns a dialog, even for SUCCESS or an error that isUserResolvableError
        // rejects; Play services returns null for those.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
