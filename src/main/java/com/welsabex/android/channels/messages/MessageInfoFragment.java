/*
 * Shows one channel message in a one-row list, loaded by id from the injected message data source.
 * It also fetches details for each search object found in the message's markdown text. The host
 * activity is stored in onAttach and used for the layout manager, adapter, toasts and finishing.
 * While resumed, the fragment listens on the default EventBus: an update to the shown message
 * rebuilds the list, and deletion of that message closes the screen.
 */
package com.welsabex.android.channels.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.channels.messages.adapters.ChannelMessagesAdapter;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.channels.messages.events.UpdatedMessageEvent;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.mainactivity.events.DeletedMessageEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.event.EventBus;

import in.uncod.android.bypass.Bypass;

import java.util.ArrayList;

import javax.inject.Inject;

public class MessageInfoFragment extends BaseFragment {
    private static final String TAG = "MessageInfoFragment";

    RecyclerView vRecyclerView;

    @Inject
    MessagesDataSource mMessagesDataSource;

    private MessageInfoActivity mActivity;
    private ChannelMessage mChannelMessage;
    private ChannelMessagesAdapter mChannelMessagesAdapter;

    /**
     * Stores the id under MessageInfoActivity.MESSAGE_ID in the arguments, which onCreateView
     * reads back. Arguments survive fragment recreation, unlike constructor parameters.
     */
    public static MessageInfoFragment newInstance(String messageId) {

        Bundle args = new Bundle();

        MessageInfoFragment fragment = new MessageInfoFragment();
        args.putString(MessageInfoActivity.MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    public MessageInfoFragment() {
        super();
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_details, container, false);
        ButterKnife.bind(this, v);
        // Injection has to happen here because the data source is used two lines below.
        WelsaBexApp.getInstance().getAppComponent().inject(this);
        String messageId = getArguments().getString(MessageInfoActivity.MESSAGE_ID);
        mChannelMessage = mMessagesDataSource.getMessageWithId(messageId);

        // A missing message is logged to Crashlytics with its id, the host activity closes, and no
        // view is returned.
        if (mChannelMessage == null) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("mChannelMessage is null, messageId = " + messageId));
            mActivity.finish();
            return null;
        }

        LinearLayoutManager mlayoutManager = new LinearLayoutManager(mActivity);
        vRecyclerView.setLayoutManager(mlayoutManager);
        vRecyclerView.setHasFixedSize(true);

        reconstructRecyclerView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration runs from onResume to onPause, so events arrive only while the fragment is
        // in the foreground. The isRegistered checks keep registering and unregistering from
        // running twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MessageInfoActivity, otherwise this cast throws ClassCastException.
        mActivity = (MessageInfoActivity) context;
    }

    /**
     * Builds a fresh adapter whose list holds only the current message. It parses that message's
     * markdown into search objects for the adapter, then requests each object's details.
     */
    private void reconstructRecyclerView() {
        mChannelMessagesAdapter = new ChannelMessagesAdapter(mActivity);

        ArrayList<Object> messagesWithHeadersArrayList = new ArrayList<>();
        messagesWithHeadersArrayList.add(mChannelMessage);

        mChannelMessagesAdapter.setMessagesWithHeadersArrayList(messagesWithHeadersArrayList);

        Bypass mBypass = new Bypass(mActivity);
        ArrayList<GrapeSearchResult> mArrayListGrapeSearchResults = mBypass.markdownToGrapeSearchObjects(mChannelMessage.getMessageText());
        mChannelMessagesAdapter.setGrapeSearchResults(mArrayListGrapeSearchResults);
        vRecyclerView.setAdapter(mChannelMessagesAdapter);

        for (GrapeSearchResult mSmartCompleteObjectModel : mArrayListGrapeSearchResults) {
            // Sends one request per object. On error the entry is updated by the original id with
            // null; on success it is updated by the id that the response carries.
            WelsaBexAPIClient.getInstance().getGrapeObjectDetail(mSmartCompleteObjectModel.getId(), response -> {
                if (response.getError() != null) {
                    mChannelMessagesAdapter.updateSmartCompleteResultObject(mSmartCompleteObjectModel.getId(), null);
                } else {
                    GrapeSearchResult mGrapeSearchResult = response.getResponse();
                    mChannelMessagesAdapter.updateSmartCompleteResultObject(mGrapeSearchResult.getId(), mGrapeSearchResult);
                }
            }, null);
        }
    }

    //Event Bus
    public void onEventMainThread(UpdatedMessageEvent mEvent) {
        //Rebuild the list only if the updated message is the one shown here

        if (mEvent.channelMessage.getMessageId().equals(mChannelMessage.getMessageId())) {
            // Replaces the stored message and rebuilds the whole list, because the search objects
            // come from the message text and must be parsed again.
            mChannelMessage = mEvent.channelMessage;
            reconstructRecyclerView();
        }

    }

    public void onEventMainThread(DeletedMessageEvent mEvent) {
        //Close the screen if the shown message was deleted

        if (mEvent.messageId.equals(mChannelMessage.getMessageId())) {
            // Tells the user the message was deleted before the host activity closes.
            Toast.makeText(mActivity, R.string.this_message_has_been_deleted, Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }

    }

}
