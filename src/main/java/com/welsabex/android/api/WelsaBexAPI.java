/*
 * Holds the session state in SharedPreferences under fixed keys and owns one WebSocketConnection,
 * as a lazily made singleton that is injected again whenever the application component changes.
 * Connection callbacks and subscribed server events are handed to the main thread before they
 * touch state, and each open carries a generation number so callbacks of a replaced or dropped
 * socket are ignored. A connect goes through openSocket to onSocketOpen, which starts the
 * heartbeat and either hands over to the log-in listener or refreshes user, organisations and
 * overview. A close goes to onSocketClose, which retries after a growing delay. RPC methods turn
 * request bodies into "ns.action" socket calls, and onSocketEvent updates the DB, session overview
 * and stored user before posting events.
 */
package com.welsabex.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.appdynamics.eumagent.runtime.AgentConfiguration;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.welsabex.android.JobQueueNetworkUtilImpl;
import com.welsabex.android.R;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.api.events.ConnectionEstablishedEvent;
import com.welsabex.android.api.events.EventCallAnswered;
import com.welsabex.android.api.events.EventCallFinished;
import com.welsabex.android.api.events.EventCallInvited;
import com.welsabex.android.api.events.EventCallMissed;
import com.welsabex.android.api.events.EventCallRejected;
import com.welsabex.android.api.events.EventChannelHistory;
import com.welsabex.android.api.events.EventEndPhoneRinging;
import com.welsabex.android.api.events.EventGroupCallFinished;
import com.welsabex.android.api.events.EventGroupCallStarted;
import com.welsabex.android.api.events.EventOverviewUpdated;
import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.api.events.OrganizationUpdatedEvent;
import com.welsabex.android.api.events.OrganizationsInitializedEvent;
import com.welsabex.android.api.models.AppDynamicsConfig;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.ChannelsOverview;
import com.welsabex.android.api.models.ChannelsOverviewResponse;
import com.welsabex.android.api.models.ChatConfig;
import com.welsabex.android.api.models.GrapeCall;
import com.welsabex.android.api.models.GrapecallConfig;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.ServerConfig;
import com.welsabex.android.api.models.SessionContext;
import com.welsabex.android.api.models.User;
import com.welsabex.android.api.retrofit.CallAnswerBody;
import com.welsabex.android.api.retrofit.CallCallingBody;
import com.welsabex.android.api.retrofit.CallCancelBody;
import com.welsabex.android.api.retrofit.CallCancelInviteBody;
import com.welsabex.android.api.retrofit.CallFinishBody;
import com.welsabex.android.api.retrofit.CallGetBody;
import com.welsabex.android.api.retrofit.CallGetCallsBody;
import com.welsabex.android.api.retrofit.CallGetTokenBody;
import com.welsabex.android.api.retrofit.CallInviteBody;
import com.welsabex.android.api.retrofit.CallKeepAliveBody;
import com.welsabex.android.api.retrofit.CallRejectBody;
import com.welsabex.android.api.retrofit.CallSearchUserBody;
import com.welsabex.android.api.retrofit.CreateRoomBody;
import com.welsabex.android.api.retrofit.DeleteAttachmentBody;
import com.welsabex.android.api.retrofit.DeleteMessageBody;
import com.welsabex.android.api.retrofit.DeleteRoomBody;
import com.welsabex.android.api.retrofit.GetChannelBody;
import com.welsabex.android.api.retrofit.GetGrapeObjectDetail;
import com.welsabex.android.api.retrofit.GetHistoryBody;
import com.welsabex.android.api.retrofit.GetMessageBody;
import com.welsabex.android.api.retrofit.GetOrganizationBody;
import com.welsabex.android.api.retrofit.GetOverviewBody;
import com.welsabex.android.api.retrofit.GetPinnedOverviewBody;
import com.welsabex.android.api.retrofit.GetProfileBody;
import com.welsabex.android.api.retrofit.GetRoomsBody;
import com.welsabex.android.api.retrofit.GetUserBody;
import com.welsabex.android.api.retrofit.GrapeRetrofitAPI;
import com.welsabex.android.api.retrofit.GrapeSearchBody;
import com.welsabex.android.api.retrofit.InviteUsersToRoomBody;
import com.welsabex.android.api.retrofit.JoinMultipleRoomsBody;
import com.welsabex.android.api.retrofit.JoinRoomBody;
import com.welsabex.android.api.retrofit.LeaveRoomBody;
import com.welsabex.android.api.retrofit.ListMembersBody;
import com.welsabex.android.api.retrofit.OpenPrivateMessageBody;
import com.welsabex.android.api.retrofit.PublishMessageReadBody;
import com.welsabex.android.api.retrofit.RenameRoomBody;
import com.welsabex.android.api.retrofit.SearchChannelsBody;
import com.welsabex.android.api.retrofit.SearchUsersBody;
import com.welsabex.android.api.retrofit.SetProfileBody;
import com.welsabex.android.api.retrofit.UpdateMessageBody;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResponse;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.channels.messages.events.NewMessageEvent;
import com.welsabex.android.channels.messages.events.UpdatedMessageEvent;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.channels.messages.scheduling.PublishMessageJob;
import com.welsabex.android.gcm.RegistrationIntentService;
import com.welsabex.android.injection.AppComponent;
import com.welsabex.android.login.IntroActivity;
import com.welsabex.android.login.LoginConnectActivity;
import com.welsabex.android.mainactivity.events.ChannelPinUpdatedEvent;
import com.welsabex.android.mainactivity.events.DeletedChannelEvent;
import com.welsabex.android.mainactivity.events.DeletedMessageEvent;
import com.welsabex.android.mainactivity.events.JoinedOrLeftChannelEvent;
import com.welsabex.android.mainactivity.events.NewChannelEvent;
import com.welsabex.android.mainactivity.events.UpdatedChannelEvent;
import com.welsabex.android.mainactivity.events.UserJoinedOrganizationEvent;
import com.welsabex.android.mainactivity.events.UserLeftOrganizationEvent;
import com.welsabex.android.mainactivity.events.UserUpdatedEvent;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.RxUtils;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import de.greenrobot.event.EventBus;
import de.tavendo.autobahn.WebSocketConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * The app's connection to the chat server: the session's stored state (token, server, user,
 * organisation, chat config), the WebSocket with its heartbeat and reconnects, one RPC method per
 * call that WelsaBexAPIClient sends over the socket, and the server's events turned into the
 * EventBus events the screens handle.
 */
public class WelsaBexAPI {

    static final String TAG = WelsaBexAPI.class.getSimpleName();

    /**
     * Delay between the socket opening and the first ping.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 15000L;
    /**
     * Reconnect delays grow linearly: attempt 1 waits 3 s, attempt 2 waits 6 s, and from attempt
     * 10 on the cap of 30 s holds.
     */
    private static final long RECONNECT_DELAY_MS = 3000L;
    private static final long MAX_RECONNECT_DELAY_MS = 30000L;
    /**
     * Closes counted while the app is in the background; past this many no reconnect is scheduled
     * until a screen resumes and resets the count.
     */
    private static final int MAX_BACKGROUND_CLOSES = 3;
    /**
     * Page size asked for by getOverview and getFavoriteOverview.
     */
    private static final int MAX_OVERVIEW_CHANNELS = 50;

    /**
     * Subscribed once, when the singleton is made. A topic without a case in onSocketEvent is only
     * logged there, and a topic missing from this list never reaches it.
     */
    private static final String[] EVENT_TOPICS = {"message.new", "message.updated", "message.removed",
            "channel.read", "channel.typing", "user.status", "user.updated", "channel.new", "channel.updated",
            "channel.removed", "channel.joined", "channel.left", "channel.pin_changed", "organization.updated",
            "organization.user_joined", "organization.user_left", "call.invited", "call.answered",
            "call.rejected", "call.cancelled", "call.missed", "call.finished", "call.group_started",
            "call.updated"};

    /**
     * Counts socket closes while no screen is in the foreground; BaseActivity resets it on resume.
     */
    public static int sBackgroundCloseCount = 0;

    /**
     * Created inside the synchronized getInstance and never cleared, not even by reset.
     */
    private static WelsaBexAPI sInstance;

    /**
     * Stays null until getInstance injects the component; it is non-private so the injector can
     * write it, as are the three fields below.
     */
    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    MessagesDataSource mMessagesDataSource;

    @Inject
    Gson mGsonParser;

    @Inject
    GrapeRetrofitAPI mGrapeRetrofitAPI;

    /**
     * One object reused for every connect and disconnect; topics are subscribed on it in
     * getInstance.
     */
    private final WebSocketConnection mConnection = new WebSocketConnection();
    final Handler mHeartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Sends a "ping" call. It is scheduled by onSocketOpen and removed on a close, on reset and by
     * killScheduledTasks.
     */
    final Runnable mHeartbeatRunnable = () -> mConnection.call("ping", new PingCallHandler(this));

    /**
     * Carries socket callbacks, server events and delayed reconnects onto the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Not forced, so a scheduled retry keeps the attempt count and its growing delay.
     */
    private final Runnable mReconnectRunnable = () -> connectToWelsaBexWebSocketServer(false);
    /**
     * Client-side ids of buffered messages whose send gave up. reset clears them, and
     * resendCancelledMessages drops those no longer buffered.
     */
    private final Set<String> mCanceledMessageClientSideIds = ConcurrentHashMap.newKeySet();

    /**
     * The component last injected; getInstance compares it by identity to spot a new application
     * instance.
     */
    private AppComponent mAppComponent;
    /**
     * Rebuilt from the preferences on each injection and after deleteSensitiveSharedPreferences,
     * dropping what the previous one held.
     */
    private SessionContext mSessionContext;
    /**
     * Cache of CURRENT_USER_JSON; null both before it is first read and when no user is stored.
     */
    private User mCurrentUser;
    private ChatConfig mChatConfig;
    /**
     * Set only between connectToWelsaBexWebSocketServerAfterLogin and endLogin, a close, or reset.
     * While it is set, an open goes to the listener instead of the catch-up refresh, and a close
     * is not retried.
     */
    private WelsaBexConnectionListener mLoginConnectionListener;
    /**
     * Raised by every connect, so callbacks of an earlier socket, still queued, are dropped.
     */
    private int mConnectionGeneration;
    /**
     * Counts retries since the last open; reset by an open and by a forced connect.
     */
    private int mReconnectAttempts;
    /**
     * Set by getOverview, and ahead of time by connects that will fetch an overview; cleared by
     * the overview's answer or by a close.
     */
    private boolean mGetOverviewScheduled;

    /**
     * Told how the connection made right after log-in goes; LoginConnectActivity starts the
     * user and organisation set-up from onOpen and resets the screen on onClose.
     */
    public interface WelsaBexConnectionListener {
        /**
         * onStart comes before the socket opens. onOpen and onClose come on the main thread, and
         * onClose only while the listener is still set, that is, before endLogin.
         */
        void onStart();

        void onOpen();

        void onClose(WebSocketConnection.Status status);
    }

    /**
     * A set-up run for a session that is already logged in reports to nobody.
     */
    private static final OnWampCallListener SILENT_LISTENER = new OnWampCallListener() {
        @Override
        public void onWampCallStart() {
        }

        @Override
        public void onWampCallError(Object object) {
        }

        @Override
        public void onWampCallResult(Object object) {
        }
    };

    /**
     * Socket calls whose answer nobody waits for (typing, read marks, profile changes) only log
     * failures.
     */
    private static final WebSocketConnection.CallHandler LOGGING_CALL_HANDLER = new WebSocketConnection.CallHandler() {
        @Override
        public void onResult(Object result) {
        }

        @Override
        public void onError(String errorUri, String errorDesc) {
            CLog.e(TAG, "call failed: " + errorUri + " " + errorDesc);
        }

        @Override
        public void onCancelOrFail() {
            CLog.e(TAG, "call cancelled");
        }
    };

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private WelsaBexAPI() {
    }

    /**
     * The one instance, injected from WelsaBexApp's component. A new application instance (the
     * test host starts one per test) gets an API of its own.
     */
    public static synchronized WelsaBexAPI getInstance() {
        AppComponent component = WelsaBexApp.getInstance().getAppComponent();
        // The first call creates the instance and subscribes every topic; later calls only check
        // the component.
        if (sInstance == null) {
            sInstance = new WelsaBexAPI();
            for (String topic : EVENT_TOPICS) {
                // The library's callback hands off to the main thread, so onSocketEvent never runs
                // alongside the socket callbacks posted there.
                sInstance.mConnection.subscribe(topic, (topicUri, event) ->
                        sInstance.mMainThreadHandler.post(() -> sInstance.onSocketEvent(topicUri, (JsonElement) event)));
            }
        }
        // A host that starts the app again in the same process (e.g. one app per test) gets the
        // one instance, which holders such as WelsaBexAPIClient keep, injected anew.
        if (sInstance.mAppComponent != component) {
            component.inject(sInstance);
            sInstance.mAppComponent = component;
            // Rebuilt here because the newly injected preferences may be a different object.
            sInstance.mSessionContext = new SessionContext(sInstance.mSharedPreferences);
        }
        return sInstance;
    }

    //region Stored session state

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public MessagesDataSource getMessagesDataSource() {
        return mMessagesDataSource;
    }

    public SessionContext getSessionContext() {
        return mSessionContext;
    }

    /**
     * Null is what the connect, reconnect and push code in this class treat as logged out.
     */
    public String getAuthToken() {
        return mSessionContext.getAuthToken();
    }

    public void setAuthToken(String authToken) {
        mSessionContext.setAuthToken(authToken);
    }

    public void removeAuthToken() {
        mSessionContext.setAuthToken(null);
    }

    /**
     * The token the Google sign-in web flow leaves behind, taken over as the auth token.
     */
    public String getGoogleAuthToken() {
        return mSharedPreferences.getString("GOOGLE_AUTH_TOKEN", null);
    }

    public void removeGoogleAuthToken() {
        mSharedPreferences.edit().remove("GOOGLE_AUTH_TOKEN").apply();
    }

    /**
     * The bare host name of the server, e.g. "localhost"; every URL of the app is built from it.
     */
    public String getServerUrlWithoutHttps() {
        // Falls back to a string resource when nothing is stored.
        return mSharedPreferences.getString("SERVER_URL_WITHOUT_HTTPS",
                WelsaBexApp.getInstance().getString(R.string.default_base_url_without_https));
    }

    public void setServerUrl(String serverUrlWithoutHttps) {
        // An open socket keeps its host; the new one is used from the next openSocket.
        mSharedPreferences.edit().putString("SERVER_URL_WITHOUT_HTTPS", serverUrlWithoutHttps).apply();
    }

    public void setOnPremise(boolean onPremise) {
        mSharedPreferences.edit().putBoolean("ON_PREMISE", onPremise).apply();
    }

    /**
     * The logged-in user as last stored. Pass expected=true where a logged-in user must exist, so
     * that a missing one is reported.
     */
    public User getCurrentUser(boolean expected) {
        // Parsed from JSON once. Later calls return the same object, so every caller sees changes
        // made to it even before saveCurrentUser stores them.
        if (mCurrentUser == null) {
            String userJson = mSharedPreferences.getString("CURRENT_USER_JSON", null);
            if (userJson != null) {
                mCurrentUser = mGsonParser.fromJson(userJson, User.class);
            }
        }
        if (mCurrentUser == null && expected) {
            // Records a non-fatal exception for crash reporting and still returns null.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("WelsaBexAPI - no current user"));
        }
        return mCurrentUser;
    }

    /**
     * Null while no user is logged in.
     */
    public Integer getCurrentUserId() {
        // -1 stands for a missing key, e.g. after deleteSensitiveSharedPreferences removed it.
        int userId = mSharedPreferences.getInt("CURRENT_USER_ID", -1);
        return userId == -1 ? null : userId;
    }

    private void saveCurrentUser(User user) {
        mCurrentUser = user;
        // The cache and both keys change together. apply writes to disk later, but the cache holds
        // the new user at once.
        mSharedPreferences.edit()
                .putInt("CURRENT_USER_ID", user.getId())
                .putString("CURRENT_USER_JSON", mGsonParser.toJson(user, User.class))
                .apply();
    }

    public static int getCurrentOrganizationId() {
        // Goes through getInstance, so it may inject. Elsewhere in this class, -1 means no
        // organisation has been chosen.
        return getInstance().mSessionContext.getCurrentOrganizationId();
    }

    /**
     * The current organisation out of the stored user's organisations; null before log-in.
     */
    public Organization getCurrentOrganization() {
        User user = getCurrentUser(false);
        // SparseArray.get gives null for an id the user does not belong to.
        return user == null ? null : user.getOrganizationsSparseArray().get(getCurrentOrganizationId());
    }

    /**
     * Makes one of the user's organisations the current one and loads its chat config.
     */
    public void switchToOrganization(int organizationId) {
        mSessionContext.setCurrentOrganizationId(organizationId);
        WelsaBexAPIClient.getInstance().updateChatConfig(WelsaBexApp.getInstance());
    }

    /**
     * Never null: the last config from the server, else the one restored from the preferences.
     */
    public ChatConfig getChatConfig() {
        if (mChatConfig == null) {
            // Restored once; later calls return this same object until updateChatConfig replaces
            // it or deleteSensitiveSharedPreferences clears it.
            mChatConfig = new ChatConfig();
            mChatConfig.restoreFromSharedPreferences(mSharedPreferences);
        }
        return mChatConfig;
    }

    /**
     * Keeps the organisation's chat config and stores its parts under the CHAT_CONFIG_* keys, so
     * the next start (and the push service) restores them.
     */
    public void updateChatConfig(ChatConfig chatConfig) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        AppDynamicsConfig appDynamicsConfig = chatConfig.getAppDynamicsConfig();
        // A section the server left out keeps its previously stored keys.
        if (appDynamicsConfig != null) {
            editor.putString("CHAT_CONFIG_APP_DYNAMICS_CONTROLLER", appDynamicsConfig.getAppDynamicsController())
                    .putString("CHAT_CONFIG_APP_DYNAMICS_COLLECTOR_URL", appDynamicsConfig.getAppDynamicsCollectorURL())
                    .putString("CHAT_CONFIG_APP_DYNAMICS_ACCOUNT", appDynamicsConfig.getAppDynamicsAccount())
                    .putString("CHAT_CONFIG_APP_DYNAMICS_KEY", appDynamicsConfig.getAppDynamicsKey());
        }
        GrapecallConfig grapecallConfig = chatConfig.getGrapecallConfig();
        if (grapecallConfig != null) {
            editor.putBoolean("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_ENABLED", grapecallConfig.isIncomingCallEnabled())
                    .putBoolean("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_PM_ENABLED", grapecallConfig.isIncomingCallPmEnabled())
                    .putBoolean("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_GROUP_ENABLED", grapecallConfig.isIncomingCallGroupEnabled())
                    .putInt("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_TIMEOUT", grapecallConfig.getIncomingCallTimeout())
                    .putInt("CHAT_CONFIG_GRAPECALL_KEEP_ALIVE_PERIOD", grapecallConfig.getKeepAlivePeriod())
                    .putInt("CHAT_CONFIG_GRAPECALL_MAX_USERS_CALL", grapecallConfig.getMaxUsersCall());
        }
        ServerConfig serverConfig = chatConfig.getServer();
        if (serverConfig != null) {
            editor.putBoolean("CHAT_CONFIG_CITRIX_ENABLED", serverConfig.isCitrixEnabled())
                    .putString("CHAT_CONFIG_TOS_LINK", serverConfig.getTermsOfService())
                    .putString("CHAT_CONFIG_PRIVACY_LINK", serverConfig.getPrivacyPolicy());
        }
        editor.apply();
        // Parts the server left out come from what was stored before.
        chatConfig.restoreFromSharedPreferences(mSharedPreferences);
        mChatConfig = chatConfig;
        // Restarts monitoring from the new config, or logs that there is none.
        initAppDynamics();
    }

    /**
     * Removes what belongs to the logged-in session (token, user, organisation, channel, cached
     * services, chat config, the push token sent for this user) and starts a fresh session state.
     */
    public void deleteSensitiveSharedPreferences() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Every CHAT_CONFIG_ key is removed by prefix, so keys added to updateChatConfig are
        // covered without being listed.
        for (String key : mSharedPreferences.getAll().keySet()) {
            if (key.startsWith("CHAT_CONFIG_")) {
                editor.remove(key);
            }
        }
        // commit, unlike apply, writes before returning, so the keys are gone from disk when
        // log-out continues.
        editor.remove("auth_token")
                .remove("GOOGLE_AUTH_TOKEN")
                .remove("CURRENT_USER_ID")
                .remove("CURRENT_USER_JSON")
                .remove("CURRENT_ORGANIZATION_ID")
                .remove("CURRENT_CHANNEL")
                .remove("ALL_SERVICES_JSON")
                .remove("GCM_REGISTRATION_TOKEN")
                .commit();
        mSessionContext = new SessionContext(mSharedPreferences);
        // Both caches are cleared, so the next getters read the emptied preferences.
        mCurrentUser = null;
        mChatConfig = null;
    }

    /**
     * Log out: closes the socket, stops scheduled work and forgets the session and its messages.
     */
    public void reset() {
        // Order matters. Scheduled work and the log-in listener go first, and the generation is
        // raised before disconnecting so the dropped socket's close is ignored, with no retry and
        // no listener call.
        killScheduledTasks();
        mLoginConnectionListener = null;
        mConnectionGeneration++;
        mConnection.disconnect();
        mCanceledMessageClientSideIds.clear();
        mMessagesDataSource.deleteEverythingInDatabaseAsync();
        deleteSensitiveSharedPreferences();
        GrapeCallManager.getInstance().reset();
        // Posted here because the ignored close callback would not post it.
        notifyConnectionStatus(WebSocketConnection.Status.UNSTARTED_OR_COMPLETELY_CLOSED);
    }

    /**
     * Keeps the smart-search services for the tags of the channel input.
     */
    public void onGrapeSearchServicesResponseReceived(GrapeSearchResponse response) {
        // A null response or service list leaves the stored services as they were.
        if (response != null && response.services != null) {
            mSharedPreferences.edit().putString("ALL_SERVICES_JSON", mGsonParser.toJson(response.services)).apply();
        }
    }

    //endregion

    //region Language

    public void setApplicationLanguageFromPreferences() {
        // Applies the stored language without restarting the app.
        WelsaBexApp.updateLanguage(WelsaBexApp.getInstance().getLanguage(), false);
    }

    /**
     * Sends the user's new language to the server, then uses it in the app.
     */
    public void setUserLanguage(String language, boolean restartApp) {
        SetProfileBody body = new SetProfileBody.Builder().setLanguage(language).build();
        // Sent over the socket when it is open, else over REST on RxUtils' schedulers; either way
        // only the outcome is logged.
        if (isConnectedToWelsaBexServers()) {
            call(body, LOGGING_CALL_HANDLER);
        } else {
            mGrapeRetrofitAPI.setProfile(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> CLog.i(TAG, "language sent"), error -> CLog.e(TAG, "sending language failed", error));
        }
        // Applied locally at once, without waiting for the server.
        updateLocalUserAndAppLanguage(language, restartApp);
    }

    /**
     * Stores the language in the local user and in the app's preferences; restartApp reopens the
     * app in it.
     */
    public void updateLocalUserAndAppLanguage(String language, boolean restartApp) {
        User user = getCurrentUser(false);
        // Without a stored user, only the app's language changes.
        if (user != null) {
            user.setLanguage(language);
            saveCurrentUser(user);
        }
        WelsaBexApp.updateLanguage(language, restartApp);
    }

    //endregion

    //region Push, monitoring, Google sign-in

    /**
     * Has RegistrationIntentService send this device's push token, once someone is logged in.
     */
    public void registerFCMToken(Context context) {
        // Without a token, nothing is registered.
        if (getAuthToken() != null) {
            context.startService(new Intent(context, RegistrationIntentService.class));
        }
    }

    /**
     * Blocking: registers (or with deactivate, switches off) the push token for the user of
     * authToken. True when the server took it.
     */
    public boolean sendGcmRegistrationIdToBackend(String token, String authToken, boolean deactivate) throws ExecutionException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("registration_id", token);
        body.addProperty("active", !deactivate);
        // get() blocks the calling thread until the reply arrives.
        Response<String> response = Ion.with(WelsaBexApp.getInstance())
                .load("POST", WelsaBexApp.getInstance().getString(R.string.base_url, getServerUrlWithoutHttps()) + "api/push/fcm/")
                .setHeader("Authorization", "Token " + authToken)
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .get();
        // Example: status 201 gives 201 / 100 = 2, true; 404 gives 4, false; an exception or
        // missing headers give false.
        return response.getException() == null && response.getHeaders() != null && response.getHeaders().code() / 100 == 2;
    }

    /**
     * Starts the monitoring agent when the chat config carries its settings.
     */
    public void initAppDynamics() {
        AppDynamicsConfig config = getChatConfig().getAppDynamicsConfig();
        if (config == null) {
            CLog.i(TAG, "no app dynamics config");
            return;
        }
        // Only the key, the collector URL and the app context reach the agent; controller and
        // account are stored by updateChatConfig but not passed here.
        Instrumentation.start(AgentConfiguration.builder()
                .withContext(WelsaBexApp.getInstance())
                .withAppKey(config.getAppDynamicsKey())
                .withCollectorURL(config.getAppDynamicsCollectorURL())
                .build());
    }

    /**
     * Blocking: trades a Google access token for the server's auth token and user.
     */
    public Response<JsonObject> connectWithGooglePlus(String accessToken, String serverUrlWithoutHttps) throws ExecutionException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        // Blocks like sendGcmRegistrationIdToBackend; the full response lets the caller read
        // status and body.
        return Ion.with(WelsaBexApp.getInstance())
                .load("POST", WelsaBexApp.getInstance().getString(R.string.base_url, serverUrlWithoutHttps) + "accounts/google/token/")
                .setJsonObjectBody(body)
                .asJsonObject()
                .withResponse()
                .get();
    }

    //endregion

    //region The socket

    public boolean isConnectedToWelsaBexServers() {
        return mConnection.isConnected();
    }

    /**
     * Connects when logged in and not connected yet. force also drops an attempt still under way
     * and starts the reconnect delays from the beginning (the banner's retry). Until the socket
     * opens (and brings the overview) or closes, isGetOverviewScheduled() is true.
     */
    public void connectToWelsaBexWebSocketServer(boolean force) {
        // Logged out or already connected: nothing to do.
        if (getAuthToken() == null || isConnectedToWelsaBexServers()) {
            return;
        }
        // A connect already under way is not doubled unless forced.
        if (mConnection.getStatus() == WebSocketConnection.Status.CONNECTING && !force) {
            return;
        }
        if (force) {
            // E.g. after four failed tries, a forced connect makes the next automatic retry wait 3
            // s again.
            mReconnectAttempts = 0;
        }
        // Drops a pending retry, so it cannot open a second socket after this one.
        mMainThreadHandler.removeCallbacks(mReconnectRunnable);
        // The same condition onSocketOpen uses to decide whether to fetch the overview, so the
        // flag predicts that fetch.
        mGetOverviewScheduled = mLoginConnectionListener == null && getCurrentOrganizationId() != -1;
        openSocket();
    }

    /**
     * A fresh connection with the new token; listener hears how it goes until the user and
     * organisation set-up is over.
     */
    public void connectToWelsaBexWebSocketServerAfterLogin(WelsaBexConnectionListener listener) {
        // There is no token or connected check here; a pending retry is dropped so it cannot
        // replace the log-in socket.
        killScheduledTasks();
        mLoginConnectionListener = listener;
        // The log-in path never fetches the overview on open.
        mGetOverviewScheduled = false;
        listener.onStart();
        openSocket();
    }

    /**
     * Stops the heartbeat and a pending reconnect.
     */
    public void killScheduledTasks() {
        mHeartbeatHandler.removeCallbacks(mHeartbeatRunnable);
        mMainThreadHandler.removeCallbacks(mReconnectRunnable);
    }

    private void openSocket() {
        // Example: socket 4 is replaced by socket 5; a late close of 4 compares 4 with 5 and is
        // dropped, so it neither reconnects nor notifies.
        final int generation = ++mConnectionGeneration;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", Utils.getAuthorizationValue());
        URI origin = WelsaBexApp.getInstance().getOriginURI();
        // The Origin header is sent only when the app provides one.
        if (origin != null) {
            headers.put("Origin", origin.toString());
        }
        CLog.i(TAG, "connecting to the socket");
        mConnection.connect("wss://" + getServerUrlWithoutHttps() + "/ws/", headers, new WebSocketConnection.ConnectionHandler() {
            @Override
            public void onOpen() {
                // The check runs on the main thread, so a reset or newer connect made there before
                // this runnable runs has already been counted.
                mMainThreadHandler.post(() -> {
                    if (generation == mConnectionGeneration) {
                        onSocketOpen();
                    }
                });
            }

            @Override
            public void onClose(int code, String reason) {
                mMainThreadHandler.post(() -> {
                    if (generation == mConnectionGeneration) {
                        onSocketClose(code, reason);
                    }
                });
            }
        });
    }

    private void onSocketOpen() {
        CLog.i(TAG, "socket open");
        // Backoff restarts. The heartbeat is removed before posting, so repeated opens never stack
        // pings.
        mReconnectAttempts = 0;
        mHeartbeatHandler.removeCallbacks(mHeartbeatRunnable);
        mHeartbeatHandler.postDelayed(mHeartbeatRunnable, HEARTBEAT_INTERVAL_MS);
        // The status goes out before the open events, then the banner is hidden.
        notifyConnectionStatus(WebSocketConnection.Status.CONNECTED);
        EventBus.getDefault().post(new EventOverayDialog(false));
        EventBus.getDefault().post(new ConnectionEstablishedEvent());
        // While a log-in listener is set, it gets the open; otherwise a reconnect for an
        // organisation already chosen refreshes user, organisations and the first overview page.
        if (mLoginConnectionListener != null) {
            mLoginConnectionListener.onOpen();
        } else if (getCurrentOrganizationId() != -1) {
            // Catch up with what changed while offline.
            initializeUserAndOrganizations(SILENT_LISTENER);
            getOverview(null, null, false);
        }
    }

    /**
     * A socket made for log-in is not retried (the log-in screen starts over); any other is
     * reconnected after a growing delay while the banner shows, unless the app sits in the
     * background and the socket keeps closing there.
     */
    private void onSocketClose(int code, String reason) {
        CLog.e(TAG, "socket closed: " + code + " " + reason);
        // No answer can come now, so the overview flag is cleared.
        mHeartbeatHandler.removeCallbacks(mHeartbeatRunnable);
        mGetOverviewScheduled = false;
        // Checked before the other branches, so a failed log-in socket posts it too.
        if (code == WebSocketConnection.CLOSE_CANNOT_CONNECT) {
            EventBus.getDefault().post(new ConnectingToWebSocketsFailedEvent());
        }
        if (mLoginConnectionListener != null) {
            // The field is cleared before onClose, so a new log-in connect started from onClose
            // keeps its own listener.
            WelsaBexConnectionListener listener = mLoginConnectionListener;
            mLoginConnectionListener = null;
            notifyConnectionStatus(WebSocketConnection.Status.UNSTARTED_OR_COMPLETELY_CLOSED);
            listener.onClose(WebSocketConnection.Status.UNSTARTED_OR_COMPLETELY_CLOSED);
            return;
        }
        if (code == WebSocketConnection.CLOSE_UNAUTHORIZED) {
            // The saved token is refused: no reconnect, the intro resets (which tells the closed
            // status) and asks to log in again.
            WelsaBexApp app = WelsaBexApp.getInstance();
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // removes the screens of the refused session.
            app.startActivity(new Intent(app, IntroActivity.class).putExtra(IntroActivity.RESET_WELSABEX_API_AND_ASK_TO_LOGIN_AGAIN, true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            return;
        }
        // Only closes while no screen is in the foreground count toward the limit.
        if (!WelsaBexApp.isAppInForeground()) {
            sBackgroundCloseCount++;
        }
        // Example: with the app in the background, the fourth close makes the count 4, and 4 <= 3
        // is false, so the status turns closed and nothing is scheduled. Without a token there is
        // no retry either.
        boolean reconnect = getAuthToken() != null && sBackgroundCloseCount <= MAX_BACKGROUND_CLOSES;
        notifyConnectionStatus(reconnect ? WebSocketConnection.Status.CONNECTING : WebSocketConnection.Status.UNSTARTED_OR_COMPLETELY_CLOSED);
        if (reconnect) {
            EventBus.getDefault().post(new EventOverayDialog(true));
            mReconnectAttempts++;
            // Counted before the delay is computed, so the first retry waits 3 s, not 0.
            mMainThreadHandler.postDelayed(mReconnectRunnable, Math.min(MAX_RECONNECT_DELAY_MS, RECONNECT_DELAY_MS * mReconnectAttempts));
        }
    }

    /**
     * Tells the screens and the job queue (whose network-bound jobs wait for the socket).
     */
    private void notifyConnectionStatus(WebSocketConnection.Status status) {
        EventBus.getDefault().post(new WelsaBexConnectionStatusEvent(status));
        WelsaBexApp app = WelsaBexApp.getInstance();
        // setPackage keeps the broadcast inside the app.
        app.sendBroadcast(new Intent(JobQueueNetworkUtilImpl.CONNECTION_STATUS_CHANGE).setPackage(app.getPackageName()));
    }

    /**
     * Sends a request body (ns, action, args as for REST) as the socket call "ns.action".
     */
    private void call(Object body, WebSocketConnection.CallHandler handler) {
        // The body must serialise to an object with "ns", "action" and an "args" array. For
        // example, ns "channels" with action "set_typing" becomes "channels.set_typing", and each
        // args item is passed as one JsonElement argument.
        JsonObject json = mGsonParser.toJsonTree(body).getAsJsonObject();
        List<Object> args = new ArrayList<>();
        for (JsonElement arg : json.getAsJsonArray("args")) {
            args.add(arg);
        }
        mConnection.call(json.get("ns").getAsString() + "." + json.get("action").getAsString(), handler, args.toArray());
    }

    //endregion

    //region User and organisation set-up

    /**
     * Loads the user's profile (result 10), then the current organisation, or the first one (11),
     * and with it the chat config; error 12 when the user belongs to no organisation.
     */
    public void initializeUserAndOrganizations(OnWampCallListener listener) {
        // Start is reported before any request.
        listener.onWampCallStart();
        WelsaBexAPIClient.getInstance().getProfile(userEvent -> {
            User user = userEvent.getResponse();
            // A failure or an empty profile ends with that code as the error.
            if (userEvent.getError() != null || user == null) {
                endLogin(listener, false, LoginConnectActivity.INITIALIZED_USER_COMPLETED);
                return;
            }
            saveCurrentUser(user);
            if (user.getLanguage() != null) {
                // The server's language is applied without a restart.
                WelsaBexApp.updateLanguage(user.getLanguage(), false);
            }
            // The user step is reported as done before the organisation is fetched.
            listener.onWampCallResult(LoginConnectActivity.INITIALIZED_USER_COMPLETED);

            SparseArray<Organization> organizations = user.getOrganizationsSparseArray();
            if (organizations.size() == 0) {
                endLogin(listener, false, LoginConnectActivity.NO_ORGANIZATIONS_TO_BE_INITIALIZED);
                return;
            }
            // Takes the current organisation if the user still belongs to it, else the first in
            // key order. With organisations 3 and 7 and current id 9, organisation 3 is loaded.
            Organization organization = organizations.get(getCurrentOrganizationId(), organizations.valueAt(0));
            WelsaBexAPIClient.getInstance().getOrganization(organization.getId(), organizationEvent -> {
                Organization loaded = organizationEvent.getResponse();
                if (organizationEvent.getError() != null || loaded == null) {
                    endLogin(listener, false, LoginConnectActivity.INITIALIZED_AN_ORGANIZATION_COMPLETED);
                    return;
                }
                // The loaded organisation replaces the entry in the user's array, and the user is
                // stored again with it.
                organizations.put(loaded.getId(), loaded);
                saveCurrentUser(user);
                // Switched only after the user is stored; OrganizationsInitializedEvent then goes
                // out before the listener hears of success.
                switchToOrganization(loaded.getId());
                EventBus.getDefault().post(new OrganizationsInitializedEvent());
                endLogin(listener, true, LoginConnectActivity.INITIALIZED_AN_ORGANIZATION_COMPLETED);
            }, null);
        }, null);
    }

    /**
     * Ends the set-up: the log-in socket becomes the session's socket, or is dropped when the
     * set-up failed during log-in.
     */
    private void endLogin(OnWampCallListener listener, boolean success, Integer resultCode) {
        // A failed set-up during log-in drops the socket, raising the generation so its close is
        // ignored; a failed catch-up after a reconnect keeps the socket.
        if (!success && mLoginConnectionListener != null) {
            killScheduledTasks();
            mConnectionGeneration++;
            mConnection.disconnect();
        }
        // Cleared on every outcome: after success, the log-in socket becomes an ordinary one whose
        // closes are retried.
        mLoginConnectionListener = null;
        if (success) {
            listener.onWampCallResult(resultCode);
        } else {
            listener.onWampCallError(resultCode);
        }
    }

    //endregion

    //region Channel overview and local store

    public boolean isGetOverviewScheduled() {
        return mGetOverviewScheduled;
    }

    /**
     * Fetches a page of the current organisation's channels over the socket (older than the given
     * last message when both are given), keeps them, and posts EventOverviewUpdated. Pages are
     * merged into the session overview whether additive or not, as on the REST path.
     */
    public void getOverview(String lastMessageTimeISO, Integer lastMessageChannelId, boolean isAdditive) {
        GetOverviewBody.Builder builder = new GetOverviewBody.Builder(getCurrentOrganizationId()).maxChannels(MAX_OVERVIEW_CHANNELS);
        // Paging needs both values; with either one missing, the first page is asked for.
        if (lastMessageTimeISO != null && lastMessageChannelId != null) {
            builder.lastMessage(lastMessageTimeISO, lastMessageChannelId.toString());
        }
        mGetOverviewScheduled = true;
        call(builder.build(), new WebSocketAPICallHandler<>(EventOverviewUpdated.class, ChannelsOverviewResponse.class, event -> {
            // Cleared on any answer, errors included.
            mGetOverviewScheduled = false;
            if (event.getError() == null && event.getResponse() != null) {
                // The DB is written before the session overview, and the event goes out even on an
                // error so screens can stop waiting.
                updateDBWithChannelsOverview(event.getResponse().getChannels());
                mSessionContext.addChannelsOverview(event.getResponse());
            }
            EventBus.getDefault().post(event.setEventTag(EventResponse.DEFAULT_TAG));
        }, null, null));
    }

    /**
     * As getOverview, for the pinned channels of the favourites tab.
     */
    public void getFavoriteOverview(String lastMessageTimeISO, Integer lastMessageChannelId, boolean isAdditive) {
        GetPinnedOverviewBody.Builder builder = new GetPinnedOverviewBody.Builder(getCurrentOrganizationId()).maxChannels(MAX_OVERVIEW_CHANNELS);
        if (lastMessageTimeISO != null && lastMessageChannelId != null) {
            builder.lastMessage(lastMessageTimeISO, lastMessageChannelId.toString());
        }
        // Unlike getOverview, it neither sets the overview flag nor writes the DB.
        call(builder.build(), new WebSocketAPICallHandler<>(EventOverviewUpdated.class, ChannelsOverviewResponse.class, event -> {
            if (event.getError() == null && event.getResponse() != null) {
                mSessionContext.addFavoriteChannelsOverview(event.getResponse());
            }
            EventBus.getDefault().post(event.setEventTag(EventResponse.CHANNEL_OVERVIEW_FAVORITES_TAG));
        }, null, null));
    }

    /**
     * Stores each channel's last message, which the chat list reads back from the local DB.
     */
    public void updateDBWithChannelsOverview(ArrayList<Channel> channels) {
        for (Channel channel : channels) {
            ChannelMessage lastMessage = channel.getLastMessage();
            // Messages without a server id are skipped.
            if (lastMessage != null && lastMessage.getMessageId() != null) {
                mMessagesDataSource.insertMessageAsync(lastMessage, "MESSAGES");
            }
        }
    }

    //endregion

    //region Message buffer (messages waiting to be sent)

    public boolean isMessageInBufferDb(String clientSideMessageId) {
        // True while the message still waits in the buffer table.
        return mMessagesDataSource.getMessageInBufferWithClientSideId(clientSideMessageId) != null;
    }

    /**
     * The server took the message: it moves from the buffer to the messages, in the DB and on
     * screen.
     */
    public void onMessagePublished(String clientSideMessageId, String messageId) {
        ChannelMessage message = mMessagesDataSource.getMessageInBufferWithClientSideId(clientSideMessageId);
        // An id no longer in the buffer changes nothing.
        if (message != null) {
            message.setMessageId(messageId);
            mMessagesDataSource.insertMessageAsync(message, "MESSAGES");
            EventBus.getDefault().post(new NewMessageEvent(message, true));
        }
    }

    public void addCanceledMessageClientSideIds(String clientSideMessageId) {
        mCanceledMessageClientSideIds.add(clientSideMessageId);
    }

    public void removeCanceledMessageClientSideIds(String clientSideMessageId) {
        mCanceledMessageClientSideIds.remove(clientSideMessageId);
    }

    /**
     * Queues again every message whose send job gave up and that still waits in the buffer (text
     * messages: only those offer "try again").
     */
    public void resendCancelledMessages() {
        // Walks a copy, because ids are removed while iterating.
        for (String clientSideMessageId : new ArrayList<>(mCanceledMessageClientSideIds)) {
            ChannelMessage message = mMessagesDataSource.getMessageInBufferWithClientSideId(clientSideMessageId);
            if (message != null) {
                // Only channel, client-side id and text are sent again, through the publish job.
                PublishMessageJob.publishMessage(new PublishMessageJob.Builder(message.getChannelId(), clientSideMessageId)
                        .messageText(message.getMessageText())
                        .build());
            } else {
                mCanceledMessageClientSideIds.remove(clientSideMessageId);
            }
        }
    }

    //endregion

    //region Socket calls without an answer for the caller

    /**
     * Tells the current channel's members whether the user is typing.
     */
    public void setTyping(boolean typing) {
        Channel channel = mSessionContext.getCurrentChannel();
        // Without a current channel or an open socket, the flag is dropped, not queued.
        if (channel != null && isConnectedToWelsaBexServers()) {
            mConnection.call("channels.set_typing", LOGGING_CALL_HANDLER, channel.getId(), typing);
        }
    }

    public void channelRead(int channelId, String messageId) {
        call(new PublishMessageReadBody.Builder(channelId, messageId).build(), LOGGING_CALL_HANDLER);
    }

    //endregion

    //region Socket calls of WelsaBexAPIClient (same ns/action/args as its REST bodies)

    public void getRooms(GetRoomsBody body, WebSocketConnection.CallHandler handler) {
        // Like the methods below, it forwards to call(), and the caller's handler receives the
        // socket's answer.
        call(body, handler);
    }

    public void listMembers(ListMembersBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void searchUsers(SearchUsersBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void searchChannels(SearchChannelsBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getUser(GetUserBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getMessage(GetMessageBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getProfile(GetProfileBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getOrganization(GetOrganizationBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getChannel(int channelId, WebSocketConnection.CallHandler handler) {
        // Builds its body itself from the id.
        call(new GetChannelBody.Builder(channelId).build(), handler);
    }

    /**
     * The history as an EventChannelHistory, to callback and (with a tag) the bus. A call the
     * dropped socket cancelled is asked again through WelsaBexAPIClient, then over REST.
     */
    public void getHistory(int channelId, boolean includeDeleted, String timeFrom, String timeTo,
                           EventResponse.IEventResponse<ArrayList<ChannelMessage>> callback, String eventTag) {
        GetHistoryBody body = new GetHistoryBody.Builder(channelId).includeDeleted(includeDeleted).timeFrom(timeFrom).timeTo(timeTo).build();
        call(body, new WebSocketConnection.CallHandler() {
            @Override
            public void onResult(Object result) {
                // The result's string form is parsed as a JSON list of messages.
                ArrayList<ChannelMessage> messages = mGsonParser.fromJson(result.toString(), new TypeToken<ArrayList<ChannelMessage>>() {
                }.getType());
                // Callback and bus are reached through deliverHistory, on the main thread.
                deliverHistory(new EventChannelHistory().setResponse(messages), callback, eventTag);
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                // The error description serves both as the Throwable's message and as the event's
                // text.
                deliverHistory(new EventChannelHistory().setError(new Throwable(errorDesc), errorDesc), callback, eventTag);
            }

            @Override
            public void onCancelOrFail() {
                // Posted to the main thread before the request is made again.
                mMainThreadHandler.post(() -> WelsaBexAPIClient.getInstance().getHistory(channelId, includeDeleted, timeFrom, timeTo, callback, eventTag));
            }
        });
    }

    private void deliverHistory(EventResponse<ArrayList<ChannelMessage>> event, EventResponse.IEventResponse<ArrayList<ChannelMessage>> callback, String eventTag) {
        // The tag is set before the hand-off. The callback runs first, and the bus gets the event
        // only when a tag was given.
        event.setEventTag(eventTag);
        mMainThreadHandler.post(() -> {
            if (callback != null) {
                callback.onResponse(event);
            }
            if (eventTag != null) {
                EventBus.getDefault().post(event);
            }
        });
    }

    public void createRoom(CreateRoomBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void renameRoom(RenameRoomBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void deleteRoom(DeleteRoomBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void joinRoom(JoinRoomBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void joinMultipleRooms(JoinMultipleRoomsBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void leaveRoom(LeaveRoomBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void inviteUsersToRoom(InviteUsersToRoomBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void updateMessage(UpdateMessageBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void deleteMessage(DeleteMessageBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void deleteAttachment(DeleteAttachmentBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void openPrivateMessage(OpenPrivateMessageBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getGrapeObjectDetail(GetGrapeObjectDetail body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void grapeSearchServices(GrapeSearchBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void grapeSearch(GrapeSearchBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callAnswer(CallAnswerBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callReject(CallRejectBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callCalling(CallCallingBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callFinish(CallFinishBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callCancel(CallCancelBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callCancelInvite(CallCancelInviteBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callKeepAlive(CallKeepAliveBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void callGetToken(CallGetTokenBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void searchCallUsers(CallSearchUserBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void inviteUsersToCall(CallInviteBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getGrapeCall(CallGetBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    public void getAllGrapeCalls(CallGetCallsBody body, WebSocketConnection.CallHandler handler) {
        call(body, handler);
    }

    //endregion

    //region Server events

    /**
     * Runs on the main thread: keeps the local DB, session overview and stored user in step with
     * one server event and posts the event the screens handle.
     */
    private void onSocketEvent(String topic, JsonElement data) {
        CLog.d(TAG, "event " + topic);
        EventBus bus = EventBus.getDefault();
        // Null before the first overview arrives; every branch that touches it checks for that.
        ChannelsOverview overview = mSessionContext.getChannelsOverview();
        switch (topic) {
            case "message.new": {
                ChannelMessage message = mGsonParser.fromJson(data, ChannelMessage.class);
                // Stored in the DB before any counter or event changes.
                mMessagesDataSource.insertMessageAsync(message, "MESSAGES");
                // Compared as boxed integers, so a missing author id or current user id never
                // counts as own.
                boolean own = message.getAuthorIdAsInteger() != null && message.getAuthorIdAsInteger().equals(getCurrentUserId());
                Channel currentChannel = mSessionContext.getCurrentChannel();
                // Seen means the channel screen counts as visible and its current channel is the
                // message's channel.
                boolean seen = WelsaBexApp.isChannelActivityVisible() && currentChannel != null && currentChannel.getId() == message.getChannelId();
                // The user's own and a seen message raise no unread count but still become the row's last message.
                Channel row = overview == null || !(own || seen) ? null : overview.getChannel(message.getChannelId());
                if (row != null) {
                    row.setLastMessageAndLastMessageTime(message);
                }
                // When a row was updated above, updateLastChannelMessage is skipped; otherwise its
                // true result alone posts the overview event.
                if (overview != null && (row != null || overview.updateLastChannelMessage(message, true))) {
                    bus.post(new EventOverviewUpdated());
                }
                // Both events go out whatever happened to the overview.
                bus.post(new LastMessageChangedEvent(message.getChannelId()));
                bus.post(new NewMessageEvent(message, true));
                break;
            }
            case "message.updated": {
                ChannelMessage message = mGsonParser.fromJson(data, ChannelMessage.class);
                mMessagesDataSource.insertMessageAsync(message, "MESSAGES");
                // Passes false here, where message.new passes true.
                if (overview != null && overview.updateLastChannelMessage(message, false)) {
                    bus.post(new EventOverviewUpdated());
                }
                bus.post(new UpdatedMessageEvent(message));
                break;
            }
            case "message.removed": {
                JsonObject removed = data.getAsJsonObject();
                // The same id and time go to the DB and to the event.
                mMessagesDataSource.markAsDeleted(removed.get("id").getAsString(), removed.get("time").getAsString());
                bus.post(new DeletedMessageEvent(removed.get("id").getAsString(), removed.get("time").getAsString()));
                break;
            }
            case "channel.read": {
                ChannelReadEvent.ChannelReadObject read = mGsonParser.fromJson(data, ChannelReadEvent.ChannelReadObject.class);
                // Only the user's own read mark changes the overview; a null current user id never
                // matches.
                if (overview != null && Integer.valueOf(read.userId).equals(getCurrentUserId())) {
                    overview.setChannelRead(read.channelId);
                    bus.post(new EventOverviewUpdated());
                }
                // Posted for every reader, not only the current user.
                bus.post(new ChannelReadEvent(read));
                break;
            }
            case "channel.typing": {
                ChannelTypingEvent.ChannelTypingObject typing = mGsonParser.fromJson(data, ChannelTypingEvent.ChannelTypingObject.class);
                // The server echoes the user's own typing; nobody shows that.
                if (!Integer.valueOf(typing.userId).equals(getCurrentUserId())) {
                    bus.post(new ChannelTypingEvent(typing));
                }
                break;
            }
            case "user.status":
                // Posted as parsed; nothing is stored.
                bus.post(new UserStatusEvent(mGsonParser.fromJson(data, UserStatusEvent.UserStatusObject.class)));
                break;
            case "user.updated": {
                UserUpdatedEvent.UserUpdatedObject updated = mGsonParser.fromJson(data, UserUpdatedEvent.UserUpdatedObject.class);
                // Its one screen asks whether to switch to the user's new language, so only a
                // language change of the user themselves is posted.
                if (updated.user != null && Integer.valueOf(updated.user.getId()).equals(getCurrentUserId())
                        && updated.user.getLanguage() != null && !updated.user.getLanguage().equals(WelsaBexApp.getInstance().getLanguage())) {
                    bus.post(new UserUpdatedEvent(updated));
                }
                break;
            }
            case "channel.new": {
                NewChannelEvent.NewChannelObject created = mGsonParser.fromJson(data, NewChannelEvent.NewChannelObject.class);
                // A channel.new without a channel object only posts the event.
                if (overview != null && created.channel != null) {
                    overview.addChannel(created.channel);
                    bus.post(new EventOverviewUpdated());
                }
                bus.post(new NewChannelEvent(created));
                break;
            }
            case "channel.updated": {
                UpdatedChannelEvent.UpdatedChannelObject updated = mGsonParser.fromJson(data, UpdatedChannelEvent.UpdatedChannelObject.class);
                // Posts the overview event only when updateChannel reports a change.
                if (overview != null && updated.channel != null && overview.updateChannel(updated.channel)) {
                    bus.post(new EventOverviewUpdated());
                }
                bus.post(new UpdatedChannelEvent(updated));
                break;
            }
            case "channel.removed": {
                DeletedChannelEvent.DeletedChannelObject deleted = mGsonParser.fromJson(data, DeletedChannelEvent.DeletedChannelObject.class);
                // A removal always posts the overview update once an overview exists.
                if (overview != null) {
                    overview.removeChannel(deleted.channelId);
                    bus.post(new EventOverviewUpdated());
                }
                bus.post(new DeletedChannelEvent(deleted));
                break;
            }
            case "channel.joined":
            case "channel.left": {
                // One case serves both topics; joined tells them apart for the overview and the
                // event.
                boolean joined = topic.equals("channel.joined");
                JoinedOrLeftChannelEvent.JoinedOrLeftChannelObject change = mGsonParser.fromJson(data, JoinedOrLeftChannelEvent.JoinedOrLeftChannelObject.class);
                // Only the user's own membership changes touch the overview; a join without a
                // channel object still posts the update.
                if (overview != null && Integer.valueOf(change.userId).equals(getCurrentUserId())) {
                    if (!joined) {
                        overview.removeChannel(change.channelId);
                    } else if (change.channel != null) {
                        overview.addChannel(change.channel);
                    }
                    bus.post(new EventOverviewUpdated());
                }
                bus.post(new JoinedOrLeftChannelEvent(joined, change));
                break;
            }
            case "channel.pin_changed": {
                ChannelPinUpdatedEvent.ChannelPinUpdatedObject pins = mGsonParser.fromJson(data, ChannelPinUpdatedEvent.ChannelPinUpdatedObject.class);
                // Only the favourites overview follows pin changes.
                if (mSessionContext.getFavoriteChannelsOverview() != null && pins.changed != null) {
                    mSessionContext.getFavoriteChannelsOverview().updateWithPinChanges(pins.changed);
                }
                bus.post(new ChannelPinUpdatedEvent(pins));
                break;
            }
            case "organization.updated": {
                Organization organization = mGsonParser.fromJson(data, Organization.class);
                User user = getCurrentUser(false);
                // Only an organisation the user already has is replaced and stored; the event also
                // tells whether it is the current one.
                if (user != null && user.getOrganizationsSparseArray().get(organization.getId()) != null) {
                    user.getOrganizationsSparseArray().put(organization.getId(), organization);
                    saveCurrentUser(user);
                }
                bus.post(new OrganizationUpdatedEvent(organization, organization.getId() == getCurrentOrganizationId()));
                break;
            }
            case "organization.user_joined":
                // Membership changes in the organisation are posted as parsed, without touching
                // the stored user.
                bus.post(new UserJoinedOrganizationEvent(mGsonParser.fromJson(data, UserJoinedOrganizationEvent.UserJoinedOrganizationObject.class)));
                break;
            case "organization.user_left":
                bus.post(new UserLeftOrganizationEvent(mGsonParser.fromJson(data, UserLeftOrganizationEvent.UserLeftOrganizationObject.class)));
                break;
            case "call.invited": {
                JsonObject invited = data.getAsJsonObject();
                // MembersTypeToken supplies the list type for Gson.
                List<Member> members = mGsonParser.fromJson(invited.get("invited"), new MembersTypeToken(this).getType());
                bus.post(new EventCallInvited(members, invited.get("author_id").getAsInt(), invited.get("call_id").getAsString()));
                break;
            }
            case "call.answered":
                bus.post(new EventCallAnswered(data.getAsJsonObject().get("call_id").getAsString(), data.getAsJsonObject().get("author_id").getAsInt()));
                break;
            case "call.rejected":
                bus.post(new EventCallRejected(data.getAsJsonObject().get("call_id").getAsString(), data.getAsJsonObject().get("author_id").getAsInt()));
                break;
            case "call.cancelled":
                // The caller gave up: an incoming call stops ringing.
                bus.post(new EventEndPhoneRinging());
                break;
            case "call.missed": {
                // "manual": the inviter cancelled the ringing, which is no missed call to tell about.
                JsonObject missed = data.getAsJsonObject();
                // "manual" counts as false when absent.
                bus.post(new EventCallMissed(missed.get("call_id").getAsString(), missed.get("user_id").getAsInt(),
                        missed.has("manual") && missed.get("manual").getAsBoolean()));
                break;
            }
            case "call.finished": {
                JsonObject finished = data.getAsJsonObject();
                // Both call and channel are optional in the payload; user_id is read in every
                // case.
                GrapeCall call = finished.has("call") ? mGsonParser.fromJson(finished.get("call"), GrapeCall.class) : null;
                if (call != null) {
                    // The call map is updated before any event.
                    GrapeCallManager.getInstance().updateGrapeCallMap(new GrapeCall[]{call});
                }
                // Posted whether or not a call object came with it.
                bus.post(new EventCallFinished(finished.get("user_id").getAsInt()));
                Channel channel = finished.has("channel") ? mGsonParser.fromJson(finished.get("channel"), Channel.class) : null;
                // A room's call ends for everyone only once the call itself is finished.
                if (channel != null && call != null && channel.isRoomChannel() && "finished".equals(call.getState())) {
                    bus.post(new EventGroupCallFinished(channel, call));
                }
                break;
            }
            case "call.group_started":
                // The payload's channel object becomes the event's channel.
                bus.post(new EventGroupCallStarted(mGsonParser.fromJson(data.getAsJsonObject().get("channel"), Channel.class)));
                break;
            case "call.updated":
                // Only updates the call map; no event is posted.
                GrapeCallManager.getInstance().updateGrapeCallMap(new GrapeCall[]{mGsonParser.fromJson(data.getAsJsonObject().get("call"), GrapeCall.class)});
                break;
        }
    }

    //endregion
}
