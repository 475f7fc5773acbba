package com.welsabex.android.api.events;

import com.welsabex.android.api.models.Channel;

/**
 * Event indicating that data for a channel was requested.
 *
 */
public class EventChannel extends EventResponse<Channel> {
}
