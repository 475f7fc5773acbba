/*
 * Sets the fragment's Gson field from a provider: injectMembers asks the provider for an instance
 * on each call and hands it to the static setter, which writes the package-private field directly.
 */
package com.welsabex.android.filebrowser;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SharedFilesDetailFragment_MembersInjector implements MembersInjector<SharedFilesDetailFragment> {
  private final Provider<Gson> mGsonParserProvider;

  public SharedFilesDetailFragment_MembersInjector(Provider<Gson> mGsonParserProvider) {
    this.mGsonParserProvider = mGsonParserProvider;
  }

  public static MembersInjector<SharedFilesDetailFragment> create(Provider<Gson> mGsonParserProvider) {
    return new SharedFilesDetailFragment_MembersInjector(mGsonParserProvider);
  }

  @Override
  public void injectMembers(SharedFilesDetailFragment instance) {
    injectMGsonParser(instance, mGsonParserProvider.get());
  }

  public static void injectMGsonParser(SharedFilesDetailFragment instance, Gson mGsonParser) {
    instance.mGsonParser = mGsonParser;
  }
}
