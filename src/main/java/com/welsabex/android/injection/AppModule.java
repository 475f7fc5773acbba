/*
 * Builds the app-wide objects the component hands out: the Application, its SharedPreferences, the
 * message data source, a Gson parser with custom deserializers, and the HTTP stack. The network
 * objects chain together: SharedPreferences feeds both the base URL string and the OkHttpClient,
 * those two plus Gson make the Retrofit instance, and Retrofit yields GrapeRetrofitAPI. The server
 * host is kept in preferences under SERVER_URL_WITHOUT_HTTPS and is read again on every request.
 * Only the first four providers are @Singleton, so each injection of the client, Retrofit, API or
 * base URL builds a new one.
 */
package com.welsabex.android.injection;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.os.BuildCompat;

import com.welsabex.android.R;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.ChannelDeserializer;
import com.welsabex.android.api.models.ChatConfig;
import com.welsabex.android.api.models.ChatConfigDeserializer;
import com.welsabex.android.api.models.GetRoomsResponse;
import com.welsabex.android.api.models.GetRoomsResponseDeserializer;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.OrganizationDeserializer;
import com.welsabex.android.api.models.SearchChannelsResponse;
import com.welsabex.android.api.models.SearchChannelsResponseDeserializer;
import com.welsabex.android.api.models.User;
import com.welsabex.android.api.models.UserDeserializer;
import com.welsabex.android.api.retrofit.GrapeRetrofitAPI;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.Provides;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@dagger.Module
public class AppModule {

    /**
     * Set once by the constructor, it is read by providesApplication and also inside the request
     * interceptor to get the default host string.
     */
    private Application mApplication;

    public AppModule(Application application) {
        mApplication = application;
    }

    /**
     * Applications
     */

    @Provides
    @Singleton
    Application providesApplication() {
        return mApplication;
    }


    /**
     * Shared preferences
     */

    @Provides
    @Singleton
    SharedPreferences providesSharedPreferences(Application application) {
        Context context = application.getApplicationContext();

        // On Android 7.0 and above, move the preferences into device-protected storage and read them from there.
        if (BuildCompat.isAtLeastN()) {
            // Device-protected storage stays readable before the user first unlocks the device,
            // unlike the default credential-protected storage.
            Context deviceProtectedStorageContext = context.createDeviceProtectedStorageContext();
            boolean success = deviceProtectedStorageContext.moveSharedPreferencesFrom(
                    context,
                    application.getString(R.string.preferences_name)
            );
            // A failed move is only logged, and the preferences below are still opened from
            // device-protected storage, where any values that were not moved are absent.
            if (!success) {
                CLog.e("AppModule", "Failed to migrate encrypted prefs.");
            }

            CLog.e("AppModule", "prefs from storagecontext");
            return deviceProtectedStorageContext.getSharedPreferences(
                    application.getString(R.string.preferences_name),
                    Context.MODE_PRIVATE
            );
        } else {
            CLog.e("AppModule", "prefs from appcontext");

            return context.getSharedPreferences(
                    application.getString(R.string.preferences_name),
                    Context.MODE_PRIVATE
            );
        }
    }


    /**
     * SQLite Helpers
     */
    @Provides
    @Singleton
    MessagesDataSource providesMessagesDataSource(Application application) {
        return new MessagesDataSource(application);
    }


    /**
     * JSON
     */

    @Provides
    @Singleton
    Gson providesGsonParserWithTypeAdapters() {

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Reflection-based mapping then reads and writes only fields marked @Expose, while the
        // types registered below are parsed by their own deserializers.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();

        // registerTypeAdapter matches the exact class, so subclasses of these models are not
        // routed to these deserializers.
        gsonBuilder.registerTypeAdapter(Organization.class, new OrganizationDeserializer());
        gsonBuilder.registerTypeAdapter(User.class, new UserDeserializer());

        gsonBuilder.registerTypeAdapter(Channel.class, new ChannelDeserializer());

        gsonBuilder.registerTypeAdapter(SearchChannelsResponse.class, new SearchChannelsResponseDeserializer());

        gsonBuilder.registerTypeAdapter(GetRoomsResponse.class, new GetRoomsResponseDeserializer());

        gsonBuilder.registerTypeAdapter(ChatConfig.class, new ChatConfigDeserializer());


        return gsonBuilder.create();
    }


    /**
     * WelsaBexAPI preparation
     */

    @Provides
    @Named("base_url")
    String providesLongPollingEndpoint(Application application, SharedPreferences sharedPreferences) {
        // The base_url resource is a format string whose argument is the stored host, or the
        // default host when none is stored. The value is worked out again each time a Retrofit
        // instance is built.
        return application.getString(
                R.string.base_url,
                sharedPreferences.getString(
                        "SERVER_URL_WITHOUT_HTTPS",
                        application.getString(R.string.default_base_url_without_https)
                )
        );
    }


    /**
     * HTTP Client for API requests
     */

    @Provides
    OkHttpClient providesLoggingCapableHttpClientWithAuthorizationToken(SharedPreferences sharedPreferences) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);


        // Application interceptors run in the order added, so the logging interceptor sees each
        // request before its host and Authorization header are rewritten, while the network
        // interceptor sees the final request.
        OkHttpClient.Builder okkHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(new StethoInterceptor())
                .addInterceptor(loggingInterceptor);

        // Points every request at the configured server and adds the authorization header
        okkHttpClientBuilder.addInterceptor((Interceptor.Chain chain) -> {
            // The token is read on each request, so a new token takes effect without rebuilding
            // the client; OkHttp throws on a null header value.
            String authorizationToken = Utils.getAuthorizationValue();

            Request request = chain.request();
            HttpUrl originalHttpUrl = request.url();

            HttpUrl newUrl = originalHttpUrl
                    .newBuilder()
                    .host(
                            sharedPreferences.getString(
                                    "SERVER_URL_WITHOUT_HTTPS",
                                    mApplication.getString(R.string.default_base_url_without_https)
                            )
                    )
                    .build();

            // header replaces any Authorization value already set, and method() carries the
            // original method and body over to the new builder.
            Request.Builder builder = request.newBuilder()
                    .url(newUrl)
                    .header("Authorization", authorizationToken)
                    .method(request.method(), request.body());

            com.appdynamics.eumagent.runtime.networkrequests.OkHttp3.Request.Builder.build.Enter(builder);

            return chain.proceed(builder.build());
        });

        // The provider is unscoped, so each injection receives a separate client with its own
        // connection pool.
        return okkHttpClientBuilder.build();
    }


    /**
     * HTTP API
     */

    @Provides
    Retrofit providesRetrofit(OkHttpClient okHttpClient,@Named("base_url") String baseUrl, Gson gsonParser) {
        // Responses are parsed with the injected Gson, so @Expose and the custom deserializers
        // apply. The RxJava adapter lets interface methods return Observable types, and Retrofit
        // requires the base URL to end in /.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonParser))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    @Provides
    GrapeRetrofitAPI providesGrapeRetrofitApi(Retrofit retrofit) {
        // create returns a dynamic proxy that turns each annotated interface method into an HTTP
        // call through this Retrofit.
        return retrofit.create(GrapeRetrofitAPI.class);
    }
}
