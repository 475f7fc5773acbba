/*
 * Plain stand-in for Google Play services' API handle: names an API that a GoogleApiClient is
 * built with (Plus.API here).
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
