/*
 * Dagger members injector for BaseActivity: create wraps a SharedPreferences Provider, and each
 * injectMembers call takes one value from it and assigns it through the static
 * injectMSharedPreferences.
 */
package com.welsabex.android.base;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
    private final Provider<SharedPreferences> mSharedPreferencesProvider;

    public BaseActivity_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {
        this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    }

    public static MembersInjector<BaseActivity> create(Provider<SharedPreferences> mSharedPreferencesProvider) {
        return new BaseActivity_MembersInjector(mSharedPreferencesProvider);
    }

    @Override
    public void injectMembers(BaseActivity instance) {
        injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
    }

    /**
     * Static so that subclass injectors can fill this inherited protected field without an
     * instance of this injector.
     */
    public static void injectMSharedPreferences(BaseActivity instance, SharedPreferences mSharedPreferences) {
        instance.mSharedPreferences = mSharedPreferences;
    }
}
