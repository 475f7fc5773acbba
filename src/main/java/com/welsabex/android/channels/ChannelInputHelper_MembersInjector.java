/*
 * Dagger member injector for ChannelInputHelper. It holds a Gson provider, and on each
 * injectMembers call it takes one Gson instance from the provider and assigns it directly to the
 * helper's mGsonParser field, which must therefore not be private and must stay in this package.
 */
package com.welsabex.android.channels;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChannelInputHelper_MembersInjector implements MembersInjector<ChannelInputHelper> {
  private final Provider<Gson> mGsonParserProvider;

  public ChannelInputHelper_MembersInjector(Provider<Gson> mGsonParserProvider) {
    this.mGsonParserProvider = mGsonParserProvider;
  }

  public static MembersInjector<ChannelInputHelper> create(Provider<Gson> mGsonParserProvider) {
    return new ChannelInputHelper_MembersInjector(mGsonParserProvider);
  }

  @Override
  public void injectMembers(ChannelInputHelper instance) {
    injectMGsonParser(instance, mGsonParserProvider.get());
  }

  public static void injectMGsonParser(ChannelInputHelper instance, Gson mGsonParser) {
    instance.mGsonParser = mGsonParser;
  }
}
