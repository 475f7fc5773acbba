/*
 * Shows one tab of the chat list. Depending on the view-pager position passed to newInstance, the
 * tab lists joined channels or favorites, and while search mode is on it lists channel and user
 * search results instead. onCreateView reads the arguments and wires the RecyclerView, the adapter
 * and an endless-scroll listener. Between onStart and onStop the fragment is subscribed to
 * EventBus: overview events rebuild the list from the session context, search events replace the
 * adapter's items, and status events go to the adapter. When opened for sharing, a tap checks a
 * permission over the API, then asks for confirmation before passing the shared bundle on to
 * ChannelActivity.
 */
package com.welsabex.android.mainactivity.channellist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.EndlessRecyclerViewScrollListener;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.UserStatusEvent;
import com.welsabex.android.api.events.EventOverviewUpdated;
import com.welsabex.android.api.events.EventSearchChannels;
import com.welsabex.android.api.events.EventSearchUsers;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.SearchChannelsResponse;
import com.welsabex.android.api.models.User;
import com.welsabex.android.api.retrofit.SearchUsersResponse;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.UserProfileActivity;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.joinrooms.adapters.ListItem;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelListFragment extends BaseFragment {
    /**
     * Tab positions; the same value chooses the data source, the sort order, the unread badge slot
     * and the blank-state message.
     */
    public static final int VIEW_PAGER_POSITION_CHANNELS = 0;
    public static final int VIEW_PAGER_POSITION_FAVORITES = 1;

    private static final String TAG = "ChannelListFragment";
    /**
     * Argument keys used only between newInstance and onCreateView.
     */
    private static final String VIEW_PAGER_POSITION = "VIEW_PAGER_POSITION";
    private static final String FOR_SHARING = "FOR_SHARING";
    private static final String SHARED_BUNDLE = "SHARED_BUNDLE";

    @BindView(R.id.fragment_recyclerView) RecyclerView vRecyclerView;
    @BindView(R.id.loading_progressbar) ProgressBar vLoadingProgressbar;
    @BindView(R.id.loading_text_view) TextView vLoadingTextView;
    @BindView(R.id.blank_state_layout) View vBlankStateLayout;

    /**
     * Set in onAttach and used as the context for the adapter, dialogs, strings and the activity
     * that is finished after sharing.
     */
    private BaseActivity mBaseActivity;
    private ChannelListAdapter mChannelListAdapter;
    private int mViewPagerPosition;
    private boolean mForSharing;
    private Bundle mSharedBundle;
    /**
     * While true, updateList returns at once, so overview updates cannot overwrite search results;
     * search events are applied only while it is true.
     */
    private boolean mSearchMode;
    /**
     * Created on the first updateList and then cleared and refilled, so the adapter keeps
     * receiving the same list instance.
     */
    private ArrayList<ChannelListElement> mChannelsOverviewList;
    /**
     * While true, updateBlankStateDisplay always hides the blank state.
     */
    private boolean mLoadingMode;

    /**
     * Arguments go into a Bundle so the fragment can be rebuilt with them; bundle may be null, in
     * which case the OK button of the share dialog does nothing.
     */
    public static ChannelListFragment newInstance(int position, boolean sharing, Bundle bundle) {

        Bundle args = new Bundle();
        args.putInt(VIEW_PAGER_POSITION, position);
        args.putBoolean(FOR_SHARING, sharing);
        args.putBundle(SHARED_BUNDLE, bundle);

        ChannelListFragment fragment = new ChannelListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host activity is not a BaseActivity.
        mBaseActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);
        ButterKnife.bind(this, rootView);
        WelsaBexApp.getInstance().getAppComponent().inject(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mBaseActivity);
        vRecyclerView.setLayoutManager(layoutManager);
        vRecyclerView.setHasFixedSize(true);
        // getArguments() is null unless the fragment came from newInstance, so these reads depend
        // on that factory.
        mViewPagerPosition = getArguments().getInt(VIEW_PAGER_POSITION);
        mForSharing = getArguments().getBoolean(FOR_SHARING);
        mSharedBundle = getArguments().getBundle(SHARED_BUNDLE);

        mChannelListAdapter = new ChannelListAdapter(mBaseActivity, mForSharing);
        vRecyclerView.setAdapter(mChannelListAdapter);

        // Each time the user nears the end of the list, the API client is asked for more overview
        // data; true requests the favorites overview. The result is not applied here; the list
        // changes only when updateList runs again.
        vRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                WelsaBexAPIClient.getInstance().getChannelsOverviewAdditive(mViewPagerPosition == VIEW_PAGER_POSITION_FAVORITES);
            }

            @Override
            public void onBottomReached(int bottomPosition, int bottomPadding) {

            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The guard keeps EventBus from rejecting a second registration if onStart runs while
        // still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds from the cached session context with showList false, so the loading and
        // blank-state views stay as they are.
        updateList(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Called by EventBus on the main thread when an overview changes.
     */
    public void onEventMainThread(EventOverviewUpdated event) {

        // If event is for tab other than our tab, don't do anything
        if (event.getEventTag() != null && event.getEventTag().equals("CHANNEL_OVERVIEW_FAVORITES") && mViewPagerPosition != VIEW_PAGER_POSITION_FAVORITES) {
            // Only favorites-tagged events are dropped, and only by the channels tab. For example,
            // tag CHANNEL_OVERVIEW_FAVORITES on position 0 returns here, while on position 1 it
            // rebuilds; a null or other tag rebuilds both tabs.
            return;
        }

        // true ends loading mode and refreshes the blank state from the rebuilt adapter count.
        updateList(true);
    }

    /**
     * Rebuilds this tab's items from the session context, reports the unread count to
     * MainActivity, sorts, and hands the list to the adapter. showList is true only when called
     * from an overview event.
     */
    private void updateList(boolean showList) {
        if(mSearchMode) {
            return;
        }

        if (mChannelsOverviewList == null) {
            mChannelsOverviewList = new ArrayList<>();
            // The adapter is given the list once here; later calls only clear and refill it.
            mChannelListAdapter.setListItems(mChannelsOverviewList);
        } else {
            mChannelsOverviewList.clear();
        }

        int channelsWithUnread = 0;
        int privateMessageChannelsWithUnread = 0;

        ArrayList<Channel> channelArrayList;
        if(mViewPagerPosition == VIEW_PAGER_POSITION_CHANNELS) {
             // A missing overview gives an empty list, so the tab shows no items instead of
             // failing.
             channelArrayList = WelsaBexAPI.getInstance().getSessionContext().getChannelsOverview() != null ? WelsaBexAPI.getInstance().getSessionContext().getChannelsOverview().getChannels() : new ArrayList<>();
        } else {
            channelArrayList = WelsaBexAPI.getInstance().getSessionContext().getFavoriteChannelsOverview() != null ? WelsaBexAPI.getInstance().getSessionContext().getFavoriteChannelsOverview().getChannels() : new ArrayList<>();
        }

        for (Channel channel : channelArrayList) {
            if (channel == null) {
                continue;
            }

            // Group channels and private-message channels get the same entry and open action. They
            // differ only in the sharing prompt (channel name or partner display name) and in
            // which unread counter they add to.
            if (!channel.isPrivateMessageChannel()) {

                ListItem.ItemClickListener itemClickListener;
                if(mForSharing) {
                    // In sharing mode a tap first checks can_post_messages on the channel before
                    // asking for confirmation.
                    itemClickListener = generateItemClickListenerForSharing(channel.getId(), String.format(mBaseActivity.getString(R.string.share_in_room_question), channel.getName()));
                } else {
                    itemClickListener = view -> {
                        Intent channelActivityIntent = new Intent(getActivity(), ChannelActivity.class);
                        // Both the Channel object and its id are passed to ChannelActivity.
                        channelActivityIntent.putExtra("CHANNEL", channel);
                        channelActivityIntent.putExtra("CHANNEL_ID", channel.getId());
                        startActivity(channelActivityIntent);
                    };
                }

                mChannelsOverviewList.add(new ChannelListElement(channel, itemClickListener));

                if (channel.getUnreadCount() > 0) {
                    channelsWithUnread++;
                }
                } else {

                ListItem.ItemClickListener itemClickListener;
                if(mForSharing) {
                    itemClickListener = generateItemClickListenerForSharing(channel.getId(), String.format(mBaseActivity.getString(R.string.share_with_someone_question), channel.getPartner().getDisplayName()));
                } else {
                    itemClickListener = view ->{
                        Intent channelActivityIntent = new Intent(getActivity(), ChannelActivity.class);
                        channelActivityIntent.putExtra("CHANNEL", channel);
                        channelActivityIntent.putExtra("CHANNEL_ID", channel.getId());
                        startActivity(channelActivityIntent);
                    };
                }
                mChannelsOverviewList.add(new ChannelListElement(channel, itemClickListener));

                if (channel.getUnreadCount() > 0) {
                    privateMessageChannelsWithUnread++;
                }
            }
        }

        // The badge counts channels with unread messages, not messages. For example, 2 group
        // channels and 1 private chat with unread items set 3 for this tab's position.
        if (mBaseActivity instanceof MainActivity) {
            ((MainActivity) mBaseActivity).setChatsUnreadCount(mViewPagerPosition, channelsWithUnread + privateMessageChannelsWithUnread);
        }

        // Favorites are ordered by Utils.COMPARATOR_MOST_FAVORED and the channels tab by
        // Utils.MOST_RECENT_COMPARATOR; sorting happens after all items are added.
        Collections.sort(mChannelsOverviewList, (mViewPagerPosition == VIEW_PAGER_POSITION_FAVORITES) ? Utils.COMPARATOR_MOST_FAVORED : Utils.MOST_RECENT_COMPARATOR);

        if(mViewPagerPosition == VIEW_PAGER_POSITION_FAVORITES) {
            // The favorites tab runs the adapter's filter with the favorites constraint before the
            // items are set again.
            mChannelListAdapter.getFilter().filter("SEARCH_CONSTRAINT_FILTER_FAVORITES");
        }
        mChannelListAdapter.setListItems(mChannelsOverviewList);

        mChannelListAdapter.notifyDataSetChanged();

        // Only event-driven rebuilds touch the loading and blank-state views; onResume leaves them
        // unchanged.
        if(showList) {
            setLoadingMode(false);
            updateBlankStateDisplay(mChannelListAdapter.getItemCount() == 0);
        }
    }

    public void onEventMainThread(UserStatusEvent event) {
        // Passes the user id and new status from the event to the adapter.
        mChannelListAdapter.updateUserStatus(event.userStatusObject.userId, event.userStatusObject.status);
    }

    public void onEventMainThread(EventSearchChannels event) {
        // On error a toast appears only if the server sent a message; otherwise the error is
        // silent and the list is left unchanged.
        if (event.getError() != null) {
            // inform about result
            if (event.getServerErrorMessage() != null) {
                Toast.makeText(getContext(), event.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // update list
            if(mSearchMode) {
                // Results arriving outside search mode are ignored.
                SearchChannelsResponse searchResultsResponse = event.getResponse();

                // Results mix User and Channel objects; any other type is skipped.
                ArrayList<Object> elements = searchResultsResponse.getResults();
                ArrayList<ChannelListElement> filteredItems = new ArrayList<>();
                for (Object element : elements) {

                    if(element instanceof User) {
                        User user = (User) element;
                        if(user != null) {
                            // The private-message channel id is taken when the item is built, not
                            // when it is tapped.
                            Integer pmChannelId = user.getPmChannelId();
                            ChannelListElement channelListElement = new ChannelListElement(user, view -> {
                                if(pmChannelId != null) {
                                    // existing pm channel
                                    if(mForSharing) {
                                        // For an existing private chat, sharing requires the
                                        // user's can_create_pm permission, and the content is then
                                        // shared into pmChannelId.
                                        checkUserPermissionsAndShowSharingDialog(user.getId(), String.format(mBaseActivity.getString(R.string.share_with_someone_question), user.getDisplayName()), pmChannelId);
                                    } else {
                                        Intent channelActivityIntent = new Intent(getActivity(), ChannelActivity.class);
                                        channelActivityIntent.putExtra("CHANNEL_ID", pmChannelId);
                                        startActivity(channelActivityIntent);
                                    }
                                } else {
                                    // no pm channel existing
                                    if(mForSharing) {
                                        // check if user is allowed to create a pm channel
                                        WelsaBexAPIClient.getInstance().getUser(user.getId(), getUserResponse -> {
                                            if(getUserResponse.getError() == null) {
                                                User retrievedUser = getUserResponse.getResponse();
                                                if(retrievedUser != null && retrievedUser.getPermission("can_create_pm")) {
                                                    // create pm channel
                                                    WelsaBexAPIClient.getInstance().openPrivateMessage(user.getId(), openPrivateMessageResponse -> {
                                                        if (openPrivateMessageResponse.getError() != null) {
                                                            if (openPrivateMessageResponse.getServerErrorMessage() != null) {
                                                                Toast.makeText(getContext(), openPrivateMessageResponse.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                        } else {
                                                            showShareDialog(openPrivateMessageResponse.getResponse().getId(), String.format(mBaseActivity.getString(R.string.share_with_someone_question), user.getDisplayName()));
                                                        }
                                                    }, null);
                                                }
                                            }
                                        });
                                    } else {
                                        // open profile page
                                        Intent profileActivityIntent = new Intent(getActivity(), UserProfileActivity.class);
                                        profileActivityIntent.putExtra("USER_ID", user.getId());
                                        profileActivityIntent.putExtra("SHOW_OPEN_PM_BUTTON", true);
                                        startActivity(profileActivityIntent);
                                    }
                                }
                            });
                            filteredItems.add(channelListElement);
                        }

                    } else if(element instanceof Channel) {
                        Channel channel = (Channel) element;
                        if(channel != null) {
                            ChannelListElement channelListElement = new ChannelListElement(channel, view -> {
                                if(mForSharing) {
                                    // Sharing into a found channel requires can_post_messages on
                                    // that channel.
                                    checkChannelPermissionsAndShowSharingDialog(channel.getId(), String.format(mBaseActivity.getString(R.string.share_with_someone_question), channel.getName()));
                                } else {
                                    Intent channelActivityIntent = new Intent(getActivity(), ChannelActivity.class);
                                    channelActivityIntent.putExtra("CHANNEL", channel);
                                    channelActivityIntent.putExtra("CHANNEL_ID", channel.getId());
                                    startActivity(channelActivityIntent);
                                }
                            });
                            filteredItems.add(channelListElement);
                        }
                    }
                }

                // The adapter gets a new list here, so the next rebuild after search mode ends
                // must call setListItems again, which updateList does.
                mChannelListAdapter.setListItems(filteredItems);
                mChannelListAdapter.notifyDataSetChanged();

                updateBlankStateDisplay(filteredItems.isEmpty());
            }
        }
    }

    /**
     * Handles user search results, which arrive as Member objects and are shown as User items
     * built from them.
     */
    public void onEventMainThread(EventSearchUsers event) {

        // Both results and errors are ignored outside search mode.
        if (mSearchMode) {

            SearchUsersResponse searchUsersResponse;

            if (event.getError() != null) {
                // inform about result
                if (event.getServerErrorMessage() != null) {
                    Toast.makeText(getContext(), event.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // update list
                searchUsersResponse = event.getResponse();
                ArrayList<Member> listElements = searchUsersResponse.getResults();

                ArrayList<ChannelListElement> filteredItems = new ArrayList<>();

                for (int i = 0; i < listElements.size(); i++) {
                    final Member member = listElements.get(i);
                    final Integer pmChannelId = member.getPm();

                    User user = User.fromMember(member);

                    ChannelListElement channelListElement = new ChannelListElement(user, view -> {
                        if (pmChannelId != null) {
                            // existing pm channel
                            if(mForSharing) {
                                // An existing private chat is checked with the channel's
                                // can_post_messages permission, not the user's can_create_pm.
                                checkChannelPermissionsAndShowSharingDialog(pmChannelId, String.format(mBaseActivity.getString(R.string.share_with_someone_question), member.getDisplayName()));
                            } else {
                                Intent channelActivityIntent = new Intent(getActivity(), ChannelActivity.class);
                                channelActivityIntent.putExtra("CHANNEL_ID", pmChannelId);
                                startActivity(channelActivityIntent);
                            }
                        } else {
                            // no pm channel existing
                            if(mForSharing) {
                                // Here the private message is opened as soon as the user lookup
                                // succeeds; the returned user's permissions are not consulted.
                                WelsaBexAPIClient.getInstance().getUser(member.getId(), getUserResponse -> {
                                    if(getUserResponse.getError() == null) {
                                        User retrievedUser = getUserResponse.getResponse();
                                        WelsaBexAPIClient.getInstance().openPrivateMessage(member.getId(), openPrivateMessageResponse -> {
                                            if (openPrivateMessageResponse.getError() != null) {
                                                if (openPrivateMessageResponse.getServerErrorMessage() != null) {
                                                    Toast.makeText(getContext(), openPrivateMessageResponse.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                showShareDialog(openPrivateMessageResponse.getResponse().getId(), String.format(mBaseActivity.getString(R.string.share_with_someone_question), member.getDisplayName()));
                                            }
                                        }, null);
                                    }
                                });
                            } else {
                                // open profile page
                                Intent profileActivityIntent = new Intent(getActivity(), UserProfileActivity.class);
                                // Same profile route as for channel search, keyed by the member's
                                // id.
                                profileActivityIntent.putExtra("USER_ID", member.getId());
                                profileActivityIntent.putExtra("SHOW_OPEN_PM_BUTTON", true);
                                startActivity(profileActivityIntent);
                            }
                        }
                    });
                    filteredItems.add(channelListElement);
                }

                // Replaces the adapter items with the search results and refreshes the blank state
                // from their count.
                mChannelListAdapter.setListItems(filteredItems);
                mChannelListAdapter.notifyDataSetChanged();

                updateBlankStateDisplay(filteredItems.isEmpty());
            }
        }
    }

    /**
     * Acts only when the mode changes. Leaving search mode reapplies the favorites filter if the
     * adapter is showing a subset; the full list comes back on the next updateList.
     */
    public void setSearchMode(boolean searchMode) {
        if (mSearchMode != searchMode) {
            mSearchMode = searchMode;
            if(!searchMode && mChannelListAdapter.isShowingSubsetOfItems()) {
                mChannelListAdapter.getFilter().filter("SEARCH_CONSTRAINT_FILTER_FAVORITES");
            }
        }
    }

    public void scrollToTop()
    {
        // Scrolls only when there is at least one item.
        if(mChannelListAdapter.getItemCount() > 0)
        {
            vRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Wraps the channel permission check so it runs when the list item is tapped.
     */
    private ListItem.ItemClickListener generateItemClickListenerForSharing(int channelId, String message) {
        return view -> checkChannelPermissionsAndShowSharingDialog(channelId, message);
    }

    /**
     * Fetches the channel and offers the share dialog only if it allows posting. A missing channel
     * or permission shows the limited-posting toast; a request error shows nothing.
     */
    private void checkChannelPermissionsAndShowSharingDialog(int channelId, String message) {
        WelsaBexAPIClient.getInstance().getChannel(channelId, getChannelResponse -> {
            if(getChannelResponse.getError() == null) {
                Channel retrievedChannel = getChannelResponse.getResponse();
                if(retrievedChannel != null && retrievedChannel.getPermission("can_post_messages")) {
                    showShareDialog(channelId, message);
                } else {
                    showCantShareDialog();
                }
            }
        });
    }

    /**
     * Permission is checked on the user (can_create_pm), but the share goes into the given
     * channelId.
     */
    private void checkUserPermissionsAndShowSharingDialog(int userId, String message, int channelId) {
        WelsaBexAPIClient.getInstance().getUser(userId, getUserResponse -> {
            if(getUserResponse.getError() == null) {
                User retrievedUser = getUserResponse.getResponse();
                if(retrievedUser != null && retrievedUser.getPermission("can_create_pm")) {
                    showShareDialog(channelId, message);
                } else {
                    showCantShareDialog();
                }
            }
        });
    }

    /**
     * Asks the user to confirm sharing into channelId. OK forwards the shared content to
     * ChannelActivity and finishes the host activity; Cancel only closes the dialog.
     */
    private void showShareDialog(int channelId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            if(mSharedBundle != null) {
                // Set to 1 when the bundle holds neither text nor media; it decides between
                // opening the channel and reporting.
                int nothingToBeShared = 0;
                String sharedText = mSharedBundle.getString("SHARED_TEXT", null);
                Uri sharedMediaUri = mSharedBundle.getParcelable("SHARED_MEDIA_URI");
                String sharedMediaFilePath = mSharedBundle.getString("SHARED_MEDIA_FILE_PATH");
                Intent channelActivityIntent = new Intent(mBaseActivity, ChannelActivity.class);
                channelActivityIntent.putExtra("CHANNEL_ID", channelId);
                // Text takes precedence. For example, a bundle with both SHARED_TEXT and
                // SHARED_MEDIA_URI forwards only the text.
                if(sharedText != null) {
                    channelActivityIntent.putExtra("SHARED_TEXT", sharedText);
                } else if(sharedMediaUri != null || sharedMediaFilePath != null) {
                    // Both media extras are forwarded even when only one is present, so one of
                    // them may be null.
                    channelActivityIntent.putExtra("SHARED_MEDIA_URI", sharedMediaUri);
                    channelActivityIntent.putExtra("SHARED_MEDIA_FILE_PATH", sharedMediaFilePath);
                } else {
                    nothingToBeShared = 1;
                }
                if(nothingToBeShared == 0) {
                    startActivity(channelActivityIntent);
                    // Finishing the host ends the sharing screen once ChannelActivity takes over.
                    mBaseActivity.finish();
                } else {
                    Toast.makeText(mBaseActivity, R.string.nothing_to_be_shared, Toast.LENGTH_SHORT).show();
                    // An empty share is reported to Crashlytics as a non-fatal exception in
                    // addition to the toast.
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Nothing to be shared."));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
        });
        builder.setMessage(message);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showCantShareDialog() {
        // Used when the permission check finds a channel or user that does not allow the share.
        Toast.makeText(getActivity(), R.string.posting_limited, Toast.LENGTH_LONG).show();
    }

    // for loading mode
    public void setLoadingMode(boolean loadingMode) {
        mLoadingMode = loadingMode;
        vRecyclerView.setVisibility(loadingMode ? View.GONE : View.VISIBLE);
        vLoadingProgressbar.setVisibility(loadingMode ? View.VISIBLE : View.GONE);
        vLoadingTextView.setVisibility(loadingMode ? View.VISIBLE : View.GONE);
        if(loadingMode) {
            BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
        }
    }

    // for blank state display
    private void updateBlankStateDisplay(boolean isEmpty) {
        // A non-empty list or loading mode always hides the blank state; the cases below apply
        // only to an empty list.
        if(!isEmpty || mLoadingMode) {
            BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
            return;
        }

        // Search mode wins over tab position when choosing the blank-state message.
        if(mSearchMode) {
            BlankStateDisplayer.showEmptyState(vBlankStateLayout, "EMPTY_SEARCH_RESULTS");
        } else if(mViewPagerPosition == VIEW_PAGER_POSITION_FAVORITES) {
            // The favorites tab never shows a blank state.
            BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
        } else if(mViewPagerPosition == VIEW_PAGER_POSITION_CHANNELS) {
            // On the channels tab, the message shown depends on whether the adapter currently
            // holds any items.
            if(mChannelListAdapter.getItemCount() == 0) {
                BlankStateDisplayer.showEmptyState(vBlankStateLayout, "EMPTY_ROOMS_BECAUSE_NO_ROOMS_ARE_JOINED");
            } else {
                BlankStateDisplayer.showEmptyState(vBlankStateLayout, "EMPTY_ROOMS_BECAUSE_NO_ROOMS_IN_ORG");
            }
        }
    }
}
