/*
 * Supplies the activity's injected state: injectMembers takes a SharedPreferences instance from
 * the provider and stores it through BaseActivity's injector, the only member it sets.
 */
package com.welsabex.android;

import android.content.SharedPreferences;

import com.welsabex.android.base.BaseActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShareWithChannelActivity_MembersInjector implements MembersInjector<ShareWithChannelActivity> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public ShareWithChannelActivity_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<ShareWithChannelActivity> create(Provider<SharedPreferences> mSharedPreferencesProvider) {
      return new ShareWithChannelActivity_MembersInjector(mSharedPreferencesProvider);
  }

  @Override
  public void injectMembers(ShareWithChannelActivity instance) {
    // get() is called on each injection, so every activity receives whatever instance the provider
    // hands out at that time.
    BaseActivity_MembersInjector.injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
  }
}
