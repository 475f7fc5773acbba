/*
 * Supplies Retrofit by resolving three providers on each get() and passing the results to
 * AppModule.providesRetrofit: the OkHttpClient, the base URL string and the Gson parser. Because
 * the client and base URL are unscoped, each get() leads to a new client and a freshly read URL,
 * while a scoped Gson provider can hand back its shared parser. A null result fails in
 * checkNotNull.
 */
package com.welsabex.android.injection;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class AppModule_ProvidesRetrofitFactory implements Factory<Retrofit> {
  private final AppModule module;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<String> baseUrlProvider;

  private final Provider<Gson> gsonParserProvider;

  public AppModule_ProvidesRetrofitFactory(
      AppModule module,
      Provider<OkHttpClient> clientProvider,
      Provider<String> baseUrlProvider,
      Provider<Gson> gsonParserProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.baseUrlProvider = baseUrlProvider;
    this.gsonParserProvider = gsonParserProvider;
  }

  @Override
  public Retrofit get() {
    // Java evaluates the arguments left to right, so the client is built before the base URL is
    // read.
    return providesRetrofit(
        module, clientProvider.get(), baseUrlProvider.get(), gsonParserProvider.get());
  }

  public static AppModule_ProvidesRetrofitFactory create(
      AppModule module,
      Provider<OkHttpClient> clientProvider,
      Provider<String> baseUrlProvider,
      Provider<Gson> gsonParserProvider) {
    return new AppModule_ProvidesRetrofitFactory(
        module, clientProvider, baseUrlProvider, gsonParserProvider);
  }

  public static Retrofit providesRetrofit(
      AppModule module, OkHttpClient okHttpClient, String baseUrl, Gson gsonParser) {
    return Preconditions.checkNotNull(
        module.providesRetrofit(okHttpClient, baseUrl, gsonParser),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
