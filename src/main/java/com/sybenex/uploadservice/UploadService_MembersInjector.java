/*
 * Dagger members injector that fills UploadService's mSharedPreferences and mMessagesDataSource
 * fields from two providers.
 */
package com.sybenex.uploadservice;

import android.content.SharedPreferences;

import com.welsabex.android.channels.messages.db.MessagesDataSource;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * It writes the fields directly, so they must be visible inside this package.
 */
public final class UploadService_MembersInjector implements MembersInjector<UploadService> {

  private final Provider<SharedPreferences> mSharedPreferencesProvider;
  private final Provider<MessagesDataSource> mMessagesDataSourceProvider;

  public UploadService_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider, Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    this.mMessagesDataSourceProvider = mMessagesDataSourceProvider;
  }

  public static MembersInjector<UploadService> create(Provider<SharedPreferences> mSharedPreferencesProvider, Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    return new UploadService_MembersInjector(mSharedPreferencesProvider, mMessagesDataSourceProvider);
  }

  @Override
  public void injectMembers(UploadService instance) {
    // Each call to injectMembers calls get() on both providers, so whether an instance receives a
    // shared or a fresh object depends on how those providers are scoped.
    injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
    injectMMessagesDataSource(instance, mMessagesDataSourceProvider.get());
  }

  /**
   * These static setters let a caller inject a ready value without a provider; injectMembers
   * relies on them for both fields.
   */
  public static void injectMSharedPreferences(UploadService instance, SharedPreferences mSharedPreferences) {
    instance.mSharedPreferences = mSharedPreferences;
  }

  public static void injectMMessagesDataSource(UploadService instance, MessagesDataSource mMessagesDataSource) {
    instance.mMessagesDataSource = mMessagesDataSource;
  }
}
