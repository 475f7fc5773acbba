/*
 * Supplies OkHttpClient: each get() reads SharedPreferences from its provider and calls
 * AppModule.providesLoggingCapableHttpClientWithAuthorizationToken, so every call yields a new
 * client built around those preferences. checkNotNull converts a null result into a
 * NullPointerException carrying the message shown.
 */
package com.welsabex.android.injection;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvidesLoggingCapableHttpClientWithAuthorizationTokenFactory
    implements Factory<OkHttpClient> {
  private final AppModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public AppModule_ProvidesLoggingCapableHttpClientWithAuthorizationTokenFactory(
      AppModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public OkHttpClient get() {
    // The preferences are fetched on each get(), so the new client's interceptor reads from
    // whatever instance that provider returns at build time.
    return providesLoggingCapableHttpClientWithAuthorizationToken(
        module, sharedPreferencesProvider.get());
  }

  public static AppModule_ProvidesLoggingCapableHttpClientWithAuthorizationTokenFactory create(
      AppModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
    return new AppModule_ProvidesLoggingCapableHttpClientWithAuthorizationTokenFactory(
        module, sharedPreferencesProvider);
  }

  public static OkHttpClient providesLoggingCapableHttpClientWithAuthorizationToken(
      AppModule module, SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNull(
        module.providesLoggingCapableHttpClientWithAuthorizationToken(sharedPreferences),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
