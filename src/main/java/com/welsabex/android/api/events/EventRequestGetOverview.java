package com.welsabex.android.api.events;

/**
 * Event indicating that the requested user's overview should be retrieved.
 *
 */
public class EventRequestGetOverview {

    /**
     * Constructor
     */
    public EventRequestGetOverview() {
    }
}
