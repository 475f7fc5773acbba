/*
 * Dagger members injector for BaseActivityWithToolbar; its one member is the inherited
 * mSharedPreferences, so injectMembers fetches a value from the provider and hands it to
 * BaseActivity_MembersInjector's static setter instead of writing the field itself.
 */
package com.welsabex.android.channels;

import android.content.SharedPreferences;

import com.welsabex.android.base.BaseActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivityWithToolbar_MembersInjector implements MembersInjector<BaseActivityWithToolbar> {
    private final Provider<SharedPreferences> mSharedPreferencesProvider;

    public BaseActivityWithToolbar_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {
        this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    }

    public static MembersInjector<BaseActivityWithToolbar> create(Provider<SharedPreferences> mSharedPreferencesProvider) {
        return new BaseActivityWithToolbar_MembersInjector(mSharedPreferencesProvider);
    }

    @Override
    public void injectMembers(BaseActivityWithToolbar instance) {
        // A fresh provider value is fetched on each injection.
        BaseActivity_MembersInjector.injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
    }
}
