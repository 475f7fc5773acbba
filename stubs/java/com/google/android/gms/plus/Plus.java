/*
 * Plain stand-in for the Google+ API of Google Play services, as the Google sign-in uses it: the
 * API handle and scopes to build a GoogleApiClient with, and the signed-in account's name, which
 * is the device's first Google account (type "com.google" in AccountManager). There is no
 * account chooser.
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    /**
     * The account calls, made with a connected client.
     */
    public static final class Account {

        private Account() {
        }

        /**
         * The name of the signed-in account.
         *
         * @throws IllegalStateException when client is not connected
         */
        public String getAccountName(GoogleApiClient client) {
            checkConnected(client);
            return AccountManager.get(client.getContext())
                    .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)[0].name;
        }

        /**
         * With no account chooser there is no chosen account to forget: the next connection
         * signs in with the device's first Google account again.
         */
        public void clearDefaultAccount(GoogleApiClient client) {
            checkConnected(client);
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }
}
