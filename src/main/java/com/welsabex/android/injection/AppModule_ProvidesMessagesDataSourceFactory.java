/*
 * Supplies MessagesDataSource by passing the Application from applicationProvider to
 * AppModule.providesMessagesDataSource. The factory itself creates a new data source on every
 * get(), so the shared instance of the @Singleton binding depends on how the component wraps it.
 * checkNotNull rejects a null result with a NullPointerException.
 */
package com.welsabex.android.injection;

import android.app.Application;

import com.welsabex.android.channels.messages.db.MessagesDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesMessagesDataSourceFactory
    implements Factory<MessagesDataSource> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvidesMessagesDataSourceFactory(
      AppModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public MessagesDataSource get() {
    // applicationProvider is resolved only now, at the moment the data source is requested.
    return providesMessagesDataSource(module, applicationProvider.get());
  }

  public static AppModule_ProvidesMessagesDataSourceFactory create(
      AppModule module, Provider<Application> applicationProvider) {
    return new AppModule_ProvidesMessagesDataSourceFactory(module, applicationProvider);
  }

  public static MessagesDataSource providesMessagesDataSource(
      AppModule module, Application application) {
    return Preconditions.checkNotNull(
        module.providesMessagesDataSource(application),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
