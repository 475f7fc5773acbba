/*
 * Plain stand-in for Google's sign-in service (play-services-auth): hands out access tokens for
 * the Google accounts on this device, that is, the accounts of type "com.google" in Android's
 * AccountManager (a test adds one, e.g. with AccountManager.addAccountExplicitly). There are
 * none on a device without Google's services, so every request then fails.
 *
 * A token is made on the device from the account name:
 *   "gstandin." + Base64(URL_SAFE | NO_WRAP | NO_PADDING) of the account name's UTF-8 bytes
 *   + "." + a number
 * The number changes when clearToken drops the token, so the next token differs.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final String TOKEN_PREFIX = "gstandin.";

    /**
     * The token handed out for each account name and not cleared yet.
     */
    private static final Map<String, String> sTokens = new HashMap<>();
    private static int sTokensMade;

    private GoogleAuthUtil() {
    }

    /**
     * Returns the token of accountName, making one if it has none. The scope is not checked.
     *
     * @throws GoogleAuthException when accountName is no Google account on this device
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Play services' getToken throws IllegalStateException when called on the main thread and
        // fetches the token over the network; this stub runs on any thread, never goes online and
        // never throws IOException.
        if (!isGoogleAccountOnDevice(context, accountName)) {
            throw new GoogleAuthException("No Google account " + accountName + " on this device");
        }
        String token = sTokens.get(accountName);
        if (token == null) {
            token = TOKEN_PREFIX
                    + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                    + "." + (++sTokensMade);
            sTokens.put(accountName, token);
        }
        return token;
    }

    /**
     * Drops token, so the next getToken for its account makes a new one.
     */
    public static synchronized void clearToken(Context context, String token) {
        sTokens.values().remove(token);
    }

    private static boolean isGoogleAccountOnDevice(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }
}
