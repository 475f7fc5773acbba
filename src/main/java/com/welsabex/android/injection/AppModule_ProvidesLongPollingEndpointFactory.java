/*
 * Supplies the @Named base URL string: get() pulls the Application and then the SharedPreferences
 * from their providers and passes both to AppModule.providesLongPollingEndpoint. Nothing is cached
 * here, so the stored host is read again on every get(). A null result fails in checkNotNull with
 * a NullPointerException.
 */
package com.welsabex.android.injection;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesLongPollingEndpointFactory implements Factory<String> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  /**
   * The two providers are held, not resolved, until get() runs, which keeps dependencies lazy and
   * lets scoped providers return their cached instances.
   */
  public AppModule_ProvidesLongPollingEndpointFactory(
      AppModule module,
      Provider<Application> applicationProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public String get() {
    return providesLongPollingEndpoint(
        module, applicationProvider.get(), sharedPreferencesProvider.get());
  }

  public static AppModule_ProvidesLongPollingEndpointFactory create(
      AppModule module,
      Provider<Application> applicationProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new AppModule_ProvidesLongPollingEndpointFactory(
        module, applicationProvider, sharedPreferencesProvider);
  }

  public static String providesLongPollingEndpoint(
      AppModule module, Application application, SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNull(
        module.providesLongPollingEndpoint(application, sharedPreferences),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
