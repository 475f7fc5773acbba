/*
 * Reads the call's channel, URL, type, subject and notification id from the intent, takes the call
 * id from GrapeCallManager, then either calls back at once, carries out the auto action, or rings
 * with a timeout. Every exit runs stopRinging, which silences the sound, drops the timeout and
 * removes the notification; onDestroy runs it again. Once mActionTaken is set, the stop events
 * leave the screen to the path already taken.
 */
package com.welsabex.android.jitsi;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welsabex.android.R;
import com.welsabex.android.api.GrapeCallManager;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.EventCallFinished;
import com.welsabex.android.api.events.EventEndPhoneRinging;
import com.welsabex.android.api.events.EventPhoneCallAnswered;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.MessageDisplayUtils;

/**
 * The screen of a call notification (MyFcmListenerService). An incoming call shows the caller and
 * rings until the user answers or rejects it, the call stops ringing (answered elsewhere,
 * cancelled, finished, a phone call taken) or INCOMING_CALL_WAITING_INTERVAL passes. The
 * notification's buttons start it with an AUTO_ACTION, done at once; CALL_TYPE_OUTGOING is the
 * missed call's call back. The call itself is the one GrapeCallManager remembers from the push.
 */
public class GrapeCallingActivity extends BaseActivity {

    private static final String TAG = "GrapeCallingActivity";

    /**
     * Extra: the id of the notification to remove (MyFcmListenerService's ringing or missed-call
     * one).
     */
    public static final String SHOULD_DISMISS_NOTIFICATION = "SHOULD_DISMISS_NOTIFICATION";
    /**
     * Extra: one of AUTO_ACCEPT, AUTO_REJECT, AUTO_CANCEL, done without waiting for the user.
     */
    public static final String AUTO_ACTION = "AUTO_ACTION";
    /**
     * Values of AUTO_ACTION; any other value, or none, lets the call ring.
     */
    public static final String AUTO_ACCEPT = "AUTO_ACCEPT";
    public static final String AUTO_REJECT = "AUTO_REJECT";
    public static final String AUTO_CANCEL = "AUTO_CANCEL";
    /**
     * Extra: CALL_TYPE_INCOMING to ring, CALL_TYPE_OUTGOING to call the chat back.
     */
    public static final String CALL_TYPE = "CALL_TYPE";
    /**
     * Any value other than CALL_TYPE_OUTGOING, or none, is treated as incoming.
     */
    public static final String CALL_TYPE_INCOMING = "CALL_TYPE_INCOMING";
    public static final String CALL_TYPE_OUTGOING = "CALL_TYPE_OUTGOING";
    /**
     * How long an incoming call rings, in milliseconds; the ringing notification times out after
     * the same interval.
     */
    public static final long INCOMING_CALL_WAITING_INTERVAL = 30000L;

    SimpleDraweeView vAvatarImage;
    TextView vNameText;
    TextView vCallTypeText;
    View vAnswerButton;
    View vRejectButton;

    /**
     * -1 when the channel extra is missing, and sent as it is to the server calls.
     */
    private int mChannelId;
    private String mCallId;
    private String mCallUrl;
    private String mSubject;
    private boolean mIsGroupCall;
    /**
     * Defaults to MyFcmListenerService.CALL_NOTIFICATION_TAG when the intent names no
     * notification; stopRinging cancels by this id.
     */
    private int mNotificationId;
    /**
     * Set once the user answered, rejected or called back, after which the stop events no longer
     * close the screen.
     */
    private boolean mActionTaken = false;
    /**
     * Non-null only while the sound plays; stopRinging releases it and sets it back to null, so a
     * second stop does nothing.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Built with the activity on the main thread, so the timeout's stopCalling runs on the UI
     * thread.
     */
    private final Handler mTimeoutHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grape_calling);
        // The ringing notification's full-screen intent opens this screen over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        vAvatarImage = findViewById(R.id.calling_avatar);
        vNameText = findViewById(R.id.calling_name);
        vCallTypeText = findViewById(R.id.calling_type);
        vAnswerButton = findViewById(R.id.calling_answer);
        vRejectButton = findViewById(R.id.calling_reject);

        Intent intent = getIntent();
        mChannelId = intent.getIntExtra(MyFcmListenerService.CHANNEL_ID, -1);
        mCallUrl = intent.getStringExtra(MyFcmListenerService.JITSI_URL);
        // Only the exact channel type "room" counts as a group call; a missing type means a
        // private call.
        mIsGroupCall = "room".equals(intent.getStringExtra(MyFcmListenerService.CHANNEL_TYPE));
        // A room call is named after the room, a private one after the caller, as the notification is.
        mSubject = intent.getStringExtra(mIsGroupCall ? MyFcmListenerService.CHANNEL_NAME : MyFcmListenerService.TITLE);
        mNotificationId = intent.getIntExtra(SHOULD_DISMISS_NOTIFICATION, MyFcmListenerService.CALL_NOTIFICATION_TAG);
        // Taken from the manager, not the intent, so it is the call the manager last remembered
        // when this screen opened.
        mCallId = GrapeCallManager.getInstance().getCallId();

        vNameText.setText(mSubject);
        MessageDisplayUtils.loadAvatar(intent.getStringExtra(MyFcmListenerService.AUTHOR_AVATAR_URL), vAvatarImage);
        InstrumentationCallbacks.setOnClickListenerCalled(vAnswerButton, view -> answer());
        InstrumentationCallbacks.setOnClickListenerCalled(vRejectButton, view -> reject());

        // A call back shows no answer or reject button and starts the call at once, with no
        // ringing or timeout.
        if (CALL_TYPE_OUTGOING.equals(intent.getStringExtra(CALL_TYPE))) {
            vCallTypeText.setText(R.string.notification_call_call_back);
            vAnswerButton.setVisibility(View.GONE);
            vRejectButton.setVisibility(View.GONE);
            callBack();
            return;
        }

        vCallTypeText.setText(R.string.call_type_incoming);
        String autoAction = intent.getStringExtra(AUTO_ACTION);
        // Auto actions run before any sound starts, so an accept or reject from the notification
        // never rings here; AUTO_CANCEL only removes the notification and closes.
        if (AUTO_ACCEPT.equals(autoAction)) {
            answer();
        } else if (AUTO_REJECT.equals(autoAction)) {
            reject();
        } else if (AUTO_CANCEL.equals(autoAction)) {
            stopCalling();
        } else {
            startRinging();
            // After 30000 ms with no action, the call stops as unanswered; answer, reject and
            // every stop remove this pending timeout first.
            mTimeoutHandler.postDelayed(this::stopCalling, INCOMING_CALL_WAITING_INTERVAL);
        }
    }

    @Override
    protected void onDestroy() {
        // Covers every way the screen can close, including the back button, so the sound and the
        // notification do not outlive it.
        stopRinging();
        super.onDestroy();
    }

    /**
     * Loops the call sound. MediaPlayer.create gives null where the sound can't be played, and the
     * screen then rings silently.
     */
    private void startRinging() {
        mMediaPlayer = MediaPlayer.create(this, R.raw.windcall);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        }
    }

    /**
     * Stops the sound and the timeout and removes the notification this screen stands for.
     */
    private void stopRinging() {
        mTimeoutHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mNotificationId);
    }

    /**
     * Ends the ringing without answering, e.g. when the call stopped ringing or was not answered
     * in time.
     */
    private void stopCalling() {
        // Leaves mActionTaken unset, and closes the screen whether reached from the timeout, an
        // auto cancel or a stop event.
        stopRinging();
        finish();
    }

    /**
     * Joins the call. GrapeCallManager answers a group call itself where the config lets group
     * calls ring; every other call is answered here, and its session key kept for the keep-alive
     * and finish. The screen closes once the call screen is on its way.
     */
    private void answer() {
        // Set first, so a stop event that arrives while the call is being launched cannot close
        // the screen under it.
        mActionTaken = true;
        stopRinging();
        vAnswerButton.setEnabled(false);
        vRejectButton.setEnabled(false);

        // All three config levels are checked, so with no config loaded a group call is answered
        // here.
        boolean answeredByManager = mIsGroupCall && WelsaBexAPI.getInstance().getChatConfig() != null
                && WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig() != null
                && WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig().isIncomingCallGroupEnabled();
        if (!answeredByManager) {
            // Asynchronous: the call screen is launched without waiting for the answer, and a
            // session key that arrives later is stored on the manager then.
            WelsaBexAPIClient.getInstance().callAnswer(mChannelId, mCallId, response -> {
                if (response.getError() != null) {
                    CLog.e(TAG, "call answer failed: " + response.getError().getMessage());
                } else if (response.getResponse() != null && response.getResponse().has("session_key")) {
                    GrapeCallManager.getInstance().setSessionKey(response.getResponse().get("session_key").getAsString());
                }
            }, null);
        }
        // Differs from callBack's launch only in passing true and the call id where callBack
        // passes false and null; this::finish lets the manager close this screen.
        GrapeCallManager.getInstance().launchGrapeCall(mCallUrl, this, mChannelId, mIsGroupCall, mIsGroupCall,
                true, mCallId, mSubject, false, this::finish);
    }

    /**
     * Tells the server the call is rejected and closes.
     */
    private void reject() {
        mActionTaken = true;
        stopRinging();
        WelsaBexAPIClient.getInstance().callReject(mChannelId, mCallId, GrapeCallManager.getInstance().getSessionKey(), response -> {
        }, null);
        finish();
    }

    /**
     * Starts a new call to the chat of the missed call.
     */
    private void callBack() {
        // Set before launching, so the stop events of the missed call cannot close this screen
        // while the new call starts.
        mActionTaken = true;
        stopRinging();
        GrapeCallManager.getInstance().launchGrapeCall(mCallUrl, this, mChannelId, mIsGroupCall, mIsGroupCall,
                false, null, mSubject, false, this::finish);
    }

    /**
     * These handlers close the screen as unanswered only while the user has not acted.
     */
    public void onEventMainThread(EventEndPhoneRinging event) {
        if (!mActionTaken) {
            stopCalling();
        }
    }

    public void onEventMainThread(EventCallFinished event) {
        if (!mActionTaken) {
            stopCalling();
        }
    }

    /**
     * A phone call taken on the device ends the ringing.
     */
    public void onEventMainThread(EventPhoneCallAnswered event) {
        if (!mActionTaken) {
            stopCalling();
        }
    }
}
