/*
 * Pages through rooms with a scroll-driven loader and lets the user join several at once.
 * onCreateView wires the list, its adapter and the scroll listener, then shows the loading views
 * and requests page 1. Each response appends rooms, advances the page counter and chooses between
 * the list and the blank state. Ticks flow from the adapter into mSelectedChannelsHashSet through
 * onCheckedChangeListener, which also refreshes the menu so the join action can appear; joining
 * sends the whole set and closes the host activity. The initial load and the scroll listener share
 * the mLoading and mLastPageLoaded flags, because both go through loadNextPage.
 */
package com.welsabex.android.joinrooms;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.EndlessRecyclerViewScrollListener;
import com.welsabex.android.R;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.channels.RoomDialogFragment;
import com.welsabex.android.joinrooms.adapters.JoinRoomsAdapter;
import com.welsabex.android.mainactivity.channellist.BlankStateDisplayer;
import com.welsabex.android.utils.CLog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the organization's rooms the user is not in, page by page, lets the user tick several and
 * joins them at once from the toolbar; its list's first row creates a new room.
 */
public class JoinRoomsFragment extends BaseFragment {

    private static final String TAG = "JoinRoomsFragment";
    private static final int PAGE_SIZE = 25;

    /**
     * These views are looked up by id in onCreateView rather than bound by annotation, so they are
     * null until that method runs.
     */
    RecyclerView vRecyclerView;
    ProgressBar vLoadingProgressbar;
    TextView vLoadingTextView;
    View vBlankStateLayout;

    /**
     * The host, cast in onAttach. It is the context for the layout manager and the toasts, the
     * target of menu invalidation and the owner of the dialog's fragment manager.
     */
    private BaseActivity mBaseActivity;
    private JoinRoomsAdapter mJoinRoomsAdapter;
    /**
     * Ids of the ticked rooms; the adapter restores each row's check box from it.
     */
    private final HashSet<Integer> mSelectedChannelsHashSet = new HashSet<>();
    /**
     * The server's pages count from 1.
     */
    private int mNextPage = 1;
    /**
     * True while a request is in flight, so repeated scroll callbacks cannot start a second
     * request for the same page.
     */
    private boolean mLoading;
    /**
     * Set once a response holds fewer than PAGE_SIZE rooms; from then on loadNextPage does nothing
     * for the rest of this fragment's life.
     */
    private boolean mLastPageLoaded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast throws if the host activity is not a BaseActivity.
        mBaseActivity = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu never run,
        // and the join action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chat list's layout: a list, a loading indicator and a blank state.
        View rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);
        vRecyclerView = ButterKnife.findById(rootView, R.id.fragment_recyclerView);
        vLoadingProgressbar = ButterKnife.findById(rootView, R.id.loading_progressbar);
        vLoadingTextView = ButterKnife.findById(rootView, R.id.loading_text_view);
        vBlankStateLayout = ButterKnife.findById(rootView, R.id.blank_state_layout);
        WelsaBexApp.getInstance().getAppComponent().inject(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mBaseActivity);
        vRecyclerView.setLayoutManager(layoutManager);

        // The fragment itself goes to the adapter, so the adapter can read the selection set and
        // report tick changes back through onCheckedChangeListener.
        mJoinRoomsAdapter = new JoinRoomsAdapter(this, view ->
                // Create mode reads neither channel id nor name.
                RoomDialogFragment.newInstance(RoomDialogFragment.CREATE_MODE, Channel.INVALID_CHANNEL_ID, null)
                        .show(mBaseActivity.getSupportFragmentManager(), "dialog"));
        vRecyclerView.setAdapter(mJoinRoomsAdapter);

        vRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // The page number the listener passes is ignored; mNextPage alone decides which
                // page is requested.
                loadNextPage();
            }

            @Override
            public void onBottomReached(int bottomPosition, int bottomPadding) {

            }
        });

        // The first page is requested here instead of waiting for the scroll listener. The loading
        // views stay up until its response arrives, whether it succeeds or fails.
        setLoadingMode(true);
        loadNextPage();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_join_rooms, menu);
    }

    /**
     * The join action shows only while rooms are ticked.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem joinMenuItem = menu.findItem(R.id.menu_join_rooms);
        // Guards against a menu that does not hold the join item.
        if (joinMenuItem != null) {
            joinMenuItem.setVisible(!mSelectedChannelsHashSet.isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_join_rooms) {
            joinSelectedRooms();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the live set, not a copy, so the adapter sees ticks made after it received the set.
     */
    public HashSet<Integer> getSelectedChannelsHashSet() {
        return mSelectedChannelsHashSet;
    }

    /**
     * Called by the adapter when a room's check box changes.
     */
    public void onCheckedChangeListener(int channelId, boolean isChecked) {
        // Adding an id that is already present, or removing one that is absent, leaves the set
        // unchanged, so duplicate callbacks do no harm.
        if (isChecked) {
            mSelectedChannelsHashSet.add(channelId);
        } else {
            mSelectedChannelsHashSet.remove(channelId);
        }
        // Re-runs onPrepareOptionsMenu, which shows the join action on the first tick and hides it
        // again when the last tick is cleared.
        mBaseActivity.invalidateOptionsMenu();
    }

    /**
     * Asks for the next page of rooms the user is not a member of; a page shorter than PAGE_SIZE
     * is the last one.
     */
    private void loadNextPage() {
        if (mLoading || mLastPageLoaded) {
            return;
        }
        // Set before the call, so a scroll event that arrives during the request returns at the
        // guard above.
        mLoading = true;

        WelsaBexAPIClient.getInstance().getRooms(null, false, mNextPage, PAGE_SIZE, response -> {
            // Cleared before the isAdded check, so the flag is never left set, even when the
            // fragment is gone and the response is dropped.
            mLoading = false;
            if (!isAdded()) {
                return;
            }
            setLoadingMode(false);

            // A missing response body also counts as a failure, so the code below never reads
            // rooms from null.
            if (response.getError() != null || response.getResponse() == null) {
                CLog.e(TAG, "getRooms failed");
                Toast.makeText(mBaseActivity, response.getServerErrorMessage() != null ? response.getServerErrorMessage() : getString(R.string.random_error), Toast.LENGTH_SHORT).show();
                // A failure leaves mNextPage and mLastPageLoaded untouched, so the next call asks
                // for the same page again.
                return;
            }

            ArrayList<Channel> rooms = response.getResponse().getRooms();
            mNextPage++;
            // Example: a page of 25 rooms keeps paging going, and page 2 is next; a page of 7
            // rooms ends it. A final page of exactly 25 costs one more request, which returns 0
            // rooms and then ends paging.
            mLastPageLoaded = rooms.size() < PAGE_SIZE;
            mJoinRoomsAdapter.addListItems(rooms);
            mJoinRoomsAdapter.notifyDataSetChanged();

            // Decided on the whole list rather than this page, so an empty later page does not
            // cover rooms already listed with the blank state.
            if (mJoinRoomsAdapter.getListItems().isEmpty()) {
                BlankStateDisplayer.showEmptyState(vBlankStateLayout, BlankStateDisplayer.EMPTY_JOIN_ROOMS);
            } else {
                BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
            }
        }, null);
    }

    /**
     * Joins the ticked rooms in one call, then reloads the overview so they show in the chats
     * list, and goes back to it.
     */
    private void joinSelectedRooms() {
        if (mSelectedChannelsHashSet.isEmpty()) {
            return;
        }

        // Sends a copy of the set made at call time, so ticks changed while the request runs do
        // not alter what is sent.
        WelsaBexAPIClient.getInstance().joinMultipleRooms(new ArrayList<>(mSelectedChannelsHashSet), response -> {
            if (!isAdded()) {
                return;
            }
            if (response.getError() != null) {
                Toast.makeText(mBaseActivity, response.getServerErrorMessage() != null ? response.getServerErrorMessage() : getString(R.string.error_joining_rooms), Toast.LENGTH_SHORT).show();
                return;
            }

            // Rooms listed in notJoinedChannels only trigger a general error toast. The other
            // rooms count as joined, so the overview is reloaded and the screen closed in either
            // case.
            if (response.getResponse() != null && response.getResponse().notJoinedChannels != null
                    && !response.getResponse().notJoinedChannels.isEmpty()) {
                Toast.makeText(mBaseActivity, R.string.error_joining_rooms, Toast.LENGTH_SHORT).show();
            }
            WelsaBexAPIClient.getInstance().getChannelsOverview();
            // Finishing the host also removes this fragment. An error returned above instead keeps
            // the screen open with the ticks intact.
            mBaseActivity.finish();
        }, null);
    }

    private void setLoadingMode(boolean loadingMode) {
        // The blank state is only ever hidden here, never shown; loadNextPage decides whether to
        // show it after items arrive.
        vLoadingProgressbar.setVisibility(loadingMode ? View.VISIBLE : View.GONE);
        vLoadingTextView.setVisibility(loadingMode ? View.VISIBLE : View.GONE);
        if (loadingMode) {
            BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
        }
    }
}
