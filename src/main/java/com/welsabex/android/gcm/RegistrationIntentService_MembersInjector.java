/*
 * Sets RegistrationIntentService's SharedPreferences field from a provider. injectMembers takes
 * one value per call and assigns it through the static setter. The service triggers this in
 * onCreate, before onHandleIntent reads the preferences.
 */
package com.welsabex.android.gcm;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationIntentService_MembersInjector implements MembersInjector<RegistrationIntentService> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public RegistrationIntentService_MembersInjector(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<RegistrationIntentService> create(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new RegistrationIntentService_MembersInjector(
        mSharedPreferencesProvider);
  }

  @Override
  public void injectMembers(RegistrationIntentService instance) {
    // Asks the provider on each call; whether the same instance comes back depends on the
    // provider's binding.
    injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
  }

  public static void injectMSharedPreferences(RegistrationIntentService instance,
      SharedPreferences mSharedPreferences) {
    instance.mSharedPreferences = mSharedPreferences;
  }
}
