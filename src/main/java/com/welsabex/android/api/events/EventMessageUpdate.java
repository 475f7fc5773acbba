package com.welsabex.android.api.events;

/**
 * Event indicating that a message was requested to be updated.
 */
public class EventMessageUpdate extends EventResponse<Object> {
}
