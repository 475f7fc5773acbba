package com.welsabex.android.api.events;

/**
 * Event indicating that a phone ring was requested to be cancelled
 *
 */
public class EventEndPhoneRinging {

    /**
     * Constructor
     */
    public EventEndPhoneRinging() {
    }
}
