package com.welsabex.android.autocomplete.model;

import android.text.style.ForegroundColorSpan;

import com.welsabex.android.api.models.Channel;

/**
 * Completion for a channel; the link carries id and slug so the receiver can open the room.
 */
public class RoomMention extends AutoCompletion {
    public final Channel room;

    public RoomMention(Channel room, ForegroundColorSpan span) {
        super(span);
        this.room = room;
        this.span = span;
    }

    @Override
    public CharSequence getFormattedMarkdown() {
        return "["+room.getName()+"](cg://welsabex|room|"+room.getId()+"|/chat/" + room.getSlug() + ")";
    }
}
