package com.welsabex.android.api.events;

/**
 * Event indicating that a read receipt was received for a message.
 *
 */

public class EventMessageReadPublished extends EventResponse<String> {
}
