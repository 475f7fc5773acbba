/*
 * Supplies the app's shared objects to Android components and helper classes, all built from one
 * AppModule passed in through the nested Builder. The constructor sets up four memoizing providers
 * in initialize. Each public inject overload then forwards to a private method, which reads from
 * those providers and hands each value to the matching members injector. The Application,
 * SharedPreferences, Gson parser and MessagesDataSource are each made once per component and
 * reused by every injection. The HTTP client, endpoint and Retrofit chain behind GrapeRetrofitAPI
 * is rebuilt on every WelsaBexAPI injection.
 */
package com.welsabex.android.injection;

import android.app.Application;
import android.content.SharedPreferences;

import com.sybenex.uploadservice.UploadService;
import com.sybenex.uploadservice.UploadService_MembersInjector;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.WelsaBexApp_MembersInjector;
import com.welsabex.android.ShareWithChannelActivity;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPI_MembersInjector;
import com.welsabex.android.api.retrofit.GrapeRetrofitAPI;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.base.BaseActivity_MembersInjector;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.ChannelFragment;
import com.welsabex.android.channels.ChannelInputHelper;
import com.welsabex.android.channels.ChannelInputHelper_MembersInjector;
import com.welsabex.android.channels.RoomDialogFragment;
import com.welsabex.android.channels.UserProfileFragment;
import com.welsabex.android.channels.channeldetails.ChannelDetailsFragment;
import com.welsabex.android.channels.invitemembers.AddPeopleActivity;
import com.welsabex.android.channels.messages.MessageInfoFragment;
import com.welsabex.android.channels.messages.MessageInfoFragment_MembersInjector;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.channels.messages.scheduling.BaseJob;
import com.welsabex.android.channels.messages.scheduling.BaseJob_MembersInjector;
import com.welsabex.android.filebrowser.SharedFilesDetailFragment;
import com.welsabex.android.filebrowser.SharedFilesDetailFragment_MembersInjector;
import com.welsabex.android.filebrowser.SharedFilesFragment;
import com.welsabex.android.filebrowser.SharedFilesFragment_MembersInjector;
import com.welsabex.android.gcm.GCMNotificationDismissedReceiver;
import com.welsabex.android.gcm.GCMNotificationDismissedReceiver_MembersInjector;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.gcm.MyFcmListenerService_MembersInjector;
import com.welsabex.android.gcm.RegistrationIntentService;
import com.welsabex.android.gcm.RegistrationIntentService_MembersInjector;
import com.welsabex.android.joinrooms.JoinRoomsFragment;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.android.mainactivity.channellist.ChannelListAdapter;
import com.welsabex.android.mainactivity.channellist.ChannelListFragment;
import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The constructor is private, so instances only come from Builder.build, and each instance holds
 * its own set of providers.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * DoubleCheck makes the module's factory run at most once per component. The SharedPreferences
   * and MessagesDataSource providers, and the long-polling endpoint, all read the same Application
   * from it.
   */
  private Provider<Application> providesApplicationProvider;

  private Provider<Gson> providesGsonParserWithTypeAdaptersProvider;

  private Provider<MessagesDataSource> providesMessagesDataSourceProvider;

  private Provider<SharedPreferences> providesSharedPreferencesProvider;

  /**
   * Kept after initialization because the uncached getters near the end call module methods
   * directly with this module on every use.
   */
  private final AppModule appModule;

  /**
   * initialize has to run here, before any inject call, because every provider field stays null
   * until it is assigned.
   */
  private DaggerAppComponent(AppModule appModule) {
    this.appModule = appModule;
    initialize(appModule);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final AppModule module) {

    // Assigned first because the SharedPreferences and MessagesDataSource factories below take
    // this provider as input; moving it later would hand them a null field.
    this.providesApplicationProvider =
        DoubleCheck.provider(AppModule_ProvidesApplicationFactory.create(module));

    this.providesSharedPreferencesProvider =
        DoubleCheck.provider(
            AppModule_ProvidesSharedPreferencesFactory.create(
                module, providesApplicationProvider));

    // The Gson provider has no input besides the module, so its place in this order does not
    // matter.
    this.providesGsonParserWithTypeAdaptersProvider =
        DoubleCheck.provider(
            AppModule_ProvidesGsonParserWithTypeAdaptersFactory.create(module));

    this.providesMessagesDataSourceProvider =
        DoubleCheck.provider(
            AppModule_ProvidesMessagesDataSourceFactory.create(
                module, providesApplicationProvider));
  }

  @Override
  public void inject(WelsaBexApp app) {
    injectWelsaBexApp(app);
  }

  @Override
  public void inject(BaseActivity activity) {
    injectBaseActivity(activity);
  }

  @Override
  public void inject(MainActivity activity) {
    injectMainActivity(activity);
  }

  @Override
  public void inject(ShareWithChannelActivity activity) {
    injectShareWithChannelActivity(activity);
  }

  @Override
  public void inject(ChannelActivity activity) {
    injectChannelActivity(activity);
  }

  @Override
  public void inject(AddPeopleActivity activity) {
    injectAddPeopleActivity(activity);
  }

  @Override
  public void inject(UploadService service) {
    injectUploadService(service);
  }

  @Override
  public void inject(RegistrationIntentService service) {
    injectRegistrationIntentService(service);
  }

  @Override
  public void inject(GCMNotificationDismissedReceiver receiver) {
    injectGCMNotificationDismissedReceiver(receiver);
  }

  @Override
  public void inject(MyFcmListenerService service) {
    injectMyFcmListenerService(service);
  }

  @Override
  public void inject(ChannelInputHelper helper) {
    injectChannelInputHelper(helper);
  }

  @Override
  public void inject(WelsaBexAPI api) {
    injectWelsaBexAPI(api);
  }

  @Override
  public void inject(SharedFilesFragment fragment) {
    injectSharedFilesFragment(fragment);
  }

  @Override
  public void inject(SharedFilesDetailFragment fragment) {
    injectSharedFilesDetailFragment(fragment);
  }

  @Override
  public void inject(BaseJob job) {
    injectBaseJob(job);
  }

  @Override
  public void inject(MessageInfoFragment fragment) {
    injectMessageInfoFragment(fragment);
  }

  private WelsaBexApp injectWelsaBexApp(WelsaBexApp instance) {
    // Because of DoubleCheck, the preferences and Gson objects set on the app are the same
    // instances that every other injected object receives from this component.
    WelsaBexApp_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    WelsaBexApp_MembersInjector.injectMGsonParser(
        instance, providesGsonParserWithTypeAdaptersProvider.get());
    return instance;
  }

  private BaseActivity injectBaseActivity(BaseActivity instance) {
    BaseActivity_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    return instance;
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    // MainActivity, ShareWithChannelActivity, ChannelActivity and AddPeopleActivity all go through
    // BaseActivity_MembersInjector, so only the base-class preferences field is set for them here.
    BaseActivity_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    return instance;
  }

  private ShareWithChannelActivity injectShareWithChannelActivity(ShareWithChannelActivity instance) {
    BaseActivity_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    return instance;
  }

  private ChannelActivity injectChannelActivity(ChannelActivity instance) {
    BaseActivity_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    return instance;
  }

  private AddPeopleActivity injectAddPeopleActivity(AddPeopleActivity instance) {
    BaseActivity_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    return instance;
  }

  /**
   * Gets the same SharedPreferences and MessagesDataSource instances as MyFcmListenerService,
   * WelsaBexAPI and the other holders of these fields, so they all work on shared objects.
   */
  private UploadService injectUploadService(UploadService instance) {
    UploadService_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    UploadService_MembersInjector.injectMMessagesDataSource(
        instance, providesMessagesDataSourceProvider.get());
    return instance;
  }

  private RegistrationIntentService injectRegistrationIntentService(
      RegistrationIntentService instance) {
    RegistrationIntentService_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    return instance;
  }

  private GCMNotificationDismissedReceiver injectGCMNotificationDismissedReceiver(
      GCMNotificationDismissedReceiver instance) {
    GCMNotificationDismissedReceiver_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    return instance;
  }

  private MyFcmListenerService injectMyFcmListenerService(MyFcmListenerService instance) {
    MyFcmListenerService_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    MyFcmListenerService_MembersInjector.injectMMessagesDataSource(
        instance, providesMessagesDataSourceProvider.get());
    return instance;
  }

  private ChannelInputHelper injectChannelInputHelper(ChannelInputHelper instance) {
    ChannelInputHelper_MembersInjector.injectMGsonParser(
        instance, providesGsonParserWithTypeAdaptersProvider.get());
    return instance;
  }

  /**
   * WelsaBexAPI is the only type here that gets all four kinds of value. It is also the only one
   * that starts the uncached Retrofit chain.
   */
  private WelsaBexAPI injectWelsaBexAPI(WelsaBexAPI instance) {
    WelsaBexAPI_MembersInjector.injectMSharedPreferences(
        instance, providesSharedPreferencesProvider.get());
    WelsaBexAPI_MembersInjector.injectMMessagesDataSource(
        instance, providesMessagesDataSourceProvider.get());
    WelsaBexAPI_MembersInjector.injectMGsonParser(
        instance, providesGsonParserWithTypeAdaptersProvider.get());
    // Runs last. getGrapeRetrofitAPI calls getRetrofit, which calls getOkHttpClient (with the
    // cached preferences) and getLongPollingEndpoint (with the cached Application and preferences)
    // and passes in the cached Gson. So injecting twice invokes each of these module methods
    // twice.
    WelsaBexAPI_MembersInjector.injectMGrapeRetrofitAPI(
        instance, getGrapeRetrofitAPI());
    return instance;
  }

  private SharedFilesFragment injectSharedFilesFragment(SharedFilesFragment instance) {
    SharedFilesFragment_MembersInjector.injectMMessagesDataSource(
        instance, providesMessagesDataSourceProvider.get());
    SharedFilesFragment_MembersInjector.injectMGsonParser(
        instance, providesGsonParserWithTypeAdaptersProvider.get());
    return instance;
  }

  private SharedFilesDetailFragment injectSharedFilesDetailFragment(
      SharedFilesDetailFragment instance) {
    SharedFilesDetailFragment_MembersInjector.injectMGsonParser(
        instance, providesGsonParserWithTypeAdaptersProvider.get());
    return instance;
  }

  /**
   * BaseJob receives only the MessagesDataSource, which is the instance shared with the services
   * and fragments above.
   */
  private BaseJob injectBaseJob(BaseJob instance) {
    BaseJob_MembersInjector.injectMMessagesDataSource(
        instance, providesMessagesDataSourceProvider.get());
    return instance;
  }

  private MessageInfoFragment injectMessageInfoFragment(MessageInfoFragment instance) {
    MessageInfoFragment_MembersInjector.injectMMessagesDataSource(
        instance, providesMessagesDataSourceProvider.get());
    return instance;
  }

  /**
   * Has no provider wrapper, so the module's client method runs on every call. Only the
   * SharedPreferences passed into it is cached.
   */
  private OkHttpClient getOkHttpClient() {
    return AppModule_ProvidesLoggingCapableHttpClientWithAuthorizationTokenFactory.providesLoggingCapableHttpClientWithAuthorizationToken(this.appModule, this.providesSharedPreferencesProvider.get());
  }

  /**
   * Builds the endpoint string from the cached Application and SharedPreferences each time it is
   * called. Whatever the preferences hold at injection time goes into the result.
   */
  private String getLongPollingEndpoint() {
    return AppModule_ProvidesLongPollingEndpointFactory.providesLongPollingEndpoint(this.appModule, this.providesApplicationProvider.get(), this.providesSharedPreferencesProvider.get());
  }

  /**
   * Not cached: each WelsaBexAPI injection builds a fresh OkHttpClient, endpoint string and
   * Retrofit, so a change to the stored preferences between injections is picked up by the next
   * one.
   */
  private Retrofit getRetrofit() {
    return AppModule_ProvidesRetrofitFactory.providesRetrofit(this.appModule, this.getOkHttpClient(), this.getLongPollingEndpoint(), this.providesGsonParserWithTypeAdaptersProvider.get());
  }

  /**
   * Its only caller is injectWelsaBexAPI. The module turns the freshly built Retrofit into the
   * GrapeRetrofitAPI that gets injected.
   */
  private GrapeRetrofitAPI getGrapeRetrofitAPI() {
    return AppModule_ProvidesGrapeRetrofitApiFactory.providesGrapeRetrofitApi(this.appModule, this.getRetrofit());
  }

  
  //region No-op injectors

  @Override
  public void inject(ChannelFragment fragment) {
  }

  /**
   * This overload and the other empty ones leave their argument untouched. Any field these types
   * expect from the component keeps whatever value it already had.
   */
  @Override
  public void inject(RoomDialogFragment fragment) {
  }

  @Override
  public void inject(UserProfileFragment fragment) {
  }

  @Override
  public void inject(ChannelDetailsFragment fragment) {
  }

  @Override
  public void inject(JoinRoomsFragment fragment) {
  }

  @Override
  public void inject(ChannelListAdapter adapter) {
  }

  @Override
  public void inject(ChannelListFragment fragment) {
  }
  //endregion

  
  public static final class Builder {
    /**
     * Stays null until appModule(...) is called, and build checks for that.
     */
    private AppModule appModule;

    private Builder() {}

    /**
     * Each call makes a new component with new DoubleCheck providers, so two components built from
     * one Builder do not share the same preferences, Gson or data-source instances.
     */
    public AppComponent build() {
      if (appModule == null) {
        // Fails at build time with a message naming AppModule's canonical class name, rather than
        // later with a null module inside a factory.
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(appModule);
    }

    public Builder appModule(AppModule appModule) {
      // checkNotNull throws at once on null, so a null module never reaches build's check. Calling
      // this method twice keeps the second module.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
