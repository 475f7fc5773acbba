/*
 * Missed-call event; the false default of manual is always overwritten, since the sole constructor
 * sets it.
 */
package com.welsabex.android.api.events;

public class EventCallMissed {
    public String callId;
    public Integer userId;
    public boolean manual = false;

    public EventCallMissed(String callId, Integer userId, boolean manual) {
        this.callId = callId;
        this.userId = userId;
        this.manual = manual;
    }
}
