/*
 * Hosts a Jitsi conference for one call and ties it to the chat backend. onCreateView reads the
 * call arguments, creates the Jitsi view and sends an authorized request to the call URL; the room
 * is taken from the redirect and joined on the UI thread. Once the conference is joined, the
 * keep-alive timer starts, and for group calls the channel permissions and call limits are loaded
 * and the invite overlay is added. While the fragment is between onResume and onStop, EventBus
 * events update the invited-member list or end the call. Two end paths share the state fields:
 * finishCall reports the end to the server, while finishCallWithoutHangup only leaves locally;
 * mChannelId set to -1 and isFinished keep either path from running its work twice.
 */
package com.welsabex.android.jitsi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.GrapeCallManager;
import com.welsabex.android.api.events.EventCallAnswered;
import com.welsabex.android.api.events.EventCallFinished;
import com.welsabex.android.api.events.EventCallInvited;
import com.welsabex.android.api.events.EventCallMissed;
import com.welsabex.android.api.events.EventCallRejected;
import com.welsabex.android.api.events.EventGroupCallFinished;
import com.welsabex.android.channels.GrapeCallInviteFragment;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetView;
import org.jitsi.meet.sdk.JitsiMeetViewListener;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

/**
 * The Jitsi listener callbacks drive the lifecycle: a join starts the server-side tracking and a
 * termination ends the call.
 */
public class GrapeCallFragment extends Fragment implements JitsiMeetViewListener {
    public final static String GRAPE_CALL_URL = "GRAPE_CALL_URL";
    public final static String GRAPE_CALL_ID = "GRAPE_CALL_ID";
    public final static String GRAPE_CHANNEL_ID = "GRAPE_CHANNEL_ID";
    public final static String GRAPE_CALL_SUBJECT_NAME = "GRAPE_CALL_SUBJECT_NAME";
    public final static String SHOW_OVER_LOCKED_SCREEN = "SHOW_OVER_LOCKED_SCREEN";

    private String grapeCallUrl = "";
    private String callId ="";
    /**
     * Holds the channel from the arguments until the call ends, then -1; both finish paths check
     * for -1 so that the second one to run does nothing.
     */
    private int mChannelId ;
    private boolean isGroupCall = false;

    /**
     * Members invited to this group call, keyed by user id. Entries are added on EventCallInvited
     * and removed when that member misses, rejects or answers. A concurrent map lets the cancel
     * timer thread read it while the UI thread changes it.
     */
    private ConcurrentHashMap<Integer, Member> userIdMemberMap = new ConcurrentHashMap<>();
    private JitsiMeetView view;
    private Subscription subscription;
    private FrameLayout inviteView = null;
    private boolean canAddUsers = true;
    /**
     * These defaults apply until getGrapeCall overwrites them with the server's values, so the
     * capacity check in addInviteFragment can run against 100 and 0 if the invite button is used
     * before that response arrives.
     */
    private int maxCount = 100;
    private int memberCount = 0;
    private String channelName = "";
    private Subscription groupCancelSubscription;
    /**
     * Invite time in milliseconds for members that the current user invited; the cancel timer
     * cancels their ringing once more than 10 seconds have passed.
     */
    private ConcurrentHashMap<Integer, Long> userTimestampMap = new ConcurrentHashMap<>();
    private RelativeLayout feedbackLayout;
    private InvitedMemberAdapter invitedMemberAdapter;
    /**
     * Set by either finish path; it keeps onDestroyView from finishing again and keeps callFinish
     * from being sent a second time.
     */
    private boolean isFinished = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments bundle is required here, since getArguments() is dereferenced without a
        // check.
        grapeCallUrl = getArguments().getString(GrapeCallFragment.GRAPE_CALL_URL, "");
        callId = getArguments().getString(GRAPE_CALL_ID);
        mChannelId = getArguments().getInt(GRAPE_CHANNEL_ID);
        // This flag uses a literal key rather than a constant and is false when absent, which
        // turns off every group-call feature below.
        isGroupCall = getArguments().getBoolean("IS_GROUP_CALL");
        channelName = getArguments().getString(GRAPE_CALL_SUBJECT_NAME);
        view = new JitsiMeetView(getActivity());
        view.setListener(this);

        // The request completes asynchronously, so the returned view stays empty until the
        // redirect has been resolved.
        handleRedirectUrl(grapeCallUrl);

        return view;
    }

    private void handleRedirectUrl(String url) {
        url = url.replace("http://", "https://");
        Request request = new Request.Builder().header("Authorization", Utils.getAuthorizationValue())
                .url(url)
                .build();

        // A default OkHttpClient follows redirects, which is why the redirect response is later
        // found through priorResponse().
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request closes the host activity, because without a room there is
                // nothing to show.
                Log.d("Redicert fail", e.getMessage());
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The activity is checked here, as in onFailure, so a response that arrives after
                // the fragment is detached is dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The room comes from the Location header of the redirect that OkHttp
                    // followed, so the prior response, not the final one, carries it. This runs on
                    // the UI thread because the Jitsi view has to be driven from there.
                    // Without a redirect no room can be joined, so the activity is closed.
                    if (response.priorResponse() == null) {
                        if (!activity.isFinishing()) {
                            activity.finish();
                        }
                        return;
                    }
                    // The Location value is passed to setRoom as it stands; it is not parsed or
                    // checked here.
                    String finalUrl = response.priorResponse().header("Location");
                    JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions.Builder()
                            .setWelcomePageEnabled(false)
                            .setRoom(finalUrl)
                            .setSubject(channelName)
                            .setFeatureFlag("chat.enabled", false)
                            .setFeatureFlag("pip.enabled", false)
                            .build();
                    view.join(options);
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView has already run by now, so finishCall still had the view; after it is
        // cleared, finishCallWithoutHangup skips leave().
        view.dispose();
        view = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run several times, and greenrobot EventBus throws if an object registers
        // twice, hence the guard. Events posted after onStop are not delivered to this fragment.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onConferenceJoined(Map<String, Object> data) {
        // getChannel returns at once for one-to-one calls, so only the keep-alive runs for them.
        getChannel(mChannelId);
        keepAlive();
    }

    @Override
    public void onConferenceWillJoin(Map<String, Object> data) {

    }

    @Override
    public void onConferenceTerminated(Map<String, Object> data) {
        // A termination reported by Jitsi goes through the path that notifies the server, unless a
        // remote finish event already set isFinished.
        finishCall();
    }

    @Override
    public void onDestroyView() {
        // This covers leaving the screen without the conference terminating, for example by
        // closing the activity, so the server still gets callFinish.
        if (!isFinished) {
            finishCall();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // do nothing
    }

    private void keepAlive() {
        // The period comes from the call config and falls back to 5 seconds when the config or its
        // call section is missing; with a period of 30, the first ping goes out 30 seconds after
        // joining and then every 30 seconds. RxJava 1 interval runs on the computation scheduler.
        subscription = Observable.interval(5, WelsaBexAPI.getInstance().getChatConfig() != null &&
                        WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig() != null ?
                        WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig().getKeepAlivePeriod() :
                        5,
                TimeUnit.SECONDS)
                .subscribe((tick) -> {
                    // The call id and session key are read from GrapeCallManager at every tick,
                    // not captured once. The response is ignored and no error handler is given.
                    WelsaBexAPIClient.getInstance().callKeepAlive(mChannelId, GrapeCallManager.getInstance().getCallId(), GrapeCallManager.getInstance().getSessionKey(), response -> {
                    }, null);
                });
    }

    /**
     * The server already knows this call ended, so the path that skips callFinish is used.
     */
    public void onEventMainThread(EventCallFinished event) {
        // Finish call for one user if not group call or current user finished call
        if(!isGroupCall) {
            finishCallWithoutHangup();
        } else {
          if(WelsaBexAPI.getInstance().getCurrentUserId() != null && event.userId == WelsaBexAPI.getInstance().getCurrentUserId()) {
              finishCallWithoutHangup();
          }
        }
    }

    public void onEventMainThread(EventGroupCallFinished event) {
       // Group-call ends are matched by call id, so an event for another call is ignored.
       if(GrapeCallManager.getInstance().getCallId().equals(event.grapeCall.getId())) {
           finishCallWithoutHangup();
       }
    }

    /**
     * The keep-alive and cancel timers are stopped first so no further requests go out for a call
     * being closed.
     */
    private void finishCall() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (groupCancelSubscription != null && !groupCancelSubscription.isUnsubscribed()) {
            groupCancelSubscription.unsubscribe();
        }

        if (mChannelId != -1) {
            // The channel id is copied because the field is reset to -1 before the request is
            // built; the reset makes any later call of finishCall a no-op.
            final int finishedChannel = mChannelId;
            mChannelId = -1;
            if (!isFinished) {
                WelsaBexAPIClient.getInstance().callFinish(finishedChannel, GrapeCallManager.getInstance().getCallId(),
                        GrapeCallManager.getInstance().getSessionKey(), response -> {
                        }, null);
            }
            isFinished = true;
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

    }

    /**
     * Leaves the conference locally and closes the activity, but does not send callFinish;
     * isFinished then stops onDestroyView from sending it.
     */
    private void finishCallWithoutHangup() {
        if (view != null) {
            view.leave();
        }
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        if (mChannelId != -1) {
            mChannelId = -1;
            isFinished = true;
        }


        // The activity is closed even when mChannelId was already -1, so a repeated event still
        // closes the screen.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }



    public void onEventMainThread(EventCallInvited event) {
        if (!isGroupCall){ return; }
        if (event.callId.equals(GrapeCallManager.getInstance().getCallId())) {
            // One timestamp is shared by the whole batch, so all members of one invite time out on
            // the same tick.
            long start = System.currentTimeMillis();

            for (Member item : event.invitedList) {
                // Only invites sent by the current user are timed, so this client auto-cancels
                // nothing it did not start; every invitee is still shown in the list.
                if (event.authorId.equals(WelsaBexAPI.getInstance().getCurrentUserId())) {
                    userTimestampMap.put(item.getId(), start);
                }
                userIdMemberMap.put(item.getId(), item);
            }

            // The adapter is rebuilt from the whole member map rather than from the new batch, so
            // a repeated invite does not add duplicates. createCancelHandler starts its timer only
            // once.
            replaceInvitedUserViews(new ArrayList<>(userIdMemberMap.values()));
            createCancelHandler();
        }

    }

    public void onEventMainThread(EventCallMissed event) {
        if (!isGroupCall){ return; }
        if (GrapeCallManager.getInstance().getCallId().equals(event.callId)) {
            // Missed events name the member by userId, while rejected and answered events use
            // authorId. No toast is shown when the event is marked manual.
            if (userIdMemberMap.get(event.userId) != null && !event.manual) {
                showToastFeedback(userIdMemberMap.get(event.userId).getDisplayName() + " "
                        + getString(R.string.call_user_missed));
            }
            // removeInvitedUserView accepts null, so an event for a member unknown to this client
            // changes nothing.
            removeInvitedUserView(userIdMemberMap.get(event.userId));
        }
    }

    public void onEventMainThread(EventCallRejected event) {
        if (!isGroupCall){ return; }
        if (GrapeCallManager.getInstance().getCallId().equals(event.callId)) {
            if (userIdMemberMap.get(event.authorId) != null) {
                showToastFeedback(userIdMemberMap.get(event.authorId).getDisplayName() + " "
                        + getString(R.string.call_user_rejected));
            }
            removeInvitedUserView(userIdMemberMap.get(event.authorId));
        }
    }

    public void onEventMainThread(EventCallAnswered event) {
        if (!isGroupCall){ return; }
        if (GrapeCallManager.getInstance().getCallId().equals(event.callId)) {
            if (userIdMemberMap.get(event.authorId) != null) {
                showToastFeedback(userIdMemberMap.get(event.authorId).getDisplayName() + " "
                        + getString(R.string.call_user_accepted));
            }
            removeInvitedUserView(userIdMemberMap.get(event.authorId));
        }
    }

    private void addInviteButton() {
        // With no config or no call section the feature counts as disabled, so the overlay is only
        // added when the call is a group call, the channel grants the permission and the config
        // enables it.
        boolean isGroupCallEnabledFromConfig = WelsaBexAPI.getInstance().getChatConfig() != null &&
                WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig() != null ?
                WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig().isIncomingCallGroupEnabled() : false;
        if (isGroupCall && (canAddUsers && isGroupCallEnabledFromConfig)) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The overlay is inflated without a parent and is later added on top of the Jitsi view
            // itself.
            View inviteCallRootView = inflater.inflate(R.layout.view_call_invite, null);

            feedbackLayout = inviteCallRootView.findViewById(R.id.ll_call_feedback);
            RecyclerView invitedRV = feedbackLayout.findViewById(R.id.rv_invited);

            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            invitedRV.setLayoutManager(llm);

            // The adapter's callback passes a list of user ids, which are cancelled with the
            // manual flag set.
            invitedMemberAdapter = new InvitedMemberAdapter(new ArrayList<>(), canAddUsers, (Member) -> cancelRingingForUsersManually(Member));

            DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL);
            itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grapecall_invited_divider));
            invitedRV.setAdapter(invitedMemberAdapter);

            ImageView inviteButton = inviteCallRootView.findViewById(R.id.iv_invite_call);
            // The enclosing condition requires canAddUsers, so inside this block the button is
            // always made visible.
            inviteButton.setVisibility(!canAddUsers ? View.GONE : View.VISIBLE);
            inviteView = inviteCallRootView.findViewById(R.id.fl_invite_list_container);
            // The click listener is registered through the instrumentation helper, which also
            // reports the click.
            InstrumentationCallbacks.setOnClickListenerCalled(inviteButton, (view) -> {
                addInviteFragment(inviteView, inviteButton);
            });

            view.addView(inviteCallRootView);
        }
    }

    /**
     * Opens the member picker in the overlay container and hides the invite button while it is
     * open.
     */
    private void addInviteFragment(View inviteView, View iviteButton) {
        GrapeCallInviteFragment fragment = new GrapeCallInviteFragment();
        inviteView.setVisibility(View.VISIBLE);
        iviteButton.setVisibility(View.INVISIBLE);
        fragment.setCallBack((isAdded, invitedUsers) -> {
            if (isAdded) {
                // For example, with 98 members and a limit of 100, picking 3 gives 101 and the
                // invite is refused, while picking 2 gives exactly 100 and is sent.
                if (memberCount + invitedUsers.size() > maxCount) {
                    Toast.makeText(getActivity(), R.string.call_max_members_cant_add, Toast.LENGTH_LONG).show();
                } else {
                    //send api
                    ArrayList<Integer> ids = new ArrayList<>();
                    for (Member member : invitedUsers) {
                        ids.add(member.getId());
                    }
                    // Invite user
                    inviteUsersToGroupCall(ids);

                }
            }
            // Whether or not users were added, the button is restored and the picker is closed.
            iviteButton.setVisibility(View.VISIBLE);
            removeInviteFragment(inviteView, fragment);
        });
        Bundle args = new Bundle();
        // The picker gets the current channel id, which is -1 once the call has finished.
        args.putInt(GRAPE_CHANNEL_ID, mChannelId);

        fragment.setArguments(args);
        getActivity().getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_up).
                replace(R.id.fl_invite_list_container, fragment).addToBackStack(null).commit();
    }

    private void removeInviteFragment(View inviteView, GrapeCallInviteFragment fragment) {
        // The container is hidden and the fragment removed only when the slide-out animation ends,
        // so the animation can play out first.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inviteView.setVisibility(View.GONE);
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        inviteView.startAnimation(animation);
    }

    private void inviteUsersToGroupCall(ArrayList<Integer> userIds) {
        // Only the response is logged; the invited list changes when an EventCallInvited arrives,
        // not here.
        WelsaBexAPIClient.getInstance().inviteUsersToCall(GrapeCallManager.getInstance().getCallId(), userIds, response -> {
                    Timber.d("%s test", response.getResponse());
                }
                , null);
    }

    private void addInvitedUserViews(List<Member> members) {
        invitedMemberAdapter.addInvitedMembers(members);
    }

    private void replaceInvitedUserViews(List<Member> members) {
        invitedMemberAdapter.replaceInvitedMembers(members);
    }

    private void removeInvitedUserViews(List<Member> members) {
        invitedMemberAdapter.removeInvitedMembers(members);
    }

    private void removeInvitedUserView(Member member) {
        // Removing the id from the timestamp map stops the cancel timer from cancelling a member
        // who has already left the list.
        if (member != null) {
            userTimestampMap.remove(member.getId());
            userIdMemberMap.remove(member.getId());
            invitedMemberAdapter.removeInvitedMember(member);
        }
    }

    private void showToastFeedback(String feedbackText) {
        Toast toast = Toast.makeText(getActivity(), feedbackText, Toast.LENGTH_SHORT);
        // The toast is placed at the top of the screen, 500 pixels down, so it does not cover the
        // call controls at the bottom.
        toast.setGravity(Gravity.TOP, 0, 500);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setText(feedbackText);
        toast.show();
    }

    private void createCancelHandler() {
        if (groupCancelSubscription == null) {
            // The first tick comes after 1 second and then one every 6 seconds, so an invite made
            // at 0 s is checked at 1, 7 and 13 s and is cancelled at 13 s, the first tick past
            // 10000 ms; the real timeout is thus between 10 and 16 seconds.
            groupCancelSubscription = Observable.interval(1, 6, TimeUnit.SECONDS)
                    .doOnError(Timber::w).subscribe((tick) -> {
                        long end = System.currentTimeMillis();
                        List<Integer> cancelList = new ArrayList<>();
                        for (Integer key : userTimestampMap.keySet()) {
                            Long startTime = userTimestampMap.get(key);
                            if (startTime != null && end - startTime > 10000) {
                                cancelList.add(key);
                                // Removing during the loop is allowed because the key set of a
                                // ConcurrentHashMap has a weakly consistent iterator. The member
                                // stays in userIdMemberMap and in the list until a missed event
                                // arrives.
                                userTimestampMap.remove(key);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        Member member = userIdMemberMap.get(key);

                                    });
                                }
                            }
                        }
                        // An empty list sends no request, so ticks where nothing timed out cost
                        // nothing.
                        cancelRingingForUsers(cancelList);
                    });
        }
    }

    /**
     * Used for timeouts; it differs from the manual variant only in passing false as the flag.
     */
    private void cancelRingingForUsers(List<Integer> userList) {
        if (userList != null && !userList.isEmpty()) {
            WelsaBexAPIClient.getInstance().callCancelInvite(userList, GrapeCallManager.getInstance().getCallId(),
                    GrapeCallManager.getInstance().getSessionKey(),
                    false,
                    response -> {
                    }, null);
        }
    }

    /**
     * Used when the user cancels from the invited list, so the flag is true.
     */
    private void cancelRingingForUsersManually(List<Integer> userList) {
        if (userList != null && !userList.isEmpty()) {
            WelsaBexAPIClient.getInstance().callCancelInvite(userList, GrapeCallManager.getInstance().getCallId(),
                    GrapeCallManager.getInstance().getSessionKey(),
                    true,
                    response -> {
                    }, null);
        }
    }

    private void getGrapeCall() {
        if (!isGroupCall) {return;}
        WelsaBexAPIClient.getInstance().getGrapeCall(GrapeCallManager.getInstance().getCallId(), response -> {
            Timber.d(String.valueOf(response.getResponse()));
            if (response.getResponse() != null) {
                // When the response has no member list, memberCount keeps its previous value.
                maxCount = response.getResponse().getMaxCount();
                if (response.getResponse().getMembers() != null) {
                    memberCount = response.getResponse().getMembers().size();
                }
            }
        }, null);

    }

    /**
     * Runs for group calls only. On success the permission is stored, and only then is the overlay
     * built and the call limits fetched, since addInviteButton reads canAddUsers.
     */
    private void getChannel(int id) {
        if (!isGroupCall) {return;}
        WelsaBexAPIClient.getInstance().getChannel(id, response -> {
            if (response.getResponse() != null) {
                canAddUsers = response.getResponse().getPermission("can_add_users_to_call");
                addInviteButton();
                getGrapeCall();
            }
        });
    }

}
