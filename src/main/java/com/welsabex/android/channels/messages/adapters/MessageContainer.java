/*
 * Holds a mixed list of channel messages and other objects, plus a set of the message ids of the
 * ChannelMessage items among them. Each mutation keeps the set in step with the list; non-message
 * items only shift positions.
 */
package com.welsabex.android.channels.messages.adapters;

import com.welsabex.android.channels.messages.models.ChannelMessage;

import java.util.ArrayList;
import java.util.HashSet;

public class MessageContainer {

    /**
     * Not final, because setMessagesWithHeadersArrayList swaps in the caller's list itself.
     */
    private ArrayList<Object> messagesWithHeadersArrayList = new ArrayList<>();
    private final HashSet<String> messageIdsHashSet = new HashSet<>();

    public int size() {
        return messagesWithHeadersArrayList.size();
    }

    public Object getItemAtIndex(int position) {
        return messagesWithHeadersArrayList.get(position);
    }

    /**
     * Only ids of ChannelMessage items are in the set, so other kinds of item never match.
     */
    public boolean contains(String id) {
        return messageIdsHashSet.contains(id);
    }

    public void addItemAtIndex(int position, Object item) {
        messagesWithHeadersArrayList.add(position, item);
        if (item instanceof ChannelMessage) {
            ChannelMessage message = (ChannelMessage) item;
            if (message.getMessageId() != null) {
                messageIdsHashSet.add(message.getMessageId());
            }
        }
    }

    public void removeItemAtIndex(int position) {
        Object removedItem = messagesWithHeadersArrayList.remove(position);
        if (removedItem instanceof ChannelMessage) {
            ChannelMessage message = (ChannelMessage) removedItem;
            if (message.getMessageId() != null) {
                messageIdsHashSet.remove(message.getMessageId());
            }
        }
    }

    /**
     * Example: replacing message A with message B at position 3 removes A's id and adds B's.
     * Replacing A with a non-message item only removes A's id.
     */
    public void replaceItemAtIndex(int position, Object item) {
        Object replacedItem = messagesWithHeadersArrayList.set(position, item);
        if (replacedItem instanceof ChannelMessage) {
            ChannelMessage message = (ChannelMessage) replacedItem;
            if (message.getMessageId() != null) {
                messageIdsHashSet.remove(message.getMessageId());
            }
        }

        if (item instanceof ChannelMessage) {
            ChannelMessage message = (ChannelMessage) item;
            if (message.getMessageId() != null) {
                messageIdsHashSet.add(message.getMessageId());
            }
        }
    }

    /**
     * Returns the live list. Changes made through it skip the id set, so contains can then
     * disagree with the list.
     */
    public ArrayList<Object> getArrayList() {
        return messagesWithHeadersArrayList;
    }

    /**
     * Adopts the given list by reference and rebuilds the set from it. Unlike addItemAtIndex, it
     * adds message ids without a null check.
     */
    public void setMessagesWithHeadersArrayList(ArrayList<Object> messagesWithHeadersArrayList) {
        this.messagesWithHeadersArrayList = messagesWithHeadersArrayList;
        messageIdsHashSet.clear();
        for (Object object : messagesWithHeadersArrayList) {
            if (object instanceof ChannelMessage) {
                ChannelMessage message = (ChannelMessage) object;
                messageIdsHashSet.add(message.getMessageId());
            }
        }

    }
}
