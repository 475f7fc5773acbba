/*
 * Plain event pairing a rejected call's id with its authorId, with no error fields.
 */
package com.welsabex.android.api.events;

public class EventCallRejected {
    public String callId;
    public Integer authorId;
    public EventCallRejected(String callId, Integer authorId) {
        this.callId = callId;
        this.authorId = authorId;
    }
}
