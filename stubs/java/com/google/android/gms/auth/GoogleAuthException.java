/*
 * Plain stand-in for Google's sign-in service (play-services-auth): the error of a token request
 * that can't be answered.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
