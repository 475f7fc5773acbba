/*
 * Shows one channel's messages in a reversed RecyclerView and keeps that list in step with the
 * local message store, the remote history API and EventBus events. setUp reads the channel id and
 * post permission from the arguments and gives the adapter the buffered messages and a batch of
 * cached ones. It then asks the server for history, and scrolling to the far end loads older pages
 * from the server or, when offline, from the database. Every batch passes through
 * addMessagesToAdapterAsync, which splits link attachments into rows of their own, adds day
 * headers, refreshes the adapter and records the oldest and newest times that later history
 * requests start from. Events registered in onStart deliver new, edited, deleted and uploading
 * messages and history responses on the main thread. Read receipts are published for whatever
 * message sits at position 0.
 */
package com.welsabex.android.channels;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.sybenex.uploadservice.UploadServiceCompletedEvent;
import com.sybenex.uploadservice.UploadServiceProgressEvent;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.EndlessRecyclerViewScrollListener;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.ConnectionEstablishedEvent;
import com.welsabex.android.api.events.EventChannelHistory;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.channels.messages.adapters.ChannelMessagesAdapter;
import com.welsabex.android.channels.messages.events.MessageFromBufferDeleted;
import com.welsabex.android.channels.messages.events.NewMessageEvent;
import com.welsabex.android.channels.messages.events.UpdatedMessageEvent;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.channels.messages.models.DayHeaderMessage;
import com.welsabex.android.channels.messages.models.LinkAttachment;
import com.welsabex.android.mainactivity.channellist.BlankStateDisplayer;
import com.welsabex.android.mainactivity.events.DeletedMessageEvent;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelFragment extends BaseFragment {
	private static final String TAG = ChannelFragment.class.getSimpleName();
	/**
	 * Argument keys written by newInstance and read back in setUp, so both sides must use the same
	 * constants.
	 */
	private static final String CHANNEL_ID = "channel_id";
	private static final String PERMISSION_CAN_POST = "permission_can_post";

	/**
	 * Set in onAttach by casting the host context, so attaching to any other activity throws
	 * ClassCastException; it supplies the message data source.
	 */
	private ChannelActivity mActivity;


    /**
     * True while an older page is being fetched from the server (or after a reconnect); the
     * history handler uses it to tag the response as an older or an initial load.
     */
    private boolean isLoadingMoreMessages;
	/**
	 * Both times are recomputed from the adapter after every batch and are null while it holds no
	 * messages; the oldest is the fourth getHistory argument and the offline database cursor when
	 * paging, and the newest is the third getHistory argument after a reconnect.
	 */
	private String timeOfOldestMessageInList;
	private String timeOfNewestMessageInList;
	/**
	 * Message last found at position 0; the scroll listener compares against it so the same
	 * message is not published as read twice in a row.
	 */
	private ChannelMessage mLastMessage;

	int mChannelId;
	boolean mCanPost;

	/**
	 * Package-private so ChannelFragment_ViewBinding can assign them directly when setUp binds the
	 * view.
	 */
	@BindView(R.id.fragment_channel_main_layout)
	RelativeLayout vMainRelativeLayout;

	@BindView(R.id.fragment_recyclerView)
	RecyclerView vRecyclerView;

    @BindView(R.id.loading_more_messages_view)
    View vLoadingMoreMessagesView;

	@BindView(R.id.blank_state_layout)
	View vBlankStateLayout;

	private ChannelMessagesAdapter mChannelMessagesAdapter;

	/**
	 * Storing the values in the arguments bundle lets them survive recreation; a fragment made
	 * with the bare constructor has no arguments, and setUp then throws NullPointerException.
	 */
	public static ChannelFragment newInstance(int channeId, boolean canPost) {
		ChannelFragment f = new ChannelFragment();
		Bundle args = new Bundle();
		args.putInt(CHANNEL_ID, channeId);
		args.putBoolean(PERMISSION_CAN_POST, canPost);
		f.setArguments(args);
		return f;
	}

	/**
	 * The framework needs this public no-argument constructor to recreate the fragment from saved
	 * state.
	 */
	public ChannelFragment() {

	}

	public int getChannelId(){
		return mChannelId;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mActivity = (ChannelActivity) context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Dependencies are injected before onCreateView runs, so setUp can use them.
		WelsaBexApp.getInstance().getAppComponent().inject(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_channel, container, false);
		setUp(v);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs again after every stop, but registration lasts until onDestroy, so the
		// check avoids registering twice; sticky registration also delivers the most recent sticky
		// event of each handled type at once.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		// Because unregistering happens only here, events are still handled while the fragment is
		// stopped.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Binding has to come first because every later step touches the bound views, and the
	 * arguments are read before the queries because they filter by mChannelId.
	 */
	public void setUp(View view) {
		ButterKnife.bind(this, view);
		mChannelId = getArguments().getInt(CHANNEL_ID);
		mCanPost = getArguments().getBoolean(PERMISSION_CAN_POST);

		// use a linear layout manager
		final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
		// Reverse layout puts adapter position 0 at the bottom of the screen, the position that
		// scrollToBottom and the read-receipt code treat as the latest message.
		mLayoutManager.setReverseLayout(true);
		vRecyclerView.setLayoutManager(mLayoutManager);
		vRecyclerView.setHasFixedSize(false);

		// load cached and buffered messages for the adapter
		List<ChannelMessage> cachedMessages = mActivity.getMessagesDataSource().getLast50MessagesInChannelWithId("MESSAGES", mChannelId, null);
		ArrayList<ChannelMessage> bufferedMessages = mActivity.getMessagesDataSource().getAllMessagesInBufferForChannelWithId(mChannelId);

        vRecyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.channel_layout_padding_top));
		mChannelMessagesAdapter = new ChannelMessagesAdapter(mActivity);
		mChannelMessagesAdapter.setBufferMessages(bufferedMessages);
		// Called before setAdapter; the list is filled on the main thread before the view attaches,
		// and onPostExecute's notifyDataSetChanged brings the view up to date.
		addMessagesToAdapterAsync(cachedMessages, Caller.READ_INITIAL_MESSAGES_FROM_DATABASE);
		vRecyclerView.setAdapter(mChannelMessagesAdapter);
		vRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE){
					int firstVisibleItemPositionIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();

					// A receipt is considered only when scrolling stops with position 0 fully
					// visible; a day header there fails the instanceof check and is ignored.
					if (firstVisibleItemPositionIndex == 0 && mChannelMessagesAdapter.messagesSize() > 0) {
						Object item = mChannelMessagesAdapter.getItemAtPosition(firstVisibleItemPositionIndex);
						if (item instanceof ChannelMessage) {
							ChannelMessage newLastMessage = (ChannelMessage) item;
							// Example: returning to the same bottom message publishes nothing,
							// while a newly arrived bottom message publishes once and then becomes
							// mLastMessage.
							if (mLastMessage == null || !mLastMessage.equals(newLastMessage)) {
								WelsaBexAPIClient.getInstance().publishMessageRead(mChannelId, newLastMessage.getMessageId());
							}
							mLastMessage = newLastMessage;
						}
					}
				}
			}
		});
		vRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Page and item count are ignored; each trigger simply asks for the batch before
				// timeOfOldestMessageInList.
				loadMoreMessages();
			}
		});
		// The response arrives later as an EventChannelHistory, which is handled in
		// onEventMainThread.
		WelsaBexAPIClient.getInstance().getHistory(mChannelId, true, null, null);
	}

	private void setLoadingMoreMessages(boolean hasMoreMessages){
		// INVISIBLE keeps the indicator's space in the layout, so the list does not shift when it
		// toggles.
		vLoadingMoreMessagesView.setVisibility(hasMoreMessages ? View.VISIBLE : View.INVISIBLE);
        isLoadingMoreMessages = hasMoreMessages;
	}

	/**
	 * Online, the flag is set and the server reply comes back through the history handler, tagged
	 * as an older load; offline, cached rows are read at once and the flag stays false.
	 */
	private void loadMoreMessages() {
        boolean isNetworkAvailable = Utils.isNetworkAvailable();

	    if (isNetworkAvailable){
            setLoadingMoreMessages(true);
            WelsaBexAPIClient.getInstance().getHistory(mChannelId, true, null, timeOfOldestMessageInList);
        } else {
            List<ChannelMessage> cachedMessages = mActivity.getMessagesDataSource().getLast50MessagesInChannelWithId("MESSAGES", mChannelId, timeOfOldestMessageInList);
            addMessagesToAdapterAsync(cachedMessages, Caller.READ_OLDER_MESSAGES_FROM_DATABASE);
        }
    }

	private void hideBlankStateViews(){
		BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
	}

	private void showBlankStateViews(){
		BlankStateDisplayer.showEmptyState(vBlankStateLayout, mCanPost? "EMPTY_MESSAGES" : "EMPTY_MESSAGES_CANNOT_POST");
	}
    /**
     * Walks backward and inserts at index 0, so the input order is kept. Example: [A with two
     * links, B] becomes [A-link1, A-link0, A, B], and each link row sits just below its parent in
     * list order. Messages without text keep their attachments inline; otherwise the originals
     * passed in lose their attachments.
     */
    private ArrayList<ChannelMessage> separateLinkAttachmentsFromMessages(List<ChannelMessage> channelMessages){
        ArrayList<ChannelMessage> messages = new ArrayList<>();

        for (int i = channelMessages.size() - 1; i >= 0; i--) {
            ChannelMessage channelMessage = channelMessages.get(i);
            messages.add(0, channelMessage);

            if (channelMessage.hasLinkAttachments() && (channelMessage.getMessageText() != null && !channelMessage.getMessageText().isEmpty())){
                if (shouldShowLinkAttachments(channelMessage)){
                    for (int j = 0; j < channelMessage.getLinkAttachments().size(); j++) {
                        LinkAttachment linkAttachment = channelMessage.getLinkAttachments().get(j);
                        messages.add(0, createMessageFromLinkAttachment(channelMessage, linkAttachment, j));
                    }
                }
                channelMessage.setLinkAttachments(null);
            }
        }
        return messages;
    }

    private boolean shouldShowLinkAttachments(ChannelMessage channelMessage){
        return channelMessage.hasLinkAttachments();
    }

    /**
     * The id is the parent id plus "-linkAttachmentId-" plus the index, for example
     * "m42-linkAttachmentId-1"; onPostExecute splits on that marker to get the parent id back, and
     * the row copies the parent's times and author.
     */
    private ChannelMessage createMessageFromLinkAttachment(ChannelMessage channelMessage, LinkAttachment linkAttachment, int j){
        ChannelMessage message = new ChannelMessage();
        message.setMessageId(channelMessage.getMessageId() + "-linkAttachmentId-" + j);
        message.setMessageText(null);
        message.setPlainText(null);
        message.setAuthor(channelMessage.getAuthor());
        message.setChannelId(channelMessage.getChannelId());
        message.setOrganizationId(channelMessage.getOrganizationId());
        message.setTime(channelMessage.getTime());
        message.setUserTime(channelMessage.getUserTime());
        message.setLinkAttachments(Collections.singletonList(linkAttachment));
        return message;
    }

    /**
     * Walks from the last element to the first and compares each message with the one processed
     * just before it (the next index). A header is inserted before its message is inserted at
     * index 0, so it ends up one position after it. Example: [m0, m1] with headers for both gives
     * [m0, h0, m1, h1], which keeps the input order.
     */
    public static ArrayList<Object> constructMessagesWithHeadersArrayList(List<ChannelMessage> channelMessages) {
        // The start time is used only to log how long the build took.
        long mills = System.currentTimeMillis();

        ArrayList<Object> messagesWithHeaders = new ArrayList<>();

        ChannelMessage lastMessage = null;
        for (int i = channelMessages.size() - 1; i >= 0; i--) {
            ChannelMessage currentMessage = channelMessages.get(i);

            DayHeaderMessage newHoursAgoHeader = ChannelMessagesAdapter.needsHeader(currentMessage, lastMessage);
            if (newHoursAgoHeader != null) {
                messagesWithHeaders.add(0, newHoursAgoHeader);
            }
            ChannelMessagesAdapter.determineMessagePlacement(channelMessages, currentMessage, lastMessage, i);
            messagesWithHeaders.add(0, currentMessage);
            lastMessage = currentMessage;
        }

        CLog.i(TAG, "constructMessagesWithHeadersArrayList [" + (System.currentTimeMillis() - mills) + "ms]");

        return messagesWithHeaders;
    }

	/**
	 * Merges the row list on the main thread before the background step, then refreshes the view. The caller constant
	 * only matters once the adapter already has messages; with an empty adapter every caller
	 * replaces the whole list.
	 */
	private void addMessagesToAdapterAsync(final List<ChannelMessage> newChannelMessages, final int caller) {
		CLog.i(TAG, "addMessagesToAdapterAsync called with caller : " + caller);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				CLog.e(TAG, "onPreExecute - caller : " + caller);

                // The size is read before any merge because it decides whether the list is
                // replaced or merged.
                int oldMessageListSize = mChannelMessagesAdapter.messagesSize();

                // This runs on the main thread and strips attachments from the caller's message
                // objects as it goes.
                ArrayList<ChannelMessage> updatedMessages = separateLinkAttachmentsFromMessages(newChannelMessages);

                if (oldMessageListSize == 0) { //First time get's called when messages are empty so cache the messages first.
                    mChannelMessagesAdapter.setMessagesWithHeadersArrayList(constructMessagesWithHeadersArrayList(updatedMessages));
                } else {

                    // The adapter does the merging; an initial database read into an adapter that
                    // already has messages adds nothing.
                    switch (caller) {
                        case Caller.LOAD_OLDER_MESSAGES_FROM_REMOTE:
                        case Caller.READ_OLDER_MESSAGES_FROM_DATABASE:
                        case Caller.LOAD_INITIAL_MESSAGES_FROM_REMOTE:
                            mChannelMessagesAdapter.addMessagesToArrayListAndSet(updatedMessages);
                            break;
                        case Caller.READ_INITIAL_MESSAGES_FROM_DATABASE:
                            CLog.e(TAG,"AAAAAAAH SHOULD NEVER HAPPEN");
                        	break;
                    }
                }
                mChannelMessagesAdapter.notifyDataSetChanged();
			}

			@Override
			protected Void doInBackground(Void... voids) {
                ChannelMessage message;
                Channel activeChannel = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel();
                // If the session's current channel is a different one, the unread count is left
                // alone.
                if (activeChannel.getId() != mChannelId){
                	Log.e(TAG, "THIS SHOULD NEVER HAPPEN: active channel ("+activeChannel.getId()+") is not the one that addMessagesToAdapterAsync() wants to add meassages to ("+mChannelId+"}.");
                	activeChannel = null;
				}
                if (activeChannel != null){
					// Only a real message at position 0 sets the channel's last read time; its
					// time is passed with the data source so the unread count can be refreshed.
					if (mChannelMessagesAdapter.messagesSize() > 0) {
						Object item = mChannelMessagesAdapter.getItemAtPosition(0);
						if (item instanceof ChannelMessage) {
							message = (ChannelMessage) item;
							mLastMessage = message;
							activeChannel.setLastReadTimeAndRefreshChannelUnreadCount(mLastMessage.getTime(), mActivity.getMessagesDataSource());
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				// Once the fragment has been detached, the view updates below are skipped.
				if (isDetached()) {
					return;
				}

				// This clears the loading flag for every caller, which ends both paging and
				// reconnect loads.
				setLoadingMoreMessages(false);
				CLog.i(TAG, "onPostExecute - caller : " + caller);
				mChannelMessagesAdapter.notifyDataSetChanged();
				// Posting to the view's queue defers the empty check until the current main-thread
				// work has finished.
				vRecyclerView.post(() -> {
					if (mChannelMessagesAdapter.messagesSize() == 0) {
						showBlankStateViews();
					}
				});
				ChannelMessage oldestMessage = mChannelMessagesAdapter.getOldestMessageInList();
				timeOfOldestMessageInList = oldestMessage == null ? null : oldestMessage.getTime();

				ChannelMessage newestMessage = mChannelMessagesAdapter.getNewestMessageInList();
				timeOfNewestMessageInList = newestMessage == null ? null : newestMessage.getTime();

				if (mChannelMessagesAdapter.messagesSize() > 0) {
					Object item = mChannelMessagesAdapter.getItemAtPosition(0);
					if (item instanceof ChannelMessage) {
						mLastMessage = (ChannelMessage) item;

						String messageIdToPublish = mLastMessage.getMessageId();

						// A synthetic link row at the bottom would publish an id the parent does
						// not have, so the suffix is cut off; "m42-linkAttachmentId-0" becomes
						// "m42".
						if (mLastMessage.getMessageId().contains("linkAttachmentId")) {
							messageIdToPublish = mLastMessage.getMessageId().split("-linkAttachmentId-")[0];

						}
						WelsaBexAPIClient.getInstance().publishMessageRead(mChannelId, messageIdToPublish);
					}
				}
			}
		}.execute();
	}

	/**
	 * Setting the flag tags the reply as an older-page load; when the adapter already has
	 * messages, that takes the same merge path as an initial load.
	 */
	public void onEventMainThread(ConnectionEstablishedEvent event) {
		CLog.e(TAG, "ConnectionEstablishedEvent - reloading history");

		setLoadingMoreMessages(true);
		WelsaBexAPIClient.getInstance().getHistory(mChannelId, true, timeOfNewestMessageInList, null);
	}

	public void onEventMainThread(MessageFromBufferDeleted event) {
		mChannelMessagesAdapter.deleteMessageFromBuffer(event.channelMessage);
	}

	public void onEventMainThread(NewMessageEvent event) {
		// Events for other channels are dropped.
		if (event.message.getChannelId() != mChannelId)
			return;

		// Server messages join the main list and become the receipt target; other messages go to
		// the buffer and leave mLastMessage as it was, so the earlier message is published again.
		if (event.fromServer) {
			mChannelMessagesAdapter.appendChannelMessageToListOfMessages(event.message);
			mLastMessage = event.message;
		} else{
			mChannelMessagesAdapter.addChannelMessageToBuffer(event.message);
		}
		hideBlankStateViews();
		mChannelMessagesAdapter.notifyDataSetChanged();

		// A receipt is sent only while the app is in the foreground and a message id is known.
		if (mLastMessage != null && mLastMessage.getMessageId() != null && WelsaBexApp.isAppInForeground()) {
			WelsaBexAPIClient.getInstance().publishMessageRead(mChannelId, mLastMessage.getMessageId());
		}
	}

	/**
	 * There is no channel check here: the message is removed, and then every link row the adapter
	 * reports for that id is removed too.
	 */
	public void onEventMainThread(DeletedMessageEvent event) {
		mChannelMessagesAdapter.removeChannelMessageFromListOfMessages(event.messageId, event.deletionTime);

		for (String linkAttachmentId : mChannelMessagesAdapter.getAllLinkAttachmentIds(event.messageId)) {
			mChannelMessagesAdapter.removeChannelMessageFromListOfMessages(linkAttachmentId, event.deletionTime);
		}
	}

	public void onEventMainThread(UpdatedMessageEvent event) {
		if (event.channelMessage.getChannelId() != mChannelId)
			return;
		mChannelMessagesAdapter.updateChannelMessageInListOfMessages(event.channelMessage);
	}

	public void onEventMainThread(UploadServiceProgressEvent event) {
		// Progress is matched by client-side message id, with no channel filter.
		mChannelMessagesAdapter.updateChannelMessageInListOfMessagesWithClientSideId(event.getClientSideMessageId(), event.getProgress());
	}

	public void onEventMainThread(UploadServiceCompletedEvent event) {
		// Successful completions change nothing in this handler.
		if (!event.isCompletedSuccessfully()) {
			mChannelMessagesAdapter.updateChannelMessageInListOfMessagesWithClientSideIdBecauseOfFailure(event.getClientSideMessageId());
		}
	}

	public void onEventMainThread(EventChannelHistory event) {
		// On error, the server's message is shown when one is present and the loading flag is
		// cleared, so paging can be tried again.
		if (event.getError() != null) {
			if (event.getServerErrorMessage() != null){
				Toast.makeText(getActivity(), event.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			event.getError().printStackTrace();
			setLoadingMoreMessages(false);
		} else {

			ArrayList<ChannelMessage> messagesFromAPI = event.getResponse();
			// A reply for another channel is recognised by its first message and ignored; an empty
			// reply passes this check.
			if (messagesFromAPI.size() > 0 && mChannelId != messagesFromAPI.get(0).getChannelId()) {
				return;
			}
			ArrayList<ChannelMessage> usableMessages = new ArrayList<>();
			// Store messages from server in the local database
			for (ChannelMessage message : messagesFromAPI) {
				if (!message.isDeleted()) {
					usableMessages.add(message);
				}
				// Every message, deleted ones included, is written to the local store, but only
				// messages that are not deleted reach the list.
				mActivity.getMessagesDataSource().insertMessageAsync(message, "MESSAGES");
			}

            if (usableMessages.size() > 0) {
                hideBlankStateViews();
                if (usableMessages.size() > 50) {
                	List<ChannelMessage> messagesToSend = usableMessages.subList(0, usableMessages.size() - 1);
					if (isLoadingMoreMessages) {
						addMessagesToAdapterAsync(messagesToSend, Caller.LOAD_OLDER_MESSAGES_FROM_REMOTE);
					} else {
						addMessagesToAdapterAsync(messagesToSend, Caller.LOAD_INITIAL_MESSAGES_FROM_REMOTE);
					}
				} else {
                    if (isLoadingMoreMessages) {
						addMessagesToAdapterAsync(usableMessages, Caller.LOAD_OLDER_MESSAGES_FROM_REMOTE);
					} else {
						addMessagesToAdapterAsync(usableMessages, Caller.LOAD_INITIAL_MESSAGES_FROM_REMOTE);
					}
                }
			} else if (mChannelMessagesAdapter.messagesSize() == 0) {
				showBlankStateViews();
			} else if (mChannelMessagesAdapter.messagesSize() > 0) {
				setLoadingMoreMessages(false);
			}
		}
	}

	public void scrollToBottom() {
		// Because the layout is reversed, position 0 is the bottom, where the latest message sits.
		vRecyclerView.scrollToPosition(0);
	}

	/**
	 * Tags telling addMessagesToAdapterAsync where a batch came from; they only matter when the
	 * adapter already holds messages, and they also appear in log lines.
	 */
	private class Caller {
		private static final int READ_INITIAL_MESSAGES_FROM_DATABASE = 0;
		private static final int READ_OLDER_MESSAGES_FROM_DATABASE = 1;
		private static final int LOAD_INITIAL_MESSAGES_FROM_REMOTE = 2;
		private static final int LOAD_OLDER_MESSAGES_FROM_REMOTE = 3;
	}

}
