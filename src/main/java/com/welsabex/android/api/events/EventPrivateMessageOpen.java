package com.welsabex.android.api.events;

import com.welsabex.android.api.models.Channel;

/**
 * Event indicating that a private message channel was requested.
 *
 */
public class EventPrivateMessageOpen extends EventResponse<Channel> {
}
