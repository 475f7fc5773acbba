package com.welsabex.android.api.events;

import com.welsabex.android.api.models.SearchChannelsResponse;

/**
 * Event indicating that a search channel request was made.
 *
 */
public class EventSearchChannels extends EventResponse<SearchChannelsResponse> {
}
