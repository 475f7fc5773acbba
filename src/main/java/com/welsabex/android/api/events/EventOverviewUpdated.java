package com.welsabex.android.api.events;

import com.welsabex.android.api.models.ChannelsOverviewResponse;

/**
 * Event indicating that a list of channels was received.
 *
 */
public class EventOverviewUpdated extends EventResponse<ChannelsOverviewResponse> {
}
