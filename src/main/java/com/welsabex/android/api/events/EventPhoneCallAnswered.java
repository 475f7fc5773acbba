package com.welsabex.android.api.events;

/**
 * Event indicating that an incoming phone call has been answered
 *
 */
public class EventPhoneCallAnswered {

    /**
     * Constructor
     */
    public EventPhoneCallAnswered() {
    }
}
