/*
 * Sets four fields of a WelsaBexAPI instance from Dagger providers: the shared preferences, the
 * messages data source, the Gson parser and the Retrofit API. create only wraps the constructor.
 * injectMembers asks each provider once per call, in a fixed order, and passes each value to the
 * matching static setter. A static setter can also be called alone to set a single field.
 */
package com.welsabex.android.api;

import android.content.SharedPreferences;

import com.welsabex.android.api.retrofit.GrapeRetrofitAPI;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector: fills WelsaBexAPI's injected fields from their providers.
 */
public final class WelsaBexAPI_MembersInjector implements MembersInjector<WelsaBexAPI> {
  /**
   * Providers are held instead of values, so nothing is resolved until injectMembers runs.
   */
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  private final Provider<MessagesDataSource> mMessagesDataSourceProvider;

  private final Provider<Gson> mGsonParserProvider;

  private final Provider<GrapeRetrofitAPI> mGrapeRetrofitAPIProvider;

  public WelsaBexAPI_MembersInjector(
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<MessagesDataSource> mMessagesDataSourceProvider,
      Provider<Gson> mGsonParserProvider,
      Provider<GrapeRetrofitAPI> mGrapeRetrofitAPIProvider) {
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    this.mMessagesDataSourceProvider = mMessagesDataSourceProvider;
    this.mGsonParserProvider = mGsonParserProvider;
    this.mGrapeRetrofitAPIProvider = mGrapeRetrofitAPIProvider;
  }

  /**
   * A static factory that does the same as calling the constructor with the same four providers.
   */
  public static MembersInjector<WelsaBexAPI> create(
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<MessagesDataSource> mMessagesDataSourceProvider,
      Provider<Gson> mGsonParserProvider,
      Provider<GrapeRetrofitAPI> mGrapeRetrofitAPIProvider) {
    return new WelsaBexAPI_MembersInjector(
        mSharedPreferencesProvider,
        mMessagesDataSourceProvider,
        mGsonParserProvider,
        mGrapeRetrofitAPIProvider);
  }

  /**
   * Each provider is queried at injection time, so scoping decides whether instances are shared;
   * fields are set directly and must stay non-private on WelsaBexAPI.
   */
  @Override
  public void injectMembers(WelsaBexAPI instance) {
    // Values pass straight through, so a provider that returns null leaves that field null.
    injectMSharedPreferences(instance, mSharedPreferencesProvider.get());
    injectMMessagesDataSource(instance, mMessagesDataSourceProvider.get());
    injectMGsonParser(instance, mGsonParserProvider.get());
    injectMGrapeRetrofitAPI(instance, mGrapeRetrofitAPIProvider.get());
  }

  /**
   * Each setter is a plain field assignment with no checks, so injecting again replaces the
   * earlier values.
   */
  public static void injectMSharedPreferences(WelsaBexAPI instance, SharedPreferences mSharedPreferences) {
    instance.mSharedPreferences = mSharedPreferences;
  }

  public static void injectMMessagesDataSource(WelsaBexAPI instance, MessagesDataSource mMessagesDataSource) {
    instance.mMessagesDataSource = mMessagesDataSource;
  }

  public static void injectMGsonParser(WelsaBexAPI instance, Gson mGsonParser) {
    instance.mGsonParser = mGsonParser;
  }

  public static void injectMGrapeRetrofitAPI(WelsaBexAPI instance, GrapeRetrofitAPI mGrapeRetrofitAPI) {
    instance.mGrapeRetrofitAPI = mGrapeRetrofitAPI;
  }
}
