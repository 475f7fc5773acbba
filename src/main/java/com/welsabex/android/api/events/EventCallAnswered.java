/*
 * Plain event pairing an answered call's id with its authorId, with no error fields.
 */
package com.welsabex.android.api.events;

public class EventCallAnswered {
    public String callId;
    public Integer authorId;
    public EventCallAnswered(String callId, Integer authorId) {
        this.callId = callId;
        this.authorId = authorId;
    }
}
