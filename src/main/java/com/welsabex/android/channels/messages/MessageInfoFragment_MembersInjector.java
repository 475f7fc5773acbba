/*
 * Fills MessageInfoFragment's injected message data source from a Dagger provider. injectMembers
 * asks the provider for an instance on every call and writes it into the field. The static helper
 * lets other code assign a given instance directly.
 */
package com.welsabex.android.channels.messages;

import com.welsabex.android.channels.messages.db.MessagesDataSource;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageInfoFragment_MembersInjector implements MembersInjector<MessageInfoFragment> {
  private final Provider<MessagesDataSource> mMessagesDataSourceProvider;

  public MessageInfoFragment_MembersInjector(Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    this.mMessagesDataSourceProvider = mMessagesDataSourceProvider;
  }

  public static MembersInjector<MessageInfoFragment> create(Provider<MessagesDataSource> mMessagesDataSourceProvider) {
    return new MessageInfoFragment_MembersInjector(mMessagesDataSourceProvider);
  }

  @Override
  public void injectMembers(MessageInfoFragment instance) {
    injectMMessagesDataSource(instance, mMessagesDataSourceProvider.get());
  }

  public static void injectMMessagesDataSource(
      MessageInfoFragment instance, MessagesDataSource mMessagesDataSource) {
    // Writes the package-private field directly, so the field cannot be made private without
    // breaking this assignment.
    instance.mMessagesDataSource = mMessagesDataSource;
  }
}
