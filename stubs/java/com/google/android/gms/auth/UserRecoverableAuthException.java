/*
 * Plain stand-in for Google's sign-in service (play-services-auth): the error of a token request
 * that the user can fix through the Intent it carries. The stand-in GoogleAuthUtil never needs
 * the user's consent, so it never throws this; the app still catches it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /**
     * The screen to start for result so the user can fix the error.
     */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
