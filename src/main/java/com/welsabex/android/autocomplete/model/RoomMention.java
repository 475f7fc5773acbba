package com.welsabex.android.autocomplete.model;

import android.text.style.ForegroundColorSpan;

import com.welsabex.android.api.models.Channel;

/**
 * Completion for a channel; the link carries id and slug so the receiver can open the room.
 */
public class RoomMention extends AutoCompletion {
    public final Channel room;

    /**
     * Shadows the inherited span; both are set to the same object, so either reads the same value.
     */
    public ForegroundColorSpan span;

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
