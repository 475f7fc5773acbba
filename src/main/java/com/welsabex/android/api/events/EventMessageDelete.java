package com.welsabex.android.api.events;

/**
 * Event indicating that a message was requested to be deleted.
 */
public class EventMessageDelete extends EventResponse<Object> {
}
