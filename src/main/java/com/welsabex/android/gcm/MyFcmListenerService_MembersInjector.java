/*
 * Sets MyFcmListenerService's SharedPreferences and MessagesDataSource fields from two providers.
 * injectMembers takes one value from each provider per call and assigns them through the static
 * setters, which write the service's package-visible fields directly.
 */
package com.welsabex.android.gcm;

import android.content.SharedPreferences;

import com.welsabex.android.channels.messages.db.MessagesDataSource;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyFcmListenerService_MembersInjector implements MembersInjector<MyFcmListenerService> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  private final Provider<MessagesDataSource> mMessagesDataSourceProvider;

  public MyFcmListenerService_MembersInjector(
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    this.mMessagesDataSourceProvider = mMessagesDataSourceProvider;
  }

  public static MembersInjector<MyFcmListenerService> create(
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    return new MyFcmListenerService_MembersInjector(
        mSharedPreferencesProvider, mMessagesDataSourceProvider);
  }

  @Override
  public void injectMembers(MyFcmListenerService instance) {
    // Preferences are assigned before the data source, and both are set before injectMembers
    // returns.
    injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
    injectMMessagesDataSource(instance, mMessagesDataSourceProvider.get());
  }

  /**
   * The static setters let a caller assign a single field with a ready value, without a provider.
   */
  public static void injectMSharedPreferences(MyFcmListenerService instance,
      SharedPreferences mSharedPreferences) {
    instance.mSharedPreferences = mSharedPreferences;
  }

  public static void injectMMessagesDataSource(MyFcmListenerService instance,
      MessagesDataSource mMessagesDataSource) {
    instance.mMessagesDataSource = mMessagesDataSource;
  }
}
