/*
 * A process-wide singleton that decides, for a channel, whether a video call can be started or
 * joined, and launches it. checkGrapeCallStatus combines the channel's permission, its conference
 * URL and its ongoing calls with the map of known calls that updateGrapeCallMap fills, and picks
 * one status code. launchGrapeCall reads the room from the redirect Location of the call URL on an
 * IO thread. On the main thread it then registers an outgoing call or answers an incoming group
 * call, and starts GrapeCallActivity. Call ids and session keys from the server are kept here
 * until reset.
 */
package com.welsabex.android.api;

import android.content.Context;
import android.content.Intent;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.api.events.EventUserCallUpdated;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.GrapeCall;
import com.welsabex.android.jitsi.GrapeCallActivity;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class GrapeCallManager {

    /**
     * The holder idiom creates the instance lazily on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        public final static GrapeCallManager instance = new GrapeCallManager();
    }

    public static GrapeCallManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * These are the status codes stored in GrapeCallStatus.grapeCallStatus. UNDEFINED appears only
     * on a freshly built object, because checkGrapeCallStatus always assigns one of the codes 0 to
     * 4.
     */
    public static int GRAPECALL_STATUS_CALL_UNDEFINED = -1;
    public static int GRAPECALL_STATUS_CALL_DISABLED = 0;
    public static int GRAPECALL_STATUS_CALL_NOT_ONGOING_CAN_START = 1;
    public static int GRAPECALL_STATUS_CALL_NOT_ONGOING_CANNOT_START = 2;
    public static int GRAPECALL_STATUS_CALL_ONGOING_CAN_JOIN = 3;
    public static int GRAPECALL_STATUS_CALL_ONGOING_CANNOT_JOIN = 4;

    /**
     * Holds the result of one checkGrapeCallStatus call. It is a non-static inner class, so each
     * instance holds a reference to the manager. When the permission check fails, the two "in
     * call" flags keep their default of true and the status is DISABLED.
     */
    public class GrapeCallStatus {
        public Channel channel;
        public boolean callEnabled;
        public boolean callOngoing;
        public boolean userIsJoiningWithAnotherDevice = false;
        public boolean userIsInAnotherCall = true;
        public boolean pmUserIsInCall = true;
        public int grapeCallStatus;

        public GrapeCallStatus() {
            this.callEnabled = false;
            this.callOngoing = false;
            this.grapeCallStatus = GRAPECALL_STATUS_CALL_UNDEFINED;
        }
    }

    /**
     * Holds the last channel passed to checkGrapeCallStatus; every check overwrites it, even with
     * null.
     */
    private Channel mChannel;
    /**
     * Maps calls by id. updateGrapeCallMap creates it lazily and reset sets it back to null, and
     * the lookups treat null as "not in any call".
     */
    private HashMap<String, GrapeCall> mAllGrapeCallsMap;
    /**
     * Set from the server's calling or answer response, or from an incoming call id; empty until
     * one of those arrives.
     */
    private String mCallId = "";
    private String mSessionKey = "";


    private GrapeCallManager() {
    }

    /**
     * Picks the status in this order. A null channel, null permissions or a missing
     * can_start_videoconference permission gives DISABLED, and so does a null or empty conference
     * URL. Otherwise an ongoing call gives ONGOING_CAN_JOIN or ONGOING_CANNOT_JOIN. With no
     * ongoing call, the result is NOT_ONGOING_CANNOT_START if the user is in any call or a
     * private-message partner is, and NOT_ONGOING_CAN_START if not.
     */
    public GrapeCallStatus checkGrapeCallStatus(Channel channel) {

        GrapeCallStatus grapeCallStatus = new GrapeCallStatus();

        mChannel = channel;
        grapeCallStatus.channel = channel;

        if (mChannel != null && mChannel.getAllPermissions() != null &&
                mChannel.getAllPermissions().getPermission("can_start_videoconference")) {
            grapeCallStatus.userIsJoiningWithAnotherDevice = isUserJoiningWithAnotherDevice(mChannel.getId());
            grapeCallStatus.userIsInAnotherCall = isCurrentUserInACall();
            grapeCallStatus.pmUserIsInCall = mChannel.isPrivateMessageChannel() &&
                    mChannel.getPartner() != null && mChannel.getPartner().getStatus() == 8; //8 user in grapecall

            // A private-message channel never counts as having an ongoing call here, even when
            // getCalls is not empty; for such a channel only the partner's status can block a
            // start.
            if (!mChannel.isPrivateMessageChannel() && mChannel.getCalls() != null && !mChannel.getCalls().isEmpty()) {
                grapeCallStatus.callOngoing = true;
            } else {
                grapeCallStatus.callOngoing = false;
            }

            if (mChannel.getVideoConferenceUrl() != null && !"".equals(mChannel.getVideoConferenceUrl())) {
                grapeCallStatus.callEnabled = true;
                // Example: a group channel with one entry in getCalls, plus a known unfinished
                // call in this channel that lists the current user, gives ONGOING_CAN_JOIN (3).
                // Without that call in the map it gives ONGOING_CANNOT_JOIN (4).
                if (grapeCallStatus.callOngoing) {
                    if (grapeCallStatus.userIsJoiningWithAnotherDevice) {
                        grapeCallStatus.grapeCallStatus = GRAPECALL_STATUS_CALL_ONGOING_CAN_JOIN;
                    } else {
                        grapeCallStatus.grapeCallStatus = GRAPECALL_STATUS_CALL_ONGOING_CANNOT_JOIN;
                    }
                } else {
                    // Any unfinished call of the user counts here, including one in this same
                    // channel.
                    if (grapeCallStatus.userIsInAnotherCall || grapeCallStatus.pmUserIsInCall) {
                        grapeCallStatus.grapeCallStatus = GRAPECALL_STATUS_CALL_NOT_ONGOING_CANNOT_START;
                    } else {
                        grapeCallStatus.grapeCallStatus = GRAPECALL_STATUS_CALL_NOT_ONGOING_CAN_START;
                    }
                }
            } else {
                grapeCallStatus.callEnabled = false;
                grapeCallStatus.grapeCallStatus = GRAPECALL_STATUS_CALL_DISABLED;
            }
        } else {
            grapeCallStatus.callEnabled = false;
            grapeCallStatus.grapeCallStatus = GRAPECALL_STATUS_CALL_DISABLED;
        }

        return grapeCallStatus;
    }

    public String getCallId() {
        return mCallId;
    }

    /**
     * Forgets the calls of a session that ended (log out), so they no longer keep the next
     * session from starting calls.
     */
    public void reset() {
        mAllGrapeCallsMap = null;
        mCallId = "";
        mSessionKey = "";
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    /**
     * Adds or replaces one call by its id; unlike the array overload, it posts no
     * EventUserCallUpdated.
     */
    public void updateGrapeCallMap(GrapeCall grapeCall) {
        if(null == mAllGrapeCallsMap){
            mAllGrapeCallsMap = new HashMap<>();
        }
        mAllGrapeCallsMap.put(grapeCall.getId(), grapeCall);
    }

    /**
     * Merges the calls into the map by id and never removes any, so a call stops counting only
     * when an update marks it finished or reset clears the map. EventUserCallUpdated is posted
     * even for a null or empty array.
     */
    public void updateGrapeCallMap(GrapeCall[] ongoingGrapeCalls) {

        if(null == mAllGrapeCallsMap){
            mAllGrapeCallsMap = new HashMap<>();
        }

        if(ongoingGrapeCalls != null && ongoingGrapeCalls.length > 0) {
            for (int i = 0; i < ongoingGrapeCalls.length; i++){
                mAllGrapeCallsMap.put(ongoingGrapeCalls[i].getId(), ongoingGrapeCalls[i]);
            }
        }

        EventBus.getDefault().post(new EventUserCallUpdated());
    }

    public boolean isCurrentUserInACall() {
        return mAllGrapeCallsMap != null && !areAllCallsFinished();
    }

    public boolean isUserJoiningWithAnotherDevice(Integer channelId) {
        return mAllGrapeCallsMap != null && findOngoingUserCallsChannelIds().contains(channelId);
    }

    /**
     * Collects the channel id of each unfinished call whose members include the current user; ids
     * repeat if two calls share a channel. With no map it returns an empty list. Every stored call
     * needs non-null members and state.
     */
    ArrayList<Integer> findOngoingUserCallsChannelIds() {
        ArrayList<Integer> channelIds = new ArrayList<>();

        if(null == mAllGrapeCallsMap){
            return channelIds;
        }

        List<GrapeCall> allGrapeCalls = new ArrayList<>(mAllGrapeCallsMap.values());

        if (allGrapeCalls.size() > 0) {
            for (int i = 0; i < allGrapeCalls.size(); i++) {
                if (allGrapeCalls.get(i).getMembers().contains(WelsaBexAPI.getInstance().getCurrentUserId())) {
                    if (!allGrapeCalls.get(i).getState().equals("finished")) {
                        channelIds.add(allGrapeCalls.get(i).getChannelId());
                    }
                }
            }
        }
        return channelIds;
    }

    /**
     * Uses the same member and state test as findOngoingUserCallsChannelIds, but returns at the
     * first unfinished call of the current user; a missing or empty map counts as all finished.
     */
    private boolean areAllCallsFinished() {

        if(null == mAllGrapeCallsMap){
            return true;
        }

        List<GrapeCall> allGrapeCalls = new ArrayList<>(mAllGrapeCallsMap.values());

        if (allGrapeCalls.size() > 0) {
            for (int i = 0; i < allGrapeCalls.size(); i++) {
                if (allGrapeCalls.get(i).getMembers().contains(WelsaBexAPI.getInstance().getCurrentUserId())) {
                    if (!allGrapeCalls.get(i).getState().equals("finished")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }



    /**
     * The callbackProxy, if given, is told first when the response or an error arrives. On an
     * error, including a missing Location, the error is only logged and no activity starts. The
     * callId argument is used only for incoming group calls.
     */
    public void launchGrapeCall(String callUrl, Context context, int channelId, boolean isGroupCall, boolean canAddUsersToCall,
                                boolean incomingCall, String callId, String subject, boolean muteOnStart, GrapeCallActivity.IGrapeCallResponseCallBack callbackProxy) {

        Observable.fromCallable(() -> {

            URL url = new URL(callUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Authorization", Utils.getAuthorizationValue());
            // Redirects must not be followed, because the room comes from the redirect's own
            // Location header.
            con.setInstanceFollowRedirects(false);

            String location = null;

            // Reports the request to the AppDynamics agent before it is sent and again once its
            // response can be collected.
            InstrumentationCallbacks.requestAboutToBeSent(con);
            // getHeaderField sends the request; a missing header ends the launch with an error.
            location = con.getHeaderField("Location");
            InstrumentationCallbacks.requestHarvestable(con);
            con.disconnect();
            if (location == null) {
                throw new IOException("No room in call response");
            }
            return location;

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((location -> {

                    if(null != callbackProxy){
                        callbackProxy.grapeCallResponseReceived();
                    }

                    // An incoming group call is answered on the server only when the chat config
                    // enables it; a missing config leaves this false.
                    boolean allowAgoraStartIncomingGroupCall = false;

                    if (WelsaBexAPI.getInstance().getChatConfig() != null && WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig() != null) {
                        allowAgoraStartIncomingGroupCall = WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig().isIncomingCallGroupEnabled();
                    }

                    // For an outgoing call, this tells the server the user is calling the channel
                    // and stores the returned call id and session key. An error response is only
                    // logged, and the room is still opened below.
                    if (!incomingCall) {
                        WelsaBexAPIClient.getInstance().callCalling(channelId, response -> {
                            if (response.getError() != null) {
                                CLog.e("grapecall", response.getError().toString());
                            } else {
                                if (response.getResponse().has("call_id")) {
                                    String callId_ = response.getResponse().get("call_id").getAsString();
                                    GrapeCallManager.getInstance().setCallId(callId_);
                                }
                                if (response.getResponse().has("session_key")) {
                                    String sessionKey_ = response.getResponse().get("session_key").getAsString();
                                    GrapeCallManager.getInstance().setSessionKey((sessionKey_));
                                }
                            }
                        }, null);
                    } else {
                        // An incoming one-to-one call, or a group call with the feature off or
                        // with no call id, skips the server step and just joins the room.
                        if (isGroupCall && allowAgoraStartIncomingGroupCall) {
                            if (null != callId && !callId.isEmpty()) {
                                GrapeCallManager.getInstance().setCallId((callId));

                                WelsaBexAPIClient.getInstance().callAnswer(channelId, GrapeCallManager.getInstance().getCallId(), response -> {
                                    CLog.e("CALLS ANSWER", response.toString());
                                    if (null != response.getResponse() && response.getResponse().has("session_key")) {
                                        String sessionKey_ = response.getResponse().get("session_key").getAsString();
                                        GrapeCallManager.getInstance().setSessionKey((sessionKey_));
                                    }
                                }, "callanswer");
                            }
                        }
                    }

                    // The room is the resolved Location. Audio and video both start muted when
                    // muteOnStart is set, and invite, chat, picture-in-picture, add-people,
                    // password, recording and live streaming are all turned off.
                    JitsiMeetConferenceOptions.Builder jitsiBuilder = new JitsiMeetConferenceOptions.Builder();
                    jitsiBuilder.setWelcomePageEnabled(false);
                    jitsiBuilder.setRoom(location);
                    jitsiBuilder.setSubject(subject);
                    jitsiBuilder.setAudioMuted(muteOnStart);
                    jitsiBuilder.setVideoMuted(muteOnStart);
                    jitsiBuilder.setFeatureFlag("invite.enabled", false);
                    jitsiBuilder.setFeatureFlag("chat.enabled", false);
                    jitsiBuilder.setFeatureFlag("pip.enabled", false);
                    jitsiBuilder.setFeatureFlag("add-people.enabled", false);
                    jitsiBuilder.setFeatureFlag("meeting-password.enabled", false);
                    jitsiBuilder.setFeatureFlag("recording.enabled", false);
                    jitsiBuilder.setFeatureFlag("live-streaming.enabled", false);
                    JitsiMeetConferenceOptions options = jitsiBuilder.build();
                    launch(context, options, channelId, isGroupCall, canAddUsersToCall);

                }), error -> {
                    if(null != callbackProxy){
                        callbackProxy.grapeCallResponseReceived();
                    }
                    Timber.e(error);
                });
    }

    /**
     * Starts GrapeCallActivity with the options and call details as extras; that activity must
     * read the same keys.
     */
    public void launch(Context context, JitsiMeetConferenceOptions options, int channelId, boolean isGroupCall, boolean canAddUsersToCall) {
        Intent intent = new Intent(context, GrapeCallActivity.class);
        intent.setAction("org.jitsi.meet.CONFERENCE");
        intent.putExtra("JitsiMeetConferenceOptions", options);
        intent.putExtra(GRAPE_CHANNEL_ID, channelId);
        intent.putExtra(IS_GROUP_CALL, isGroupCall);
        intent.putExtra("can_add_users_to_call", canAddUsersToCall);
        context.startActivity(intent);
    }


    public static final String GRAPE_CALL_URL = "GRAPE_CALL_URL";
    public static final String GRAPE_CHANNEL_ID = "GRAPE_CHANNEL_ID";
    public static final String IS_GROUP_CALL = "IS_GROUP_CALL";

}
