/*
 * Plain stand-in for Firebase Cloud Messaging's message: a push as a Bundle of strings. The
 * entry "from" is the sender; every other String entry is the message's data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String KEY_FROM = "from";

    private final Bundle mBundle;

    /**
     * A message from the entries of bundle (e.g. the extras of the Intent that delivers it).
     */
    public RemoteMessage(Bundle bundle) {
        mBundle = new Bundle(bundle);
    }

    public String getFrom() {
        return mBundle.getString(KEY_FROM);
    }

    /**
     * The String entries other than "from".
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            // Only "from" is left out here, while Firebase's getData also drops reserved keys,
            // such as those starting with "google." or "gcm.".
            if (!KEY_FROM.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
