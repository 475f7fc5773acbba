/*
 * Provides GrapeRetrofitAPI to the Dagger graph: get() asks retrofitProvider for a Retrofit and
 * passes it to AppModule.providesGrapeRetrofitApi. The factory caches nothing, so every get()
 * builds the whole unscoped chain below it again.
 */
package com.welsabex.android.injection;

import com.welsabex.android.api.retrofit.GrapeRetrofitAPI;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvidesGrapeRetrofitApiFactory implements Factory<GrapeRetrofitAPI> {
  private final AppModule module;

  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvidesGrapeRetrofitApiFactory(
      AppModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public GrapeRetrofitAPI get() {
    return providesGrapeRetrofitApi(module, retrofitProvider.get());
  }

  public static AppModule_ProvidesGrapeRetrofitApiFactory create(
      AppModule module, Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvidesGrapeRetrofitApiFactory(module, retrofitProvider);
  }

  public static GrapeRetrofitAPI providesGrapeRetrofitApi(AppModule module, Retrofit retrofit) {
    // A null from the module throws NullPointerException with this message instead of reaching an
    // injected field.
    return Preconditions.checkNotNull(
        module.providesGrapeRetrofitApi(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
