/*
 * Supplies SharedPreferences: get() takes the Application from applicationProvider and calls
 * AppModule.providesSharedPreferences, which on Android 7.0 and later also moves the preferences
 * file. The factory keeps nothing, so calling it directly repeats that move and reopens the file
 * on each get(). checkNotNull turns a null result into a NullPointerException.
 */
package com.welsabex.android.injection;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvidesSharedPreferencesFactory(
      AppModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public SharedPreferences get() {
    return providesSharedPreferences(module, applicationProvider.get());
  }

  public static AppModule_ProvidesSharedPreferencesFactory create(
      AppModule module, Provider<Application> applicationProvider) {
    return new AppModule_ProvidesSharedPreferencesFactory(module, applicationProvider);
  }

  public static SharedPreferences providesSharedPreferences(
      AppModule module, Application application) {
    return Preconditions.checkNotNull(
        module.providesSharedPreferences(application),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
