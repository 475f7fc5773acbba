/*
 * Dagger members injector for ChannelActivity that fills only the inherited mSharedPreferences by
 * reusing BaseActivity_MembersInjector's static setter. create and the constructor just store the
 * provider, and nothing is read from it until injectMembers runs.
 */
package com.welsabex.android.channels;

import android.content.SharedPreferences;

import com.welsabex.android.base.BaseActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChannelActivity_MembersInjector implements MembersInjector<ChannelActivity> {
    private final Provider<SharedPreferences> mSharedPreferencesProvider;

    public ChannelActivity_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {
        this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    }

    public static MembersInjector<ChannelActivity> create(Provider<SharedPreferences> mSharedPreferencesProvider) {
        return new ChannelActivity_MembersInjector(mSharedPreferencesProvider);
    }

    @Override
    public void injectMembers(ChannelActivity instance) {
        BaseActivity_MembersInjector.injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
    }
}
