/*
 * Shows the information screen for one channel by hosting a ChannelDetailsFragment, which reads
 * the channel back through getChannel. The channel is either fetched by the CHANNEL_ID intent
 * extra or taken from the session's current channel, and the fragment is added only once it is
 * known. While started, the screen listens on the EventBus for the deletion of its channel. That
 * event, or a screen it launched with request 850 returning 851, closes it with result 851.
 */
package com.welsabex.android.channels.channeldetails;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar;
import com.welsabex.android.mainactivity.events.DeletedChannelEvent;

import de.greenrobot.event.EventBus;

public class ChannelDetailsActivity extends BaseSingleFragmentActivityWithToolbar {

    FrameLayout vFragmentContainer;

    private Channel mChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills vFragmentContainer through ChannelDetailsActivity_ViewBinding, which must happen
        // before setupFragment reads the container's id.
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.room_info));
        if (getIntent().hasExtra("CHANNEL_ID")) {
            int channelId = getIntent().getIntExtra("CHANNEL_ID", -1);
            if (channelId != -1) {
                // The callback answers later, so mChannel stays null until then; a failed fetch
                // closes the screen instead of showing it.
                WelsaBexAPIClient.getInstance().getChannel(channelId, response -> {
                    if (response.getError() != null) {
                        finish();
                    } else {
                        mChannel = response.getResponse();
                        setupFragment();
                    }
                });
            }
        } else {
            // Without the extra the session's current channel is used; if there is none, the
            // screen closes at once.
            mChannel = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel();
            if (mChannel != null) {
                setupFragment();
            } else {
                finish();
            }
        }
    }

    /**
     * The fetch may answer after the user has left the screen: the fragment is then added without
     * saved state (a re-created screen fetches again) and shows once the screen is back.
     */
    private void setupFragment() {
        ChannelDetailsFragment fragment = ChannelDetailsFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(vFragmentContainer.getId(), fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 850 is the request code the adapter uses for the shared-files and add-people screens;
        // their 851 result is handled like a deleted channel.
        if (requestCode == 850 && resultCode == 851) {
            // Leave the information page
            onChannelDeleted();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen listens only while started; the check keeps a repeated onStart from
        // registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus calls this on the main thread for every deleted channel, and only a matching id
     * closes this screen.
     */
    public void onEventMainThread(DeletedChannelEvent event) {
        if (event.deletedChannelObject.channelId == mChannel.getId()) {
            onChannelDeleted();
        }
    }

    /**
     * Closes with 851, so the channel screen below, which waits for it, closes as well.
     */
    private void onChannelDeleted() {
        setResult(851);
        Toast.makeText(this, R.string.group_deleted_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Read by ChannelDetailsFragment in onResume; null until a fetch answers.
     */
    public Channel getChannel() {
        return mChannel;
    }
}
