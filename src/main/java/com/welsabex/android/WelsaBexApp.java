/*
 * Sets up the app's libraries once per process in onCreate, builds the Dagger component that
 * injects the preferences and Gson fields, and tracks activity lifecycle to answer foreground and
 * channel-visibility queries. The constructor stores the instance in a static field, so
 * getInstance and the static language helpers can reach it without a Context. The lifecycle
 * callbacks keep a weak reference to the last started activity and a flag for a resumed
 * ChannelActivity, which isAppInForeground and isChannelActivityVisible read. updateLanguage saves
 * the chosen language, applies it to a Context and can restart into MainActivity.
 */
package com.welsabex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.User;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.injection.AppComponent;
import com.welsabex.android.injection.AppModule;
import com.welsabex.android.injection.DaggerAppComponent;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.FrescoUtils;
import com.facebook.stetho.Stetho;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Locale;

import javax.inject.Inject;

import net.danlew.android.joda.JodaTimeAndroid;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class WelsaBexApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = WelsaBexApp.class.getSimpleName();

    /**
     * Set in the constructor, so getInstance returns null only before the platform has created the
     * Application.
     */
    private static WelsaBexApp sWelsaBexAppInstance;
    private AppComponent mAppComponent;
    private RefWatcher mRefWatcher;

    /**
     * Weak so that a stopped activity can still be garbage collected; null means no started
     * activity remains, which isAppInForeground reads as background.
     */
    private static WeakReference<Activity> sForegroundActivityRef;
    private static boolean sChannelActivityVisible = false;

    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    Gson mGsonParser;

    public WelsaBexApp() {
        sWelsaBexAppInstance = this;
    }

    public static WelsaBexApp getInstance() {
        return sWelsaBexAppInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Stetho.initializeWithDefaults(this);

        JodaTimeAndroid.init(this);

        Dexter.initialize(this);
        registerActivityLifecycleCallbacks(this);
        // Registered alongside this class's own callbacks, so both receive every lifecycle event.
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // mRefWatcher stays null when this resource flag is false, so getRefWatcher can return
        // null.
        if (getResources().getBoolean(R.bool.runLeakCanary)) {
            mRefWatcher = LeakCanary.install(this);
        }

        FrescoUtils.initializeFresco(this);

        if (getResources().getBoolean(R.bool.debugMode)) {
            // The watchdog timeout is 10 * 1000 = 10000 ms, and it runs only when the debugMode
            // resource is true.
            new ANRWatchDog(10 * 1000).start();
        }

        // Realm and the Dagger component must be ready before logUserToCrashlytics and the
        // WelsaBexAPI calls below, which read preferences and the stored user.
        Realm.init(this);

        mAppComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();

        // Fills mSharedPreferences and mGsonParser; getLanguage and getOriginURI would throw a
        // NullPointerException if called before this.
        mAppComponent.inject(this);

        logUserToCrashlytics();

        WelsaBexAPI.getInstance().setApplicationLanguageFromPreferences();
        WelsaBexAPI.getInstance().initAppDynamics();

        MyFcmListenerService.createAllNotificationChannels(this);
        CLog.i(TAG, "GCM/FCM: starting intent service on start of the app");
        // An IllegalStateException from FCM registration is logged and swallowed so that app start
        // still completes.
        try {
            WelsaBexAPI.getInstance().registerFCMToken(this);
        } catch (IllegalStateException e) {
            CLog.e(TAG, "starting background service not permitted: " + e.getLocalizedMessage());
        }
    }

    public AppComponent getAppComponent() {
        return mAppComponent;
    }

    private void logUserToCrashlytics() {
        String token = WelsaBexAPI.getInstance().getAuthToken();
        User user = WelsaBexAPI.getInstance().getCurrentUser(false);

        // Crashlytics gets a user id only when both an auth token and a stored user exist;
        // otherwise no id is set.
        if (token != null && user != null) {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(user.getId()));
        }
    }

    public static boolean isChannelActivityVisible() {
        return sChannelActivityVisible;
    }

    public static boolean isAppInForeground() {
        return WelsaBexApp.sForegroundActivityRef != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each start overwrites the reference, so it always points at the most recently started
        // activity.
        sForegroundActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof ChannelActivity) {
            sChannelActivityVisible = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof ChannelActivity) {
            sChannelActivityVisible = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Cleared only when the stopped activity is the one last started. When A opens B, B starts
        // before A stops, so A's stop leaves the reference to B in place.
        if (WelsaBexApp.sForegroundActivityRef != null && WelsaBexApp.sForegroundActivityRef.get() == activity) {
            WelsaBexApp.sForegroundActivityRef = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static void restartApp(Context context) {
        CLog.e("APP", "restartinga app.");
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK discards the current task so MainActivity becomes its only
        // activity; NEW_TASK also lets a non-Activity context start it.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(mainActivityIntent);
    }

    public String getLanguage() {
        return mSharedPreferences.getString("pref_key_user_language", "en");
    }

    public static Context updateLanguage(Context context, String lang, boolean restartApp) {
        // commit() writes synchronously, so the new language is stored before any restart below
        // reads it.
        WelsaBexAPI.getInstance()
                .getSharedPreferences()
                .edit()
                .putString("pref_key_user_language", lang)
                .commit();

        Locale locale = new Locale(lang);
        // Changes the JVM-wide default locale, not just this context's.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());

        // On API 17 and above a new configured Context is created and res is left untouched; below
        // that the shared Resources are updated in place and the original context is kept.
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        if (restartApp) {
            restartApp(context);
        }

        // Callers must use the returned context, because on API 17 and above only it carries the
        // new locale.
        return context;
    }

    public static Context updateLanguage(String lang, boolean restartApp) {
        // Relies on the application singleton, so this works only after the Application
        // constructor has run.
        Context context = (Context) getInstance();
        return updateLanguage(context, lang, restartApp);
    }

    public URI getOriginURI() {
        try {
            // Falls back to the default resource string when no SERVER_URL_WITHOUT_HTTPS
            // preference is stored; the base_url format string then builds the full URL from it.
            String base_url_without_https = mSharedPreferences.getString("SERVER_URL_WITHOUT_HTTPS", getString(R.string.default_base_url_without_https));
            String removedHTTPS = getString(R.string.base_url, base_url_without_https);
            // Removes one trailing slash, so a formatted value "x/" becomes "x", while "x//" still
            // keeps one slash.
            if (removedHTTPS.length() > 0 && removedHTTPS.endsWith("/")) {
                removedHTTPS = removedHTTPS.substring(0, removedHTTPS.length() - 1);
            }
            CLog.e("ORIGIN:", removedHTTPS);
            URI uri = new URI(removedHTTPS);
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public static RefWatcher getRefWatcher(Context context) {
        // The cast requires a context from this app; the result is null when LeakCanary was not
        // installed.
        WelsaBexApp application = (WelsaBexApp) context.getApplicationContext();
        return application.mRefWatcher;
    }

}
