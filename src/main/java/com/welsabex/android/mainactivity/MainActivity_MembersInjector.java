package com.welsabex.android.mainactivity;

import android.content.SharedPreferences;

import com.welsabex.android.base.BaseActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects MainActivity by delegating to the BaseActivity injector, so the only dependency filled
 * here is the inherited SharedPreferences field.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public MainActivity_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new MainActivity_MembersInjector(mSharedPreferencesProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A fresh get() per injection; whether the same instance comes back each time depends on the
    // provider's binding scope.
    BaseActivity_MembersInjector.injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
  }
}
