/*
 * Reads the channel id from the intent extras, with -1 when the intent, the extras or the key is
 * missing. It then either inflates the empty-state layout into the container or places a
 * SharedFilesFragment for that channel. It also closes with a result when a deletion event names
 * this channel.
 */
package com.welsabex.android.filebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar;
import com.welsabex.android.mainactivity.channellist.BlankStateDisplayer;
import com.welsabex.android.mainactivity.events.DeletedChannelEvent;

/**
 * Hosts a SharedFilesFragment for the channel given as CHANNEL_ID. A channel id of -1 (a person
 * with no private chat yet) has no files, so only the empty state is shown.
 */
public class SharedFilesActivity extends BaseSingleFragmentActivityWithToolbar {

    public static final String CHANNEL_ID = "CHANNEL_ID";

    /**
     * The result ChannelDetailsActivity (request 850) waits for when the room is gone.
     */
    private static final int RESULT_CODE_CHANNEL_GONE = 851;

    FrameLayout vFragmentContainer;

    /**
     * Used by both the fragment and onEventMainThread, and stays -1 when no id is given.
     */
    int mChannelId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.shared_files));

        Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // getInt gives the -1 default when the key is absent, so a missing id and an
                // explicit -1 both take the empty-state path below.
                mChannelId = extras.getInt(CHANNEL_ID, -1);
            }
        }

        if (mChannelId == -1) {
            // Nothing to load: the fragment's own layout shows the empty state, without a fragment
            // that would ask the server for channel -1.
            View container = getLayoutInflater().inflate(R.layout.fragment_shared_files, vFragmentContainer, true);
            BlankStateDisplayer.showEmptyState(container.findViewById(R.id.blank_state_layout), BlankStateDisplayer.EMPTY_SHARED_FILES);
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        SharedFilesFragment sharedFilesFragment = SharedFilesFragment.newInstance(mChannelId);
        // replace rather than add, so the container holds only this fragment.
        fragmentManager.beginTransaction()
                .replace(vFragmentContainer.getId(), sharedFilesFragment)
                .commit();
    }

    /**
     * The room is gone: closes this screen with 851, so the channel details and the channel
     * close too. BaseActivity registers this screen on EventBus while it is in front.
     */
    public void onEventMainThread(DeletedChannelEvent event) {
        // Only the deletion of the channel shown here closes the screen; every other deletion is
        // ignored.
        if (event.deletedChannelObject.channelId == mChannelId) {
            setResult(RESULT_CODE_CHANNEL_GONE);
            finish();
        }
    }
}
