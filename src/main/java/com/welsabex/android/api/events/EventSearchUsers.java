package com.welsabex.android.api.events;

import com.welsabex.android.api.retrofit.SearchUsersResponse;

/**
 * Event indicating that a search users request was made.
 *
 */
public class EventSearchUsers extends EventResponse<SearchUsersResponse> {
}
