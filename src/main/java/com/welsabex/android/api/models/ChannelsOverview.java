/*
 * Keeps the channel list as a map keyed by channel id and applies incremental changes to it: bulk
 * replace or add, single add or merge, removal, marking read, new-message updates and pin changes.
 * It also remembers the most recently added channel, whose last-message time and id are exposed by
 * getters. The pin-change handler may fetch an unknown channel asynchronously through
 * WelsaBexAPIClient. It posts EventOverviewUpdated on the default EventBus after each change it
 * applies.
 */
package com.welsabex.android.api.models;

import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.EventOverviewUpdated;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.mainactivity.events.ChannelPinUpdatedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelsOverview {
    /**
     * A put with an existing id replaces the earlier entry, so the map holds at most one channel
     * per id.
     */
    private HashMap<Integer,Channel> channelsMap;
    /**
     * This is the channel passed to addChannel, or the last element of the list given to
     * addChannels. removeChannel does not clear it.
     */
    private Channel lastAddedChannel;

    public ChannelsOverview() {
        channelsMap = new HashMap<>();
    }

    /**
     * channelsMap is created lazily inside addChannels. A null list fails there on size().
     */
    public ChannelsOverview(ArrayList<Channel> channels) {
        addChannels(channels);
    }

    /**
     * Clears the map and then re-adds, so lastAddedChannel ends up as the new list's last element,
     * or null if the list is empty.
     */
    public void replace(ArrayList<Channel> channels) {
        if (channelsMap != null) {
            channelsMap.clear();
        }
        addChannels(channels);
    }

     /**
      * Returns a copy in HashMap order, not sorted. It relies on the map existing, which holds
      * after either constructor.
      */
     public ArrayList<Channel> getChannels() {
        return new ArrayList<Channel>(channelsMap.values());
    }

    public Channel getChannel(int channelId) {
         return channelsMap.get(channelId);
    }

    public void addChannels( ArrayList<Channel> channels) {
        if (channelsMap == null) {
            channelsMap = new HashMap<>();
        }

        for( int i = 0; i < channels.size(); i++) {
            channelsMap.put(channels.get(i).getId(), channels.get(i));
        }

        // Example: adding [A(id 3), B(id 5)] stores both channels and sets lastAddedChannel to B.
        // An empty list resets it to null.
        lastAddedChannel = channels.size() > 0 ? channels.get(channels.size() - 1) : null;
    }

    public void addChannel(Channel channel) {
        if (channelsMap == null) {
            channelsMap = new HashMap<>();
        }

        channelsMap.put(channel.getId(), channel);
        lastAddedChannel = channel;
    }

    /**
     * These three getters read lastAddedChannel, not the channel with the newest message. They
     * return null before anything has been added.
     */
    public Long getLastMessageTime() {
        return channelsMap != null && lastAddedChannel != null ? lastAddedChannel.getLastMessageTime() : null;
    }

    public String getLastMessageTimeISO8601() {
        return channelsMap != null  && lastAddedChannel != null ? lastAddedChannel.getLastMessageTimeISO8601() : null;
    }

    public Integer getLastChannelId() {
        return channelsMap != null  && lastAddedChannel != null ? lastAddedChannel.getId() : null;
    }

    /**
     * Matches the message's channel id. The message is applied when its id equals the stored last
     * message's id, or whenever incrementUnreadCount is set, which also bumps the unread count
     * first. Example: with the flag false, stored id "m1" and incoming "m2", nothing changes and
     * the method returns false.
     */
    public boolean updateLastChannelMessage(ChannelMessage channelMessage, boolean incrementUnreadCount) {
        if( channelsMap != null ) {
            for (Channel channel : channelsMap.values()) {
                if (channelMessage.getChannelId() == channel.getId() && (((channel.getLastMessage() != null &&
                                channelMessage.getMessageId().equals(channel.getLastMessage().getMessageId())) ||
                                incrementUnreadCount)))
                {
                    if (incrementUnreadCount) {
                        channel.incrementUnreadCount();
                    }
                    channel.setLastMessageAndLastMessageTime(channelMessage);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A linear scan that returns the first channel whose stored last message has this id, or null.
     * It requires channelsMap to be set.
     */
    public Integer getLastMessageChannelId(String lastMessageId) {
        for( Channel channel : channelsMap.values() ) {
            if( channel.getLastMessage() != null && lastMessageId.equals(channel.getLastMessage().getMessageId())) {
                return channel.getId();
            }
        }
        return null;
    }

    /**
     * Merges into the existing instance through Channel.update rather than replacing it, so
     * references held elsewhere see the change. An unknown id returns false, and callers then fall
     * back to addChannel.
     */
    public boolean updateChannel(Channel channel) {
        if (channelsMap != null && channelsMap.containsKey(channel.getId())) {
            channelsMap.get(channel.getId()).update(channel);
            return true;
        }

        return false;
    }

    /**
     * Removes the entry if present and leaves lastAddedChannel as it is.
     */
    public boolean removeChannel(int channelId) {
        if (channelsMap != null && channelsMap.containsKey(channelId)) {
            channelsMap.remove(channelId);
        }

        return false;
    }

    /**
     * Zeroes the unread count on the stored instance. Unknown ids are ignored.
     */
    public boolean setChannelRead(int channelId) {
        if (channelsMap != null && channelsMap.get(channelId) != null) {
            channelsMap.get(channelId).setUnreadCount(0);
        }

        return false;
    }

    public void updateWithPinChanges(ChannelPinUpdatedEvent.ChannelPinUpdatedObject.Changed[] changeObjects) {
        for (ChannelPinUpdatedEvent.ChannelPinUpdatedObject.Changed changeObject : changeObjects) {
            // A change with a null pin removes the channel. Otherwise the pin count is updated,
            // after fetching the channel when it is not known.
            if (changeObject.pin == null) {
                removeChannel(changeObject.channelId);
                EventBus.getDefault().post(new EventOverviewUpdated());
            } else {
                // The lookup goes through the session context's overview, not directly through
                // this instance's map.
                Channel channel = WelsaBexAPI.getInstance()
                        .getSessionContext()
                        .getChannelsOverview()
                        .getChannel(changeObject.channelId);

                if (channel == null) {
                    // The fetch is asynchronous: the loop moves on, and the event is posted later,
                    // only when the response has no error. The server's channel is stored as
                    // returned, without applying changeObject.pin.
                    WelsaBexAPIClient.getInstance().getChannel(changeObject.channelId, response -> {
                        if (response.getError() == null) {
                            if (!updateChannel(response.getResponse())) {
                                addChannel(response.getResponse());
                            }
                            EventBus.getDefault().post(new EventOverviewUpdated());
                        }
                    });
                } else {
                    channel.setPinCount(changeObject.pin);
                    if (!updateChannel(channel)) {
                        addChannel(channel);
                    }
                    EventBus.getDefault().post(new EventOverviewUpdated());
                }
            }
        }
    }
}
