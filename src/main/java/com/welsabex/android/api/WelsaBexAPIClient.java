/*
 * Routes most of the app's chat, room, search and call requests through one singleton that picks a
 * transport for each call. When WelsaBexAPI reports a websocket connection, the request goes to
 * WelsaBexAPI with a WebSocketAPICallHandler. Otherwise it goes through the Retrofit interface,
 * and the Rx result is fed into onReceivedResponse or onReceivedError. Those helpers build an
 * EventResponse subclass by reflection, pass it to the optional callback, and post it on the
 * EventBus when an event tag is given. An IOException reschedules the supplied recovery runnable
 * after a randomized, growing delay, while a shared static retry counter drives the reconnect
 * dialog.
 */
package com.welsabex.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.events.EventCallAnswer;
import com.welsabex.android.api.events.EventCallCalling;
import com.welsabex.android.api.events.EventCallCancelled;
import com.welsabex.android.api.events.EventCallFinish;
import com.welsabex.android.api.events.EventCallFinished;
import com.welsabex.android.api.events.EventCallGet;
import com.welsabex.android.api.events.EventCallGetAllCalls;
import com.welsabex.android.api.events.EventCallReject;
import com.welsabex.android.api.events.EventCallToken;
import com.welsabex.android.api.events.EventChannel;
import com.welsabex.android.api.events.EventChannelHistory;
import com.welsabex.android.api.events.EventChannelMessage;
import com.welsabex.android.api.events.EventGetRooms;
import com.welsabex.android.api.events.EventGrapeObjectDetail;
import com.welsabex.android.api.events.EventGrapeSearchResponse;
import com.welsabex.android.api.events.EventGrapeSearchServicesResponse;
import com.welsabex.android.api.events.EventInviteUsersToCall;
import com.welsabex.android.api.events.EventKeepAlive;
import com.welsabex.android.api.events.EventListMember;
import com.welsabex.android.api.events.EventMessageDelete;
import com.welsabex.android.api.events.EventMessageReadPublished;
import com.welsabex.android.api.events.EventMessageUpdate;
import com.welsabex.android.api.events.EventMulitpleRoomsJoined;
import com.welsabex.android.api.events.EventOrganization;
import com.welsabex.android.api.events.EventOverviewUpdated;
import com.welsabex.android.api.events.EventPrivateMessageOpen;
import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.api.events.EventRoomCreated;
import com.welsabex.android.api.events.EventRoomDeleted;
import com.welsabex.android.api.events.EventRoomJoined;
import com.welsabex.android.api.events.EventRoomLeave;
import com.welsabex.android.api.events.EventRoomRenamed;
import com.welsabex.android.api.events.EventSearchChannels;
import com.welsabex.android.api.events.EventSearchUsers;
import com.welsabex.android.api.events.EventUser;
import com.welsabex.android.api.events.EventUsersInvitedToRoom;
import com.welsabex.android.api.lp.ResponseWrapper;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.ChannelsOverview;
import com.welsabex.android.api.models.ChannelsOverviewResponse;
import com.welsabex.android.api.models.ChatConfig;
import com.welsabex.android.api.models.ChatConfigDeserializer;
import com.welsabex.android.api.models.GetRoomsResponse;
import com.welsabex.android.api.models.GrapeCall;
import com.welsabex.android.api.models.GrapeCallToken;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.SearchChannelsResponse;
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
import com.welsabex.android.api.retrofit.PublishMessageBody;
import com.welsabex.android.api.retrofit.PublishMessageReadBody;
import com.welsabex.android.api.retrofit.RenameRoomBody;
import com.welsabex.android.api.retrofit.SearchChannelsBody;
import com.welsabex.android.api.retrofit.SearchFilesInChannelBody;
import com.welsabex.android.api.retrofit.SearchUsersBody;
import com.welsabex.android.api.retrofit.SearchUsersResponse;
import com.welsabex.android.api.retrofit.UpdateMessageBody;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResponse;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.channels.messages.models.ListMemberResponse;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.RxUtils;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

/**
 * Holds only per-process request state: the retry bookkeeping, the overview paging cursor, and two
 * subscriptions kept so newer searches and history loads can cancel older ones. Everything else is
 * delegated to WelsaBexAPI and the Retrofit interface it exposes.
 */
public class WelsaBexAPIClient {

    private static final String TAG = WelsaBexAPIClient.class.getSimpleName();

    private static final int IOEXCEPTION_INITIAL_DELAY_MS = 1000;
    /**
     * Offline time, counted from the first failure of the current retry run, beyond which the
     * longer reconnecting message is posted. A request that has been failing for 25000 ms passes
     * this 20000 ms threshold.
     */
    private static long IOEXCEPTION_LONG_MESSAGE_ONLINE_INTERVAL_MS = 20000;
    /**
     * Offline time beyond which the shorter reconnecting message appears. Failures whose run is
     * still under 5000 ms old post no dialog at all.
     */
    private static long IOEXCEPTION_SHORT_MESSAGE_ONLINE_INTERVAL_MS = 5000;
    /**
     * Static and shared by every request. It rises on each IOException that has a recovery
     * runnable and is held at 3 at most. The first successful REST response resets it to 0, which
     * also triggers the websocket reconnect and the reconnected toast.
     */
    private static int sNumRetries = 0;
    /**
     * Wall-clock time of the first IOException in the current retry run. It is set only while
     * sNumRetries is 0, so later failures in the same run measure their offline time from it.
     */
    private long mFailureTime;
    /**
     * Paging cursor of the additive overview fetch: the last-message time most recently requested.
     * Every non-additive fetch clears it so that a full reload starts paging afresh.
     */
    private Long lastRequestedMessageTime = null;

    /**
     * Page size sent with every REST overview and pinned-overview request.
     */
    private static int MAX_CHANNELS = 50;
    /**
     * Bounds of the retry delay in ms. Retry n (1 to 3) passes entries n and n+1 to
     * Utils.getRandomBetweenNumbers. So the first retry uses 4000 and 10000, the second 10000 and
     * 60000, and every later one 60000 and 100000.
     */
    private int[] randomReconnectValues = new int[]{0, 4000, 10000, 60000, 100000};

    /**
     * Shared by searchUsers and searchCallUsers. Starting either REST search unsubscribes the
     * pending one, so only the newest query's REST results reach a callback or the bus.
     */
    private Subscription mUserSearchSubscription;
    /**
     * Lets a new REST history request cancel the previous one. A slow response for an earlier
     * channel or time range therefore cannot be delivered after a newer request has started.
     */
    private Subscription mGetHistorySubscription;
    private WelsaBexAPI mWelsaBexAPI;
    private GrapeRetrofitAPI mGrapeRetrofitAPI;

    /**
     * Private, so the only instance comes from InstanceHolder. The Retrofit interface is read from
     * WelsaBexAPI once, here, and this client keeps that reference for its whole life.
     */
    private WelsaBexAPIClient() {
        mWelsaBexAPI = WelsaBexAPI.getInstance();
        mGrapeRetrofitAPI = mWelsaBexAPI.mGrapeRetrofitAPI;
    }

    /**
     * Initialization-on-demand holder. The JVM creates the instance once, on the first getInstance
     * call, under class-initialization locking. WelsaBexAPI.getInstance() must therefore already
     * be usable at that moment.
     */
    private static class InstanceHolder {
        public static final WelsaBexAPIClient instance = new WelsaBexAPIClient();
    }

    public static WelsaBexAPIClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Success path shared by the REST branches. A response arriving while sNumRetries is above 0
     * means the network is back, so recovery runs before the event is delivered. The event class
     * needs a no-argument constructor for newInstance. Any exception from reflection, the setters
     * or the callback is caught and only printed. In that case the bus post after the callback is
     * skipped.
     */
    private <T> void onReceivedResponse(Class<? extends EventResponse<T>> eventClass, ResponseWrapper<T> response, EventResponse.IEventResponse<T> callback, String eventTag) {
        try {
            if (sNumRetries > 0) {
                sNumRetries = 0;
                // The counter is cleared first so that a second response arriving at once does not
                // repeat the reconnect. After the websocket reports connected again, the request
                // methods below switch to it, because each checks the connection per call.
                mWelsaBexAPI.connectToWelsaBexWebSocketServer(false);
                // Posted with false, the counterpart of the reconnecting dialogs that
                // onReceivedError posts with a message id during the outage.
                EventBus.getDefault().post(new EventOverayDialog(false));
                Toast.makeText(WelsaBexApp.getInstance().getApplicationContext(), R.string.error_network_reconnected, Toast.LENGTH_SHORT).show();
            }

            // The payload is unwrapped from ResponseWrapper.response. The tag is stored on the
            // event so that bus subscribers can tell apart responses meant for different callers
            // sharing one event type.
            EventResponse<T> event = eventClass.newInstance().setResponse(response.response).setEventTag(eventTag);
            // The callback runs before the bus post, and a null eventTag means callback-only
            // delivery. For example, getChannel(id, callback) passes null and nothing is posted
            // from the REST path.
            if (callback != null) {
                callback.onResponse(event);
            }
            if (eventTag != null) {
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failure path shared by the REST branches. With a recovery runnable, an IOException is
     * treated as a lost network and the runnable is rescheduled; neither the callback nor the bus
     * sees the failure. Without one, the failure is only printed and recorded. Any other error is
     * delivered like a response, as an event carrying the error and the recovery runnable.
     */
    private <T> void onReceivedError(Class<? extends EventResponse<T>> eventClass, Throwable error, EventResponse.IEventResponse<T> callback, String eventTag, Runnable recoveryRunnable) {
        try {

            // Built before the branch so that a non-IO error event carries the recovery runnable,
            // which lets a receiver offer its own retry.
            EventResponse<T> event = eventClass.newInstance().setError(error).setEventTag(eventTag).setRecoveryRunnable(recoveryRunnable);
            if (error instanceof IOException) {
                if (recoveryRunnable != null) {
                    // Only the first failure of a run stamps mFailureTime. The offline time
                    // therefore keeps growing across retries until a successful response resets
                    // sNumRetries.
                    if (sNumRetries == 0) {
                        mFailureTime = (new Date()).getTime();
                    }
                    //Retry the original call after a random delay that grows with the retry count (capped at 3),
                    // and escalate the message shown to the user the longer we stay offline
                    if (sNumRetries < 3) sNumRetries++;
                    // Example: with sNumRetries now 2, the bounds are randomReconnectValues[2] and
                    // [3], that is 10000 and 60000. The cap of 3 keeps sNumRetries + 1 at most 4,
                    // the last valid index of the five-element array.
                    long waitTimeMs = Utils.getRandomBetweenNumbers(randomReconnectValues[sNumRetries], randomReconnectValues[sNumRetries + 1]);
                    // Milliseconds elapsed since mFailureTime, the first failure of this run. The
                    // thresholds below compare against this value.
                    long onlineInterval = (new Date()).getTime() - mFailureTime;
                    CLog.e(TAG, "Network Error: " + eventClass.getSimpleName() + "offline time: " + onlineInterval + " retry: " + sNumRetries + " in " + waitTimeMs + "ms");

                    // Example: a run failing for 25000 ms posts the long text, one failing for
                    // 7000 ms the short text, and one under 5000 ms nothing. A dialog is posted
                    // again on every retry that is past a threshold.
                    if (onlineInterval > IOEXCEPTION_LONG_MESSAGE_ONLINE_INTERVAL_MS) EventBus.getDefault().post(new EventOverayDialog(R.string.error_network_reconnecting_long));
                    else if (onlineInterval > IOEXCEPTION_SHORT_MESSAGE_ONLINE_INTERVAL_MS) EventBus.getDefault().post(new EventOverayDialog(R.string.error_network_reconnecting));
                    // The runnable runs on the main looper after waitTimeMs. Where it reruns the
                    // original public method, that method checks the websocket state again and may
                    // send the retry over the other transport.
                    new Handler(Looper.getMainLooper()).postDelayed(recoveryRunnable, waitTimeMs);
                }
            } else {
                // Non-IO errors follow the same order and null-tag rule as responses: callback
                // first, then the bus only when a tag is given.
                if (callback != null) {
                    callback.onResponse(event);
                }
                if (eventTag != null) {
                    EventBus.getDefault().post(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs for every error, including ones handled above. It sits after the try block, so it
        // still runs when building or delivering the event threw.
        error.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    /**
     * Loads the pinned channels overview. Over the websocket it only asks WelsaBexAPI for it,
     * without callback or tag, so results arrive only through what WelsaBexAPI does itself. Over
     * REST the response is merged into the session's favorite overview. Callback and bus then get
     * an EventOverviewUpdated with no payload, so receivers read the data from the session
     * context. isAdditive only reaches the websocket request.
     */
    private void getChannelsFavoritesOverview(EventResponse.IEventResponse<ChannelsOverviewResponse> callback, String eventTag, boolean isAdditive) {
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            WelsaBexAPI.getInstance().getFavoriteOverview(null, null, isAdditive);
        } else {
            // The REST body carries only the current organization and the page size. Unlike the
            // regular overview, no last-message cursor is sent, whatever isAdditive is.
            GetPinnedOverviewBody body = new GetPinnedOverviewBody.Builder(mWelsaBexAPI.getCurrentOrganizationId()).maxChannels(MAX_CHANNELS).build();
            mGrapeRetrofitAPI.getPinnedOverview(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                // Stored before anyone is notified, so a receiver reading
                                // getFavoriteChannelsOverview already sees the new channels.
                                mWelsaBexAPI.getSessionContext().addFavoriteChannelsOverview(response.response);
                                // Callback and bus each get their own freshly created event
                                // instance, both tagged with the same eventTag.
                                if (callback != null)
                                    callback.onResponse(new EventOverviewUpdated().setEventTag(eventTag));
                                if (eventTag != null)
                                    EventBus.getDefault().post(new EventOverviewUpdated().setEventTag(eventTag));
                            },
                            (error) -> {
                                // An IOException reschedules this same favorites fetch with the
                                // same callback, tag and additive flag.
                                onReceivedError(EventOverviewUpdated.class, error, callback, eventTag, () -> getChannelsFavoritesOverview(callback, eventTag, isAdditive));
                                error.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(error);
                            });
        }
    }

    /**
     * Loads the channel overview, either as a full first page or, when isAdditive, as the page
     * after the last message the session already holds. The session overview must be non-null when
     * isAdditive. lastRequestedMessageTime stops repeated requests for a cursor that has not
     * moved. The websocket branches hand off and return. Only the REST branch writes the result
     * into the database and the session and then notifies the callback and the bus.
     */
    private void getChannelsOverview(EventResponse.IEventResponse<ChannelsOverviewResponse> callback, String eventTag, boolean isAdditive) {
        ChannelsOverview overview = mWelsaBexAPI.getSessionContext().getChannelsOverview();
        Long lastMessageTime = isAdditive ? overview.getLastMessageTime() : null;
        String lastMessageTimeISO = isAdditive ? overview.getLastMessageTimeISO8601() : null;
        Integer lastMessageChannelId = isAdditive ? overview.getLastChannelId() : null;
        GetOverviewBody body;

        // A full reload forgets the cursor, so the next additive call is not blocked by a time
        // requested before the reload.
        if (!isAdditive) lastRequestedMessageTime = null;

        // Paging needs both cursor parts. An additive call on an overview that lacks either part
        // falls through to the unpaged request below.
        if (lastMessageTime != null && lastMessageChannelId != null) {
            // Example: the first additive call sees a last time of 1000, requests it and stores
            // 1000. If the next call still sees 1000, the overview has not moved and the call
            // returns. If the last time became 800, then 800 < 1000, so paging continues and 800
            // is stored.
            if (lastRequestedMessageTime != null && lastMessageTime >= lastRequestedMessageTime) return; //Did not fetch any new messages so dont keep fetching
            if (lastMessageTime <= 0) return; //Invalid timestamp for the lastMessageTime, dont fetch overview
            // Stored before the request is sent. A second additive call made while this one is in
            // flight sees the same last time and is already blocked.
            lastRequestedMessageTime = lastMessageTime;

            // Over the websocket the request is handed off, and callback and eventTag are not
            // passed on. Results then arrive only through whatever WelsaBexAPI posts itself.
            if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
                WelsaBexAPI.getInstance().getOverview(lastMessageTimeISO, lastMessageChannelId, isAdditive);
                return;
            } else {
                // The cursor is sent as the ISO 8601 time together with the channel id as a
                // string.
                body = new GetOverviewBody.Builder(mWelsaBexAPI.getCurrentOrganizationId())
                        .maxChannels(MAX_CHANNELS)
                        .lastMessage(lastMessageTimeISO, lastMessageChannelId.toString())
                        .build();
            }
        } else {
            if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
                WelsaBexAPI.getInstance().getOverview(null, null, isAdditive);
                return;
            } else {
                body = new GetOverviewBody.Builder(mWelsaBexAPI.getCurrentOrganizationId()).maxChannels(MAX_CHANNELS).build();
            }
        }

        // One REST request serves both the paged and the unpaged body built above.
        mGrapeRetrofitAPI.getOverview(body)
                .compose(RxUtils.applySchedulers())
                .subscribe(response -> {
                            // The database is written before the session overview is extended, and
                            // both happen before the callback or the bus hear of it. A receiver
                            // can therefore rely on either store.
                            mWelsaBexAPI.updateDBWithChannelsOverview(response.response.getChannels());
                            mWelsaBexAPI.getSessionContext().addChannelsOverview(response.response);
                            if (callback != null)
                                callback.onResponse(new EventOverviewUpdated().setEventTag(eventTag));
                            if (eventTag != null)
                                EventBus.getDefault().post(new EventOverviewUpdated().setEventTag(eventTag));
                        },
                        (error) -> {
                            // An IOException reruns this method with the same callback, tag and
                            // additive flag. Non-IO errors arrive as an EventOverviewUpdated
                            // carrying the error.
                            onReceivedError(EventOverviewUpdated.class, error, callback, eventTag, () -> getChannelsOverview(callback, eventTag, isAdditive));
                            error.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(error);
                        });
    }

    /**
     * Fetches the next page of either list. The tag selects which bus subscribers hear of it:
     * CHANNEL_OVERVIEW_FAVORITES for pinned channels and DEFAULT_TAG for the rest. No callback is
     * passed, so results reach callers only through the bus or the session context.
     */
    public void getChannelsOverviewAdditive(boolean isFavorites) {
        if (isFavorites)
            getChannelsFavoritesOverview(null, "CHANNEL_OVERVIEW_FAVORITES", true);
        else
            getChannelsOverview(null, "DEFAULT_TAG", true);
    }

    /**
     * Full, non-additive reload of the pinned overview, announced under the favorites tag.
     */
    public void getChannelsPinnedOverview() {
        getChannelsFavoritesOverview(null, "CHANNEL_OVERVIEW_FAVORITES", false);
    }

    /**
     * Full reload of the regular overview, without first announcing cached data.
     */
    public void getChannelsOverview() {
        getChannelsOverview(false, false);
    }

    /**
     * Entry point for a full reload. With enableEventPost, a non-empty cached overview is
     * announced at once with an untagged EventOverviewUpdated, so screens can show what the
     * session already holds while the fetch runs.
     */
    public void getChannelsOverview(boolean enableEventPost, boolean isFavorites) {
        SessionContext context = mWelsaBexAPI.getSessionContext();
        ChannelsOverview overview = (isFavorites) ? context.getFavoriteChannelsOverview() : context.getChannelsOverview();
        if (enableEventPost && overview != null && overview.getChannels() != null && overview.getChannels().size() > 0) {
            EventBus.getDefault().post(new EventOverviewUpdated());
        }

        // Regular overviews over the websocket are requested directly, without the scheduled check
        // below. Favorites always take the else branch and reach getChannelsFavoritesOverview,
        // which makes its own transport choice.
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers() && !isFavorites) {
            WelsaBexAPI.getInstance().getOverview(null, null, false);
        } else {
            // If WelsaBexAPI already has an overview fetch scheduled, no second request is
            // started, to avoid running two full loads at once.
            if (!mWelsaBexAPI.isGetOverviewScheduled()) {
                if (isFavorites) getChannelsFavoritesOverview(null, "CHANNEL_OVERVIEW_FAVORITES", false);
                else getChannelsOverview(null, "DEFAULT_TAG", false);
            }
        }
    }

    /**
     * Typical request method. It builds the body, captures a recovery runnable that reruns this
     * exact call, and checks the websocket connection at call time to choose a transport. Both
     * paths get the same event class, callback, tag and runnable: the websocket path through
     * WebSocketAPICallHandler, and the REST path through onReceivedResponse and onReceivedError.
     * Most methods below follow this shape.
     */
    public void getRooms(String query, boolean membershipFilter, int page, int pageSize, EventResponse.IEventResponse<GetRoomsResponse> callback, String eventTag) {
        GetRoomsBody body = new GetRoomsBody.Builder(mWelsaBexAPI.getCurrentOrganizationId())
                .membership(membershipFilter)
                .query(query)
                .page(page)
                .pageSize(pageSize)
                .build();

        // Captures every argument, so an IOException retry repeats the same query, membership
        // filter and page.
        Runnable recoveryRunnable = () -> getRooms(query, membershipFilter, page, pageSize, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "calling getrooms using ws.");
            WelsaBexAPI.getInstance().getRooms(body, new WebSocketAPICallHandler<>(EventGetRooms.class, GetRoomsResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.getRooms(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventGetRooms.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventGetRooms.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Defaults the tag, so the result goes to both the callback and the bus.
     */
    public void getRooms(String query, boolean membershipFilter, int page, int pageSize, EventResponse.IEventResponse<GetRoomsResponse> callback) {
        getRooms(query, membershipFilter, page, pageSize, callback, "DEFAULT_TAG");
    }

    /**
     * Same shape as getRooms, delivered as EventListMember. limit and after may be null, as the
     * short overloads show, and are handed to the builder as given.
     */
    public void listMembers(int channelId, Integer limit, String after, EventResponse.IEventResponse<ListMemberResponse> callback, String eventTag) {
        ListMembersBody body = new ListMembersBody.Builder(channelId).limit(limit).after(after).build();
        Runnable recoveryRunnable = () -> listMembers(channelId, limit, after, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "calling listMembersBody using ws.");
            WelsaBexAPI.getInstance().listMembers(body, new WebSocketAPICallHandler<>(EventListMember.class, ListMemberResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.listMembers(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventListMember.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventListMember.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Bus-only variant: no callback, DEFAULT_TAG.
     */
    public void listMembers(int channelId, Integer limit, String after) {
        listMembers(channelId, limit, after, null, "DEFAULT_TAG");
    }


    /**
     * Bus-only variant with no limit or after value, leaving paging to whatever the body builder
     * does with nulls.
     */
    public void listMembers(int channelId) {
        listMembers(channelId, null, null, null, "DEFAULT_TAG");
    }

    /**
     * Passes the limit with a null fourth builder argument. The overload below uses the
     * two-argument builder instead.
     */
    public void searchUsers(String query, Integer limit, EventResponse.IEventResponse<SearchUsersResponse> callback, String eventTag) {
        searchUsers(new SearchUsersBody.Builder(mWelsaBexAPI.getCurrentOrganizationId(), query, limit, null).build(), callback, eventTag);
    }

    public void searchUsers(String query, EventResponse.IEventResponse<SearchUsersResponse> callback, String eventTag) {
        searchUsers(new SearchUsersBody.Builder(mWelsaBexAPI.getCurrentOrganizationId(), query).build(), callback, eventTag);
    }

    /**
     * Cancels the previous REST search before starting one, so fast typing yields results only for
     * the latest text. A websocket search stores no subscription and cannot be cancelled here. A
     * pending REST search is still cancelled when a websocket search starts.
     */
    private void searchUsers(SearchUsersBody body, EventResponse.IEventResponse<SearchUsersResponse> callback, String eventTag) {
        if (null != mUserSearchSubscription && !mUserSearchSubscription.isUnsubscribed()) {
            mUserSearchSubscription.unsubscribe();
        }

        // A retry reuses the body already built, including the organization id read when it was
        // created.
        Runnable recoveryRunnable = () -> searchUsers(body, callback, eventTag);
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "search_users using WS");
            WelsaBexAPI.getInstance().searchUsers(body, new WebSocketAPICallHandler<>(EventSearchUsers.class, SearchUsersResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            // Only the REST subscription is kept, so the next search can unsubscribe it before its
            // response arrives.
            mUserSearchSubscription = mGrapeRetrofitAPI.searchUsers(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventSearchUsers.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventSearchUsers.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Defaults the tag, so results go to the callback and the bus.
     */
    public void searchUsers(String query, Integer limit, EventResponse.IEventResponse<SearchUsersResponse> callback) {
        searchUsers(query, limit, callback, "DEFAULT_TAG");
    }

    /**
     * Adds currentChannel to the search body. The overload below builds the body without it.
     */
    public void searchChannels(String searchText, int limit, int currentChannel, EventResponse.IEventResponse<SearchChannelsResponse> callback, String eventTag) {
        SearchChannelsBody body = new SearchChannelsBody.Builder(mWelsaBexAPI.getCurrentOrganizationId())
                .searchText(searchText)
                .limit(limit)
                .currentChannel(currentChannel)
                .build();
        searchChannels(body, callback, eventTag);
    }

    public void searchChannels(String searchText, int limit, EventResponse.IEventResponse<SearchChannelsResponse> callback, String eventTag) {
        SearchChannelsBody body = new SearchChannelsBody.Builder(mWelsaBexAPI.getCurrentOrganizationId())
                .searchText(searchText)
                .limit(limit)
                .build();
        searchChannels(body, callback, eventTag);
    }

    private void searchChannels(SearchChannelsBody body, EventResponse.IEventResponse<SearchChannelsResponse> callback, String eventTag) {
        // A retry reuses the same body, with the organization id fixed when it was built.
        Runnable recoveryRunnable = () -> searchChannels(body, callback, eventTag);
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "search_channels using WS");
            WelsaBexAPI.getInstance().searchChannels(body, new WebSocketAPICallHandler<>(EventSearchChannels.class, SearchChannelsResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.searchChannels(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventSearchChannels.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventSearchChannels.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Bus-only search with a fixed limit of 25 and no current channel.
     */
    public void searchChannels(String searchText) {
        searchChannels(searchText, 25, null, "DEFAULT_TAG");
    }

    /**
     * The variants from here on fix the limit at 25 and differ only in whether a callback,
     * DEFAULT_TAG or the caller's tag receives the result.
     */
    public void searchChannels(String searchText, int currentChannel) {
        searchChannels(searchText, 25, currentChannel, null, "DEFAULT_TAG");
    }

    public void searchChannels(String searchText, int currentChannel, EventResponse.IEventResponse<SearchChannelsResponse> callback) {
        searchChannels(searchText, 25, currentChannel, callback, "DEFAULT_TAG");
    }

    public void searchChannels(String searchText, int currentChannel, String eventTag) {
        searchChannels(searchText, 25, currentChannel, null, eventTag);
    }

    /**
     * Full form of the user lookup, delivered as EventUser. The overloads below take the
     * organization current at call time and default the tag to DEFAULT_TAG. The (organizationId,
     * userId, eventTag) form passes no callback.
     */
    public void getUser(int organizationId, int userId, EventResponse.IEventResponse<User> callback, String eventTag) {
        GetUserBody body = new GetUserBody.Builder(organizationId, userId).build();
        Runnable recoveryRunnable = () -> getUser(organizationId, userId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "calling getUser using WS");
            WelsaBexAPI.getInstance().getUser(body, new WebSocketAPICallHandler<>(EventUser.class, User.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.getUser(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventUser.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventUser.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Fetches one message by channel and id. Same shape as getRooms, delivered as
     * EventChannelMessage with a ChannelMessage payload.
     */
    public void getMessage(int channelId, String messageId, EventResponse.IEventResponse<ChannelMessage> callback, String eventTag) {
        GetMessageBody body = new GetMessageBody.Builder(channelId, messageId).build();
        Runnable recoveryRunnable = () -> getMessage(channelId, messageId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "calling get_message using WS");
            WelsaBexAPI.getInstance().getMessage(body, new WebSocketAPICallHandler<>(EventChannelMessage.class, ChannelMessage.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.getMessage(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventChannelMessage.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventChannelMessage.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Bus-only lookup in the organization current at call time.
     */
    public void getUser(int userId) {
        getUser(mWelsaBexAPI.getCurrentOrganizationId(), userId, "DEFAULT_TAG");
    }

    public void getUser(int userId, String eventTag) {
        getUser(mWelsaBexAPI.getCurrentOrganizationId(), userId, eventTag);
    }

    /**
     * Delivers to both the callback and the bus, because the chain ends with DEFAULT_TAG.
     */
    public void getUser(int userId, EventResponse.IEventResponse<User> callback) {
        getUser(mWelsaBexAPI.getCurrentOrganizationId(), userId, callback);
    }

    public void getUser(int organizationId, int userId) {
        getUser(organizationId, userId, "DEFAULT_TAG");
    }

    public void getUser(int organizationId, int userId, String eventTag) {
        getUser(organizationId, userId, null, eventTag);
    }

    public void getUser(int organizationId, int userId, EventResponse.IEventResponse<User> callback) {
        getUser(organizationId, userId, callback, "DEFAULT_TAG");
    }

    /**
     * Without impersonateUserId the body is built with no arguments; with one, the profile of that
     * user is requested. Both transports deliver EventUser, the event type getUser also uses. Bus
     * subscribers receive profile and user lookups alike and can only tell them apart by tag.
     */
    private void getProfile(Integer impersonateUserId, EventResponse.IEventResponse<User> callback, String eventTag) {
        GetProfileBody body;
        if (impersonateUserId == null) body = new GetProfileBody();
        else body = new GetProfileBody(impersonateUserId);
        Runnable recoveryRunnable = () -> getProfile(impersonateUserId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "Calling getProfile using WS");
            WelsaBexAPI.getInstance().getProfile(body, new WebSocketAPICallHandler<>(EventUser.class, User.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.getProfile(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventUser.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventUser.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Own profile, with the caller's tag.
     */
    public void getProfile(EventResponse.IEventResponse<User> callback, String eventTag) {
        getProfile(null, callback, eventTag);
    }

    public void getProfile(EventResponse.IEventResponse<User> callback) {
        getProfile(null, callback, "DEFAULT_TAG");
    }

    /**
     * The int is boxed, so this always builds the impersonating body.
     */
    public void getProfile(int impersonateUserId, EventResponse.IEventResponse<User> callback) {
        getProfile(impersonateUserId, callback, "DEFAULT_TAG");
    }

    /**
     * Fetches the chat configuration with Ion over HTTPS, not through the websocket or Retrofit.
     * getCurrentOrganization() must be non-null, since its subdomain forms the host. There is no
     * retry, callback or event; a failure only writes a log line. On success the parsed config
     * goes to WelsaBexAPI, and call notification channels are created when it includes a call
     * config.
     */
    public void updateChatConfig(final Context context) {
        Ion.with(context)
                .load("https://" + mWelsaBexAPI.getCurrentOrganization().getSubDomain() + "." + mWelsaBexAPI.getServerUrlWithoutHttps() + "/api/chat/config/")
                .setHeader("Authorization", Utils.getAuthorizationValue())
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .asJsonObject().setCallback((e, result) -> {
            if (e == null) {
                // Registers a custom deserializer for ChatConfig. The JSON object from Ion is
                // turned back into text and parsed again through it.
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(ChatConfig.class, new ChatConfigDeserializer());
                ChatConfig chatConfig = builder.create().fromJson(result.toString(), ChatConfig.class);
                // Only logs whether the app dynamics section is present; nothing else here depends
                // on it.
                if(chatConfig.getAppDynamicsConfig() != null) {
                    CLog.e(TAG, "received app dynamics config : "+chatConfig.getAppDynamicsConfig().getAppDynamicsCollectorURL());
                } else {
                    CLog.e(TAG, "no app dynamics config supported");
                }

                // Stored before the notification channels are created, so the config is in place
                // whatever that step does.
                mWelsaBexAPI.updateChatConfig(chatConfig);

                //Create the GrapeCall notification channels
                if (chatConfig.getGrapecallConfig() != null) {
                    // Channels are created only when the server reports a call config. Otherwise
                    // only a log line is written.
                    MyFcmListenerService.createCallNotificationChannels(context);
                } else {
                    CLog.e(TAG, "grapecallconfig is NULL");
                }
            } else {
                CLog.e(TAG, "get config failed: "+e.getMessage());
            }
        });
    }

    /**
     * Asks for the organization without its users and channels, so the response holds just the
     * organization record. Otherwise the shape is the same as getRooms.
     */
    public void getOrganization(int orgId, EventResponse.IEventResponse<Organization> callback, String eventTag) {
        GetOrganizationBody body = new GetOrganizationBody.Builder(orgId).returnUsers(false).returnChannels(false).build();
        Runnable recoveryRunnable = () -> getOrganization(orgId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "Calling get_organization using WS");
            WelsaBexAPI.getInstance().getOrganization(body, new WebSocketAPICallHandler<>(EventOrganization.class, Organization.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.getOrganization(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventOrganization.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventOrganization.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    public void getOrganization(int orgId, EventResponse.IEventResponse<Organization> callback) {
        getOrganization(orgId, callback, "DEFAULT_TAG");
    }


    /**
     * Same shape as getRooms, delivered as EventChannel. The websocket request takes the channel
     * id directly instead of a body, and the REST body is built only on that branch.
     */
    public void getChannel(int channelId, EventResponse.IEventResponse<Channel> callback, String eventTag) {
        Runnable recoveryRunnable = () -> getChannel(channelId, callback, eventTag);
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "Calling get_channel using ws.");
            // The websocket handler gets the same eventTag, so both paths post to the bus when
            // eventTag is non-null.
            WelsaBexAPI.getInstance().getChannel(channelId, new WebSocketAPICallHandler<>(EventChannel.class, Channel.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.getChannel(new GetChannelBody.Builder(channelId).build())
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventChannel.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventChannel.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Callback-only: the null tag keeps the REST path from posting to the bus.
     */
    public void getChannel(int channelId, EventResponse.IEventResponse<Channel> callback) {
        getChannel(channelId, callback, null);
    }

    /**
     * Bus-only: no callback, DEFAULT_TAG.
     */
    public void getChannel(int channelId) {
        getChannel(channelId, null, "DEFAULT_TAG");
    }

    /**
     * Loads a channel's messages between timeFrom and timeTo, optionally including deleted ones.
     * The body is built up front but used only on the REST path.
     */
    public void getHistory(int channelId, boolean includeDeleted, String timeFrom, String timeTo, EventResponse.IEventResponse<ArrayList<ChannelMessage>> callback, String eventTag) {
        GetHistoryBody body = new GetHistoryBody.Builder(channelId)
                .includeDeleted(includeDeleted)
                .timeFrom(timeFrom)
                .timeTo(timeTo)
                .build();

        // The websocket call takes the raw parameters and the callback directly rather than a
        // WebSocketAPICallHandler, and no recovery runnable is passed. Retry handling over the
        // websocket is left to WelsaBexAPI.
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "Calling getHistory using WS");
            // The websocket call takes the raw parameters and the callback directly, not a
            // WebSocketAPICallHandler. Retry handling over the websocket is left to WelsaBexAPI.
            WelsaBexAPI.getInstance().getHistory(channelId, includeDeleted, timeFrom, timeTo, callback, eventTag);
        } else {
            // Cancelling first means at most one REST history request is live, so the newest
            // request's result is the only one delivered.
            if (null != mGetHistorySubscription && !mGetHistorySubscription.isUnsubscribed()) {
                mGetHistorySubscription.unsubscribe();
            }
            mGetHistorySubscription = mGrapeRetrofitAPI.getHistory(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventChannelHistory.class, response, callback, eventTag);
                            },
                            (error) -> {
                                FirebaseCrashlytics.getInstance().recordException(error);
                                // Built only when an error occurs. It reruns the full request,
                                // which in turn cancels any history load started in the meantime.
                                Runnable recoveryRunnable = () -> getHistory(channelId, includeDeleted, timeFrom, timeTo, callback, eventTag);
                                onReceivedError(EventChannelHistory.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Bus-only history load with DEFAULT_TAG.
     */
    public void getHistory(int channelId, boolean includeDeleted, String timeFrom, String timeTo) {
        getHistory(channelId, includeDeleted, timeFrom, timeTo, null, "DEFAULT_TAG");
    }

    /**
     * Creates a room in the organization current at call time and delivers the new Channel in
     * EventRoomCreated. A retry after an IOException sends the create request again.
     */
    public void createRoom(String name, boolean isPublic, EventResponse.IEventResponse<Channel> callback, String eventTag) {
        CreateRoomBody body = new CreateRoomBody.Builder(name, mWelsaBexAPI.getCurrentOrganizationId()).isPublic(isPublic).build();
        Runnable recoveryRunnable = () -> createRoom(name, isPublic, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "create room using WS");
            WelsaBexAPI.getInstance().createRoom(body, new WebSocketAPICallHandler<>(EventRoomCreated.class, Channel.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.createRoom(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventRoomCreated.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventRoomCreated.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Rename, delete, join, leave and invite use an Object payload. Their events give receivers no
     * typed result, only the response or the error.
     */
    public void renameRoom(String newName, int roomId, EventResponse.IEventResponse<Object> callback, String eventTag) {
        RenameRoomBody body = new RenameRoomBody.Builder(newName, roomId).build();
        Runnable recoveryRunnable = () -> renameRoom(newName, roomId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "rename room using WS");
            WelsaBexAPI.getInstance().renameRoom(body, new WebSocketAPICallHandler<>(EventRoomRenamed.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.renameRoom(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventRoomRenamed.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventRoomRenamed.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Sends the room name along with the id.
     */
    public void deleteRoom(String nameString, int roomId, EventResponse.IEventResponse<Object> callback, String eventTag) {
        DeleteRoomBody body = new DeleteRoomBody.Builder(nameString, roomId).build();
        Runnable recoveryRunnable = () -> deleteRoom(nameString, roomId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "delete room using WS");
            WelsaBexAPI.getInstance().deleteRoom(body, new WebSocketAPICallHandler<>(EventRoomDeleted.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.deleteRoom(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventRoomDeleted.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventRoomDeleted.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Same shape as getRooms, delivered as EventRoomJoined.
     */
    public void joinRoom(int roomId, EventResponse.IEventResponse<Object> callback, String eventTag) {
        JoinRoomBody body = new JoinRoomBody.Builder(roomId).build();
        Runnable recoveryRunnable = () -> joinRoom(roomId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "join room using WS");
            WelsaBexAPI.getInstance().joinRoom(body, new WebSocketAPICallHandler<>(EventRoomJoined.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.joinRoom(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventRoomJoined.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventRoomJoined.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Joins several channels in one request. A retry resends the same list, and the result arrives
     * as EventMulitpleRoomsJoined with a JoinMultipleRoomsResponse.
     */
    public void joinMultipleRooms(List<Integer> channelIds, EventResponse.IEventResponse<JoinMultipleRoomsResponse> callback, String eventTag) {
        JoinMultipleRoomsBody body = new JoinMultipleRoomsBody.Builder(channelIds).build();
        Runnable recoveryRunnable = () -> joinMultipleRooms(channelIds, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "joinMultipleRooms using WS");
            WelsaBexAPI.getInstance().joinMultipleRooms(body, new WebSocketAPICallHandler<>(EventMulitpleRoomsJoined.class, JoinMultipleRoomsResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.joinMultipleRooms(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventMulitpleRoomsJoined.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventMulitpleRoomsJoined.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Same shape as getRooms, delivered as EventRoomLeave.
     */
    public void leaveRoom(int roomId, EventResponse.IEventResponse<Object> callback, String eventTag) {
        LeaveRoomBody body = new LeaveRoomBody.Builder(roomId).build();
        Runnable recoveryRunnable = () -> leaveRoom(roomId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "joinMultipleRooms using WS");
            WelsaBexAPI.getInstance().leaveRoom(body, new WebSocketAPICallHandler<>(EventRoomLeave.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.leaveRoom(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventRoomLeave.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventRoomLeave.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Takes user ids as strings here, while inviteUsersToCall takes integers.
     */
    public void inviteUsersToRoom(int roomId, ArrayList<String> userIds, EventResponse.IEventResponse<Object> callback, String eventTag) {
        InviteUsersToRoomBody body = new InviteUsersToRoomBody.Builder(roomId, userIds).build();
        Runnable recoveryRunnable = () -> inviteUsersToRoom(roomId, userIds, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "invite users to room using WS");
            WelsaBexAPI.getInstance().inviteUsersToRoom(body, new WebSocketAPICallHandler<>(EventUsersInvitedToRoom.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.inviteUsersToRoom(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventUsersInvitedToRoom.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventUsersInvitedToRoom.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Replaces the text of one message; a retry sends the same text again.
     */
    public void updateMessage(int channelId, String messageId, String text, EventResponse.IEventResponse<Object> callback, String eventTag) {
        UpdateMessageBody body = new UpdateMessageBody.Builder(channelId, messageId, text).build();
        Runnable recoveryRunnable = () -> updateMessage(channelId, messageId, text, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "updateMessage using WS");
            WelsaBexAPI.getInstance().updateMessage(body, new WebSocketAPICallHandler<>(EventMessageUpdate.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.updateMessage(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventMessageUpdate.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventMessageUpdate.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Same shape as getRooms, delivered as EventMessageDelete.
     */
    public void deleteMessage(int channelId, String messageId, EventResponse.IEventResponse<Object> callback, String eventTag) {
        DeleteMessageBody body = new DeleteMessageBody.Builder(channelId, messageId).build();
        Runnable recoveryRunnable = () -> deleteMessage(channelId, messageId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "deletemessage using WS");
            WelsaBexAPI.getInstance().deleteMessage(body, new WebSocketAPICallHandler<>(EventMessageDelete.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.deleteMessage(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventMessageDelete.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventMessageDelete.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Reports through EventMessageUpdate, the same event as updateMessage, so subscribers to
     * message updates also receive attachment removals. fileInfoId and attachmentIndex are both
     * sent to identify the attachment.
     */
    public void deleteAttachment(int channelId, String messageId, String fileInfoId, int attachmentIndex, EventResponse.IEventResponse<Object> callback, String eventTag) {
        DeleteAttachmentBody body = new DeleteAttachmentBody.Builder(channelId, messageId, fileInfoId, attachmentIndex).build();
        Runnable recoveryRunnable = () -> deleteAttachment(channelId, messageId, fileInfoId, attachmentIndex, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "delete attachment using WS");
            WelsaBexAPI.getInstance().deleteAttachment(body, new WebSocketAPICallHandler<>(EventMessageUpdate.class, Object.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.deleteAttachment(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventMessageUpdate.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventMessageUpdate.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }


    /**
     * Opens or fetches the private channel with a user and delivers it as a Channel in
     * EventPrivateMessageOpen.
     */
    public void openPrivateMessage(int organizationId, int userId, EventResponse.IEventResponse<Channel> callback, String eventTag) {
        OpenPrivateMessageBody body = new OpenPrivateMessageBody.Builder(organizationId, userId).build();
        Runnable recoveryRunnable = () -> openPrivateMessage(organizationId, userId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "open pm using WS");
            WelsaBexAPI.getInstance().openPrivateMessage(body, new WebSocketAPICallHandler<>(EventPrivateMessageOpen.class, Channel.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.openPrivateMessage(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventPrivateMessageOpen.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventPrivateMessageOpen.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    public void openPrivateMessage(int userId, EventResponse.IEventResponse<Channel> callback, String eventTag) { // Open a private message with a specific user id
        openPrivateMessage(mWelsaBexAPI.getCurrentOrganizationId(), userId, callback, eventTag);
    }

    /**
     * Always uses REST and returns the unexecuted Retrofit call, so the caller must execute or
     * enqueue it and handle errors itself. There is no websocket branch, retry, event or callback.
     * clientSideId goes into the body with the text and attachments.
     */
    public retrofit2.Call<ResponseWrapper<String>> publishMessage(int channelId, String clientSideId, String text, Object attachments) {
        PublishMessageBody body = new PublishMessageBody.Builder(channelId, text).attachments(attachments).clientSideId(clientSideId).build();
        return mGrapeRetrofitAPI.publishMessage(body);
    }

    /**
     * Returns the Retrofit observable without applying RxUtils.applySchedulers. The caller chooses
     * threads and subscribes, and no request is made until it does.
     */
    public rx.Observable<ResponseWrapper<SearchFilesResponse>> searchFilesInChannel(int channelId, int userId, boolean showImages, int limit, int offset) {
        SearchFilesInChannelBody body = new SearchFilesInChannelBody(channelId, userId, showImages, limit, offset);
        return mGrapeRetrofitAPI.searchFilesInChannel(body);
    }


    /**
     * Over the websocket only channelRead is called, with no callback, tag or recovery. Callers
     * therefore receive a response only on the REST path.
     */
    public void publishMessageRead(int channelId, String messageId, EventResponse.IEventResponse<String> callback, String eventTag) {
        PublishMessageReadBody body = new PublishMessageReadBody.Builder(channelId, messageId).build();

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "publish message read using WS");
            WelsaBexAPI.getInstance().channelRead(channelId, messageId);
        } else {
            mGrapeRetrofitAPI.publishMessageRead(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventMessageReadPublished.class, response, callback, eventTag);
                            },
                            (error) -> {
                                // Built only on failure; it resends the same read marker for the
                                // same channel.
                                Runnable recoveryRunnable = () -> publishMessageRead(channelId,messageId,callback, eventTag);
                                onReceivedError(EventMessageReadPublished.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Bus-only variant with DEFAULT_TAG.
     */
    public void publishMessageRead(int channelId, String messageId) {
        publishMessageRead(channelId, messageId, null, "DEFAULT_TAG");
    }


    /**
     * Fetches details for one search result by its id and delivers a GrapeSearchResult in
     * EventGrapeObjectDetail.
     */
    public void getGrapeObjectDetail(String searchResultId, EventResponse.IEventResponse<GrapeSearchResult> callback, String eventTag) {
        GetGrapeObjectDetail body = new GetGrapeObjectDetail.Builder(searchResultId).build();
        Runnable recoveryRunnable = () -> getGrapeObjectDetail(searchResultId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "get grape object detail using WS");
            WelsaBexAPI.getInstance().getGrapeObjectDetail(body, new WebSocketAPICallHandler<>(EventGrapeObjectDetail.class, GrapeSearchResult.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.getGrapeObjectDetail(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventGrapeObjectDetail.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventGrapeObjectDetail.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Asks which search services exist for the current organization. It proceeds when there is no
     * current organization or the permission has no value. Over REST it uses the same grapeSearch
     * endpoint as ordinary searches but posts EventGrapeSearchServicesResponse, so subscribers can
     * tell the two apart.
     */
    public void grapeSearchServices(EventResponse.IEventResponse<GrapeSearchResponse> callback, String eventTag) {
        //Dont do a grapesearch if we don't have permission
        Boolean hasGrapeSearch = true;
        if(WelsaBexAPI.getInstance().getCurrentOrganization() != null) hasGrapeSearch = WelsaBexAPI.getInstance().getCurrentOrganization().getPermission("can_use_grapesearch");
        // Only an explicit false stops the call. A skipped call reaches neither the callback nor
        // the bus.
        if(hasGrapeSearch != null && !hasGrapeSearch) return;

        GrapeSearchBody body = GrapeSearchBody.createGrapeSearchServicesBody(mWelsaBexAPI.getCurrentOrganizationId());
        Runnable recoveryRunnable = () -> grapeSearchServices(callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "grapesearchService using WS");
            WelsaBexAPI.getInstance().grapeSearchServices(body, new WebSocketAPICallHandler<>(EventGrapeSearchServicesResponse.class, GrapeSearchResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.grapeSearch(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventGrapeSearchServicesResponse.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventGrapeSearchServicesResponse.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }



    /**
     * Optional settings are applied only when non-null; otherwise the builder's own defaults
     * stand. showAllOverride writes the same showAll setting after showAll, so it wins when both
     * are given. For example, showAll true with override false sends false.
     */
    public void grapeSearch(String query, int organizationId, Integer numberOfResults, Boolean showAll, Boolean showAllOverride, EventResponse.IEventResponse<GrapeSearchResponse> callback, String eventTag) {
        GrapeSearchBody.Builder builder = new GrapeSearchBody.Builder(query, organizationId);
        if(numberOfResults != null) builder = builder.numberOfResults(numberOfResults);
        if(showAll != null) builder = builder.showAll(showAll);
        if(showAllOverride != null) builder = builder.showAll(showAllOverride);
        GrapeSearchBody body = builder.build();
        // Captures the nullable options as given, so a retry rebuilds the same body.
        Runnable recoveryRunnable = () -> grapeSearch(query, organizationId, numberOfResults, showAll, showAllOverride, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "grape search using WS");
            WelsaBexAPI.getInstance().grapeSearch(body, new WebSocketAPICallHandler<>(EventGrapeSearchResponse.class, GrapeSearchResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.grapeSearch(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventGrapeSearchResponse.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventGrapeSearchResponse.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Searches in the organization current at call time.
     */
    public void grapeSearch(String query, Integer numberOfResults, Boolean showAll, Boolean showAllOverride, EventResponse.IEventResponse<GrapeSearchResponse> callback, String eventTag) {
        grapeSearch(query, mWelsaBexAPI.getCurrentOrganizationId(), numberOfResults, showAll, showAllOverride, callback, eventTag);
    }

    /**
     * Plain search with every optional setting left to the builder.
     */
    public void grapeSearch(String query, EventResponse.IEventResponse<GrapeSearchResponse> callback, String eventTag) {
        grapeSearch(query, null, null, null, callback, eventTag);
    }

    /**
     * Answers a call in a channel by call id. The payload is a raw JsonObject, delivered as
     * EventCallAnswer.
     */
    public void callAnswer(int channelId, String callId, EventResponse.IEventResponse<JsonObject> callback, String eventTag) {
        CallAnswerBody body = new CallAnswerBody.Builder().channelId(channelId).callId(callId).build();
        Runnable recoveryRunnable = () -> callAnswer(channelId, callId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call answer using WS");
            WelsaBexAPI.getInstance().callAnswer(body, new WebSocketAPICallHandler<>(EventCallAnswer.class, JsonObject.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.callAnswer(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventCallAnswer.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventCallAnswer.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Reject, finish and cancel send the session key and expect a JsonNull payload. On REST the
     * raw response is logged before it is delivered.
     */
    public void callReject(int channelId, String callId, String sessionKey, EventResponse.IEventResponse<JsonNull> callback, String eventTag) {
        CallRejectBody body = new CallRejectBody.Builder().channelId(channelId).callId(callId).sessionKey(sessionKey).build();
        Runnable recoveryRunnable = () -> callReject(channelId, callId, sessionKey, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call answer using WS");
            WelsaBexAPI.getInstance().callReject(body, new WebSocketAPICallHandler<>(EventCallReject.class, JsonNull.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.callReject(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                CLog.e("CALLS REJECT", response.toString());
                                onReceivedResponse(EventCallReject.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventCallReject.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Starts calling in a channel. The JsonObject payload arrives as EventCallCalling, and a retry
     * asks again.
     */
    public void callCalling(int channelId, EventResponse.IEventResponse<JsonObject> callback, String eventTag) {
        CallCallingBody body = new CallCallingBody.Builder().channelId(channelId).build();
        Runnable recoveryRunnable = () -> callCalling(channelId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call calling using WS");
            WelsaBexAPI.getInstance().callCalling(body, new WebSocketAPICallHandler<>(EventCallCalling.class, JsonObject.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.callCalling(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventCallCalling.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventCallCalling.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Same shape as callReject, delivered as EventCallFinish.
     */
    public void callFinish(int channelId, String callId, String sessionKey, EventResponse.IEventResponse<JsonNull> callback, String eventTag) {
        CallFinishBody body = new CallFinishBody.Builder().channelId(channelId).callId(callId).sessionKey(sessionKey).build();
        Runnable recoveryRunnable = () -> callFinish(channelId, callId, sessionKey, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call finish using WS");
            WelsaBexAPI.getInstance().callFinish(body, new WebSocketAPICallHandler<>(EventCallFinish.class, JsonNull.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.callFinish(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                CLog.e("CALLS FINISH", response.toString());
                                onReceivedResponse(EventCallFinish.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventCallFinish.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Same shape as callReject, delivered as EventCallCancelled.
     */
    public void callCancel(int channelId, String callId, String sessionKey, EventResponse.IEventResponse<JsonNull> callback, String eventTag) {
        CallCancelBody body = new CallCancelBody.Builder().channelId(channelId).callId(callId).sessionKey(sessionKey).build();
        Runnable recoveryRunnable = () -> callCancel(channelId, callId, sessionKey, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call cancel using WS");
            WelsaBexAPI.getInstance().callCancel(body, new WebSocketAPICallHandler<>(EventCallCancelled.class, JsonNull.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.callCancel(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                CLog.e("CALLS CANCEL", response.toString());
                                onReceivedResponse(EventCallCancelled.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventCallCancelled.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Has no resend. The websocket handler gets a null recovery runnable, and the REST error path
     * gets one that does nothing. After an IOException, onReceivedError still counts a retry and
     * schedules that empty runnable, so neither the callback nor the bus hears of the failure.
     * Successes post EventCallCancelled, the same event type as callCancel.
     */
    public void callCancelInvite(List<Integer> userIds, String callId, String sessionKey, boolean manual, EventResponse.IEventResponse<JsonNull> callback, String eventTag) {
        CallCancelInviteBody body = new CallCancelInviteBody.Builder()
                .userIds(userIds)
                .callId(callId)
                .sessionKey(sessionKey)
                .manual(manual)
                .build();

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call cancel invite using WS");
            WelsaBexAPI.getInstance().callCancelInvite(body, new WebSocketAPICallHandler<>(EventCallCancelled.class, JsonNull.class, callback, eventTag, null));
        } else {
            mGrapeRetrofitAPI.callCancelInvite(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                CLog.e("CALLS CANCEL INVITATION", response.toString());
                                onReceivedResponse(EventCallCancelled.class, response, callback, eventTag);
                            },
                            (error) -> {
                                Runnable recoveryRunnable = () -> {
                                };
                                onReceivedError(EventCallCancelled.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Over the websocket, the handler gets EventCallFinished and no tag. Over REST a success is
     * only logged and reaches neither the callback nor the bus. Failures go through
     * onReceivedError as EventKeepAlive: an IOException reschedules the keepalive, and other
     * errors reach the callback and, with a tag, the bus.
     */
    public void callKeepAlive(int channelId, String callId, String sessionKey, EventResponse.IEventResponse<JsonObject> callback, String eventTag) {
        CallKeepAliveBody body = new CallKeepAliveBody.Builder().channelId(channelId).callId(callId).sessionKey(sessionKey).build();
        Runnable recoveryRunnable = () -> callKeepAlive(channelId, callId, sessionKey, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call keepalive using WS");
            WelsaBexAPI.getInstance().callKeepAlive(body, new WebSocketAPICallHandler<>(EventCallFinished.class, JsonObject.class, callback, null, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.callKeepAlive(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                CLog.e("CALLS ALIVE", response.toString());
                            },
                            (error) -> {
                                onReceivedError(EventKeepAlive.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }


    /**
     * Fetches the token for a call in a channel and delivers a GrapeCallToken in EventCallToken. A
     * retry asks again.
     */
    public void callGetToken(int channelId, EventResponse.IEventResponse<GrapeCallToken> callback, String eventTag) {
        CallGetTokenBody body = new CallGetTokenBody.Builder().channelId(channelId).build();
        Runnable recoveryRunnable = () -> callGetToken(channelId, callback, eventTag);

        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "call get token using WS");
            WelsaBexAPI.getInstance().callGetToken(body, new WebSocketAPICallHandler<>(EventCallToken.class, GrapeCallToken.class, callback, eventTag, recoveryRunnable));
        } else {
            mGrapeRetrofitAPI.callGetToken(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventCallToken.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventCallToken.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Searches users to add to a call. The body takes only query and limit, with no organization
     * id.
     */
    public void searchCallUsers(String query, Integer limit, EventResponse.IEventResponse<SearchUsersResponse> callback, String eventTag) {
        searchCallUsers(new CallSearchUserBody.Builder(query, limit).build(), callback, eventTag);
    }

    /**
     * Shares mUserSearchSubscription with searchUsers. Starting this REST search cancels a pending
     * REST user search, and the reverse also holds.
     */
    private void searchCallUsers(CallSearchUserBody body, EventResponse.IEventResponse<SearchUsersResponse> callback, String eventTag) {
        if (null != mUserSearchSubscription && !mUserSearchSubscription.isUnsubscribed()) {
            mUserSearchSubscription.unsubscribe();
        }

        Runnable recoveryRunnable = () -> searchCallUsers(body, callback, eventTag);
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "inviteUsersToCall using WS");
            WelsaBexAPI.getInstance().searchCallUsers(body, new WebSocketAPICallHandler<>(EventSearchUsers.class, SearchUsersResponse.class, callback, eventTag, recoveryRunnable));
        } else {
            mUserSearchSubscription = mGrapeRetrofitAPI.searchCallUsers(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventSearchUsers.class, response, callback, eventTag);
                            },
                            (error) -> {
                                onReceivedError(EventSearchUsers.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Has no resend. The websocket path gets a null recovery runnable, and on REST errors the
     * runnable only logs the error through Timber. After an IOException, that log line appears
     * once the retry delay has passed, and the shared retry counter has still been raised.
     */
    public void inviteUsersToCall(String callId, ArrayList<Integer> userIds, EventResponse.IEventResponse<JsonNull> callback, String eventTag) {
        CallInviteBody body = new CallInviteBody.Builder(callId, userIds).build();
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "inviteUsersToCall using WS");
            WelsaBexAPI.getInstance().inviteUsersToCall(body, new WebSocketAPICallHandler<>(EventInviteUsersToCall.class, JsonNull.class, callback, eventTag, null));
        } else {
            mGrapeRetrofitAPI.inviteUsersToCall(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventInviteUsersToCall.class, response, callback, eventTag);
                            },
                            (error) -> {
                                Runnable recoveryRunnable = () -> {Timber.d(error);};
                                onReceivedError(EventInviteUsersToCall.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Fetches one call by id. Retry handling is the same as inviteUsersToCall: a null runnable
     * over the websocket and only a log line on REST.
     */
    public void getGrapeCall(String callId, EventResponse.IEventResponse<GrapeCall> callback, String eventTag) {
        CallGetBody body = new CallGetBody.Builder().callId(callId).build();
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "getGrapeCall using WS");
            WelsaBexAPI.getInstance().getGrapeCall(body, new WebSocketAPICallHandler<>(EventCallGet.class, GrapeCall.class, callback, eventTag, null));
        } else {
            mGrapeRetrofitAPI.getGrapeCall(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventCallGet.class, response, callback, eventTag);
                            },
                            (error) -> {
                                Runnable recoveryRunnable = () -> {Timber.d(error);};
                                onReceivedError(EventCallGet.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

    /**
     * Lists the calls of the organization current at call time as an array in
     * EventCallGetAllCalls. Retry handling is the same as getGrapeCall.
     */
    public void getAllGrapeCalls(EventResponse.IEventResponse<GrapeCall[]> callback, String eventTag) {
        CallGetCallsBody body = new CallGetCallsBody.Builder(mWelsaBexAPI.getCurrentOrganizationId()).build();
        if (WelsaBexAPI.getInstance().isConnectedToWelsaBexServers()) {
            CLog.i(TAG, "getAllGrapeCalls using WS");
            WelsaBexAPI.getInstance().getAllGrapeCalls(body, new WebSocketAPICallHandler<>(EventCallGetAllCalls.class, GrapeCall[].class, callback, eventTag, null));
        } else {
            mGrapeRetrofitAPI.getAllGrapeCalls(body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(response -> {
                                onReceivedResponse(EventCallGetAllCalls.class, response, callback, eventTag);
                            },
                            (error) -> {
                                Runnable recoveryRunnable = () -> {Timber.d(error);};
                                onReceivedError(EventCallGetAllCalls.class, error, callback, eventTag, recoveryRunnable);
                            });
        }
    }

}
