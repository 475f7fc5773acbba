/*
 * Supplies Gson by calling AppModule.providesGsonParserWithTypeAdapters on each get(). It keeps no
 * instance itself, and checkNotNull turns a null result into a NullPointerException.
 */
package com.welsabex.android.injection;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesGsonParserWithTypeAdaptersFactory
    implements Factory<Gson> {
  private final AppModule module;

  public AppModule_ProvidesGsonParserWithTypeAdaptersFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return providesGsonParserWithTypeAdapters(module);
  }

  public static AppModule_ProvidesGsonParserWithTypeAdaptersFactory create(AppModule module) {
    return new AppModule_ProvidesGsonParserWithTypeAdaptersFactory(module);
  }

  /**
   * This static form lets a caller holding a module invoke the provider without building a
   * factory.
   */
  public static Gson providesGsonParserWithTypeAdapters(AppModule module) {
    return Preconditions.checkNotNull(
        module.providesGsonParserWithTypeAdapters(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
