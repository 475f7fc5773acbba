package com.welsabex.android.api.events;

import com.welsabex.android.api.models.GetRoomsResponse;

/**
 * Event indicating that rooms were requested
 *
 */
public class EventGetRooms extends EventResponse<GetRoomsResponse> {
}
