/*
 * Immutable event holding the id of a deleted message and its deletion time as plain strings.
 */
package com.welsabex.android.mainactivity.events;

public class DeletedMessageEvent {

    public final String messageId;
    public final String deletionTime;

    public DeletedMessageEvent(String messageId, String deletionTime) {
        this.messageId = messageId;
        this.deletionTime = deletionTime;
    }
}
