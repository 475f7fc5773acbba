/*
 * Wraps a channel, or a user shown as a private-message channel, together with the click listener
 * that the list adapter calls when its row is tapped. It also orders elements by how recent their
 * last message is. The adapter reads the listener back in onBindViewHolder and passes it the row's
 * position.
 */
package com.welsabex.android.mainactivity.channellist;

import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.User;
import com.welsabex.android.joinrooms.adapters.ListItem;

/**
 * Channel Model for the Channel List. Includes click listener
 */

public class ChannelListElement extends Channel implements Comparable<ChannelListElement>{

    private ListItem.ItemClickListener clickListener;

    public ChannelListElement(Channel channel, ListItem.ItemClickListener clickListener) {
        super(channel);
        this.clickListener = clickListener;
    }

    /**
     * Builds a "pm" channel around the user, using their display name as both name and slug.
     */
    public ChannelListElement(User user, ListItem.ItemClickListener clickListener) {
        setType("pm");
        setPartner(user);
        setName(user.getDisplayName());
        setSlug(user.getDisplayName());
        this.clickListener = clickListener;
    }

    /**
     * Orders by last message time, newest first.
     */
    @Override
    public int compareTo(ChannelListElement channelListElement) {

        // A time of 200 against 100 returns -1, so the element with time 200 sorts first. Equal
        // times return 0.
        if (this.getLastMessageTime() > channelListElement.getLastMessageTime()) {
            return -1;
        } else if (this.getLastMessageTime() < channelListElement.getLastMessageTime()) {
            return 1;
        }

        return 0;

    }

    public ListItem.ItemClickListener getClickListener() {
        return clickListener;
    }
}
