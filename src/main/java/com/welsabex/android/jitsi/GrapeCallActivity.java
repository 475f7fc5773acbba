package com.welsabex.android.jitsi;

import android.os.Bundle;

import com.welsabex.android.api.GrapeCallManager;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.utils.CLog;

/**
 * The call screen that GrapeCallManager starts. It hosts one GrapeCallFragment for the channel in
 * GRAPE_CHANNEL_ID, which resolves the channel's call URL to its room, joins it, keeps the call
 * alive, offers the invite button to group calls where people may be added, and closes this screen
 * when the call ends or the call-finished events arrive.
 */
public class GrapeCallActivity extends BaseActivity {

    private static final String TAG = "GrapeCallActivity";

    /**
     * Told when GrapeCallManager has resolved a call's room, or failed to, so a caller can clear
     * what it shows while waiting.
     */
    public interface IGrapeCallResponseCallBack {
        void grapeCallResponseReceived();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        final int channelId = getIntent().getIntExtra(GrapeCallManager.GRAPE_CHANNEL_ID, -1);
        final boolean isGroupCall = getIntent().getBooleanExtra(GrapeCallManager.IS_GROUP_CALL, false);

        // The fragment resolves the channel's call URL itself, which the conference options do not
        // carry, so the channel is read first; without it there is no call to join.
        WelsaBexAPIClient.getInstance().getChannel(channelId, response -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (response.getError() != null || response.getResponse() == null) {
                CLog.e(TAG, "No channel " + channelId + " for the call");
                finish();
                return;
            }
            Channel channel = response.getResponse();
            Bundle args = new Bundle();
            args.putString(GrapeCallFragment.GRAPE_CALL_URL, channel.getVideoConferenceUrl());
            args.putString(GrapeCallFragment.GRAPE_CALL_ID, GrapeCallManager.getInstance().getCallId());
            args.putInt(GrapeCallFragment.GRAPE_CHANNEL_ID, channelId);
            args.putBoolean(GrapeCallManager.IS_GROUP_CALL, isGroupCall);
            args.putString(GrapeCallFragment.GRAPE_CALL_SUBJECT_NAME, channel.getName());

            GrapeCallFragment fragment = new GrapeCallFragment();
            fragment.setArguments(args);
            // The channel may come while the user is away from the screen; the call shows on return.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commitAllowingStateLoss();
        });
    }
}
