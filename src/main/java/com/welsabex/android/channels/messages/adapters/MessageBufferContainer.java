/*
 * Keeps channel messages in list order next to a set of their client-side ids, so contains(id) is
 * a hash lookup rather than a list scan. Every add, remove and clear updates both together.
 */
package com.welsabex.android.channels.messages.adapters;

import com.welsabex.android.channels.messages.models.ChannelMessage;

import java.util.ArrayList;
import java.util.HashSet;

public class MessageBufferContainer {

    private final ArrayList<ChannelMessage> mChannelMessagesArrayList = new ArrayList<>();
    /**
     * Holds only non-null client-side ids. If two messages share an id, removing either one drops
     * that id from the set.
     */
    private final HashSet<String> messageIdsHashSet = new HashSet<>();

    public int size() {
        return mChannelMessagesArrayList.size();
    }

    public ChannelMessage getItemAtIndex(int position) {
        return mChannelMessagesArrayList.get(position);
    }

    /**
     * Matches client-side ids, not server message ids.
     */
    public boolean contains(String id) {
        return messageIdsHashSet.contains(id);
    }

    public void addItemAtIndex(int position, ChannelMessage message) {
        mChannelMessagesArrayList.add(position, message);
        if (message.getClientSideMessageId() != null) {
            messageIdsHashSet.add(message.getClientSideMessageId());
        }
    }

    public void removeItemAtIndex(int position) {
        ChannelMessage removedItem = mChannelMessagesArrayList.remove(position);
        if (removedItem.getClientSideMessageId() != null) {
            messageIdsHashSet.remove(removedItem.getClientSideMessageId());
        }
    }

    public void clear() {
        messageIdsHashSet.clear();
        mChannelMessagesArrayList.clear();
    }
}
