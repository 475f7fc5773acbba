package com.welsabex.android.api.events;

import com.welsabex.android.channels.messages.models.ListMemberResponse;

/**
 * Event indicating that list members for a channel were requested.
 *
 */
public class EventListMember extends EventResponse<ListMemberResponse> {
}
