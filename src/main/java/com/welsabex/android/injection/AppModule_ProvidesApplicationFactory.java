/*
 * Wraps AppModule.providesApplication as a Factory: get and the static providesApplication both
 * return the module's application after checking it is not null.
 */
package com.welsabex.android.injection;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the application binding; the component wraps it in a DoubleCheck, and every
 * Context-based binding is built from the instance it returns.
 */
public final class AppModule_ProvidesApplicationFactory implements Factory<Application> {
  private final AppModule module;

  public AppModule_ProvidesApplicationFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return providesApplication(module);
  }

  /**
   * Returns a new factory on each call; the factory caches nothing, so every get calls into the
   * module again.
   */
  public static AppModule_ProvidesApplicationFactory create(AppModule module) {
    return new AppModule_ProvidesApplicationFactory(module);
  }

  /**
   * Throws if the module was built with a null application.
   */
  public static Application providesApplication(AppModule module) {
    return Preconditions.checkNotNull(
        module.providesApplication(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
