/*
 * Builds and pages the member list on the channel details screen. Each onResume takes the channel
 * from ChannelDetailsActivity and calls setupChannelDetailsDisplay, which resets the shared member
 * list and paging cursor, installs a fresh ChannelDetailsAdapter and asks for the first 5 members.
 * Answers come back as EventListMember events on the main thread. They are appended to the list
 * the adapter reads and store the cursor used to request the next page. The fragment listens on
 * the EventBus only between onResume and onPause, and it rebuilds the list when an
 * UpdatedChannelEvent names its channel.
 */
package com.welsabex.android.channels.channeldetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.EndlessRecyclerViewScrollListener;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.EventListMember;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.mainactivity.events.UpdatedChannelEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChannelDetailsFragment extends BaseFragment {

    private static final String TAG = ChannelDetailsFragment.class.getSimpleName();

    RecyclerView vRecyclerView;

    private Channel mChannel;
    private ChannelDetailsAdapter mChannelDetailsAdapter;

    /**
     * Shared by reference with the adapter; it is cleared rather than replaced, so the adapter
     * built in setupChannelDetailsDisplay keeps seeing later pages.
     */
    private ArrayList<Member> membersArrayList = new ArrayList<>();

    /**
     * Cursor and page size for the next request, copied from the last member page; while either is
     * null, no further page is requested.
     */
    private String mNextPageAfter;
    private Integer mNextPageLimit;

    public static ChannelDetailsFragment newInstance() {
        return new ChannelDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_details, container, false);
        ButterKnife.bind(this, view);

        WelsaBexApp.getInstance().getAppComponent().inject(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens before setupChannelDetailsDisplay sends the first request, so the
        // answer to that request can be received.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        ChannelDetailsActivity activity = (ChannelDetailsActivity) getActivity();
        if (activity != null) {
            // No need to load channel again, can just pull it from the activity
            mChannel = activity.getChannel();
            // Runs on every resume, so returning to the screen reloads the member list from its
            // first page.
            setupChannelDetailsDisplay();
        } else if (getActivity().getIntent().hasExtra("CHANNEL_ID")) {
            int channelId = getActivity().getIntent().getIntExtra("CHANNEL_ID", -1);
            if (channelId != -1) {
                WelsaBexAPIClient.getInstance().getChannel(channelId, response -> {
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.getError() != null) {
                        getActivity().finish();
                    } else {
                        mChannel = response.getResponse();
                        setupChannelDetailsDisplay();
                    }
                });
            }
        } else {
            mChannel = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel();
            if (mChannel != null) {
                setupChannelDetailsDisplay();
            } else {
                // The missing channel is reported to Crashlytics as a non-fatal exception before
                // the screen closes.
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("ChannelDetailsFragment::onResume() - current channel is null, finishing activity."));
                getActivity().finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Once unregistered, the fragment receives no events, including answers to member pages
        // requested earlier.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupChannelDetailsDisplay() {
        // Resetting the list and cursors first keeps a rebuild, after a resume or a channel
        // update, from mixing old and new pages.
        membersArrayList.clear();

        mNextPageAfter = null;
        mNextPageLimit = null;

        mChannelDetailsAdapter = new ChannelDetailsAdapter(getActivity(), mChannel, membersArrayList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        vRecyclerView.setLayoutManager(llm);
        vRecyclerView.setHasFixedSize(true);
        vRecyclerView.setAdapter(mChannelDetailsAdapter);
        // Drop listeners from earlier setups so each page is requested only once
        vRecyclerView.clearOnScrollListeners();
        // Without a channel or without the can_see_members_list permission, no members are
        // requested and the list shows only the header.
        if (mChannel != null && mChannel.getPermission("can_see_members_list")) {
            vRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(llm) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // A next page is requested only when the last answer supplied both a cursor
                    // and a limit.
                    if (mNextPageAfter != null && mNextPageLimit != null) {
                        WelsaBexAPIClient.getInstance().listMembers(mChannel.getId(), mNextPageLimit, mNextPageAfter);
                    }
                }
            });
            // First page: 5 members with no cursor; its answer arrives as an EventListMember.
            WelsaBexAPIClient.getInstance().listMembers(mChannel.getId(), 5, null);
        }
    }

    public void onEventMainThread(UpdatedChannelEvent event) {
        // The event's channel replaces the local one, and the list is rebuilt only if it was set
        // up before, that is, if the adapter exists.
        if (mChannel != null && event.updatedChannelObject.channel.getId() == mChannel.getId()) {
            mChannel = event.updatedChannelObject.channel;
            if (mChannelDetailsAdapter != null) {
                setupChannelDetailsDisplay();
            }
        }
    }

    public void onEventMainThread(EventListMember event) {
        // A failed page shows the server's message, if there is one, and leaves the list and the
        // previous cursors unchanged.
        if (event.getError() != null) {
            if (event.getServerErrorMessage() != null) {
                Toast.makeText(getContext(), event.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Appends to the list the adapter reads; after two pages of 5, the list holds 10
            // members while the header shows the server's total.
            membersArrayList.addAll(event.getResponse().getResults());

            if (mChannelDetailsAdapter!=null){
                mChannelDetailsAdapter.setTotalMembers(event.getResponse().getTotal());
                mChannelDetailsAdapter.notifyDataSetChanged();
            }

            // The new cursor replaces the old one; a null here stops further page requests.
            mNextPageAfter = event.getResponse().getNextPageAfter();
            mNextPageLimit = event.getResponse().getNextPageLimit();
        }
    }
}
