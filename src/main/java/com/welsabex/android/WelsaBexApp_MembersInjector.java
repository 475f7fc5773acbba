/*
 * Injects WelsaBexApp's two fields. It holds providers for SharedPreferences and Gson, and
 * injectMembers pulls one value from each and assigns it directly to the app's package-visible
 * fields. create is the factory entry point, and the two static inject methods let a caller set a
 * single field on its own.
 */
package com.welsabex.android;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WelsaBexApp_MembersInjector implements MembersInjector<WelsaBexApp> {

    private final Provider<SharedPreferences> mSharedPreferencesProvider;
    private final Provider<Gson> mGsonParserProvider;

    public WelsaBexApp_MembersInjector(Provider<SharedPreferences> sharedPreferencesProvider, Provider<Gson> gsonParserProvider) {
        mSharedPreferencesProvider = sharedPreferencesProvider;
        mGsonParserProvider = gsonParserProvider;
    }

    public static MembersInjector<WelsaBexApp> create(Provider<SharedPreferences> sharedPreferencesProvider, Provider<Gson> gsonParserProvider) {
        return new WelsaBexApp_MembersInjector(sharedPreferencesProvider, gsonParserProvider);
    }

    @Override
    public void injectMembers(WelsaBexApp instance) {
        // The providers are queried on every call, so whether the app receives a shared or a fresh
        // instance depends on each provider.
        injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
        injectMGsonParser(instance, mGsonParserProvider.get());
    }

    public static void injectMSharedPreferences(WelsaBexApp instance, SharedPreferences sharedPreferences) {
        instance.mSharedPreferences = sharedPreferences;
    }

    public static void injectMGsonParser(WelsaBexApp instance, Gson gson) {
        instance.mGsonParser = gson;
    }
}
