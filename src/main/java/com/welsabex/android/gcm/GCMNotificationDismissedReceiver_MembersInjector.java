/*
 * Sets GCMNotificationDismissedReceiver's SharedPreferences field from a provider. injectMembers
 * takes one value per call and assigns it through the static setter, which writes the
 * package-visible field directly. The receiver triggers this from onReceive before it reads the
 * preferences.
 */
package com.welsabex.android.gcm;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GCMNotificationDismissedReceiver_MembersInjector implements MembersInjector<GCMNotificationDismissedReceiver> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public GCMNotificationDismissedReceiver_MembersInjector(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<GCMNotificationDismissedReceiver> create(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new GCMNotificationDismissedReceiver_MembersInjector(
        mSharedPreferencesProvider);
  }

  @Override
  public void injectMembers(GCMNotificationDismissedReceiver instance) {
    // Asks the provider on each call; whether the same SharedPreferences instance comes back
    // depends on its binding.
    injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
  }

  public static void injectMSharedPreferences(GCMNotificationDismissedReceiver instance,
      SharedPreferences mSharedPreferences) {
    instance.mSharedPreferences = mSharedPreferences;
  }
}
