/*
 * Fills the MessagesDataSource field of a BaseJob from a Provider for dependency injection.
 * injectMembers asks the provider for a value on each call, while the static method assigns a
 * given instance directly.
 */
package com.welsabex.android.channels.messages.scheduling;

import com.welsabex.android.channels.messages.db.MessagesDataSource;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseJob_MembersInjector implements MembersInjector<BaseJob> {
  private final Provider<MessagesDataSource> mMessagesDataSourceProvider;

  public BaseJob_MembersInjector(Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    this.mMessagesDataSourceProvider = mMessagesDataSourceProvider;
  }

  public static MembersInjector<BaseJob> create(
      Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    return new BaseJob_MembersInjector(mMessagesDataSourceProvider);
  }

  @Override
  public void injectMembers(BaseJob instance) {
    injectMMessagesDataSource(instance, mMessagesDataSourceProvider.get());
  }

  public static void injectMMessagesDataSource(
      BaseJob instance, MessagesDataSource mMessagesDataSource) {
    // Writes the package-private field directly, so this class must stay in BaseJob's package.
    instance.mMessagesDataSource = mMessagesDataSource;
  }
}
