/*
 * Assigns SharedFilesFragment's data source and Gson fields from two providers. injectMembers
 * takes one value from each provider per call and writes them through the static setters, which
 * assign the fragment's package-visible fields directly. The fragment reaches this when onCreate
 * calls the app component's inject.
 */
package com.welsabex.android.filebrowser;

import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SharedFilesFragment_MembersInjector implements MembersInjector<SharedFilesFragment> {
  private final Provider<MessagesDataSource> mMessagesDataSourceProvider;
  private final Provider<Gson> mGsonParserProvider;

  public SharedFilesFragment_MembersInjector(
      Provider<MessagesDataSource> mMessagesDataSourceProvider,
      Provider<Gson> mGsonParserProvider) {
    this.mMessagesDataSourceProvider = mMessagesDataSourceProvider;
    this.mGsonParserProvider = mGsonParserProvider;
  }

  public static MembersInjector<SharedFilesFragment> create(
      Provider<MessagesDataSource> mMessagesDataSourceProvider,
      Provider<Gson> mGsonParserProvider) {
    return new SharedFilesFragment_MembersInjector(
        mMessagesDataSourceProvider, mGsonParserProvider);
  }

  @Override
  public void injectMembers(SharedFilesFragment instance) {
    // Each call asks the providers again; whether the same instance comes back depends on how each
    // provider is bound.
    injectMMessagesDataSource(instance, mMessagesDataSourceProvider.get());
    injectMGsonParser(instance, mGsonParserProvider.get());
  }

  /**
   * The static setters let a caller set one field with a ready value, without going through a
   * provider.
   */
  public static void injectMMessagesDataSource(SharedFilesFragment instance,
      MessagesDataSource mMessagesDataSource) {
    instance.mMessagesDataSource = mMessagesDataSource;
  }

  public static void injectMGsonParser(SharedFilesFragment instance, Gson mGsonParser) {
    instance.mGsonParser = mGsonParser;
  }
}
