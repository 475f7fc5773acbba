package com.welsabex.android.api.events;

import com.welsabex.android.api.models.GrapeCall;

/**
 * Event indicating that all calls for the user were fetched.
 *
 */
public class EventCallGetAllCalls extends EventResponse<GrapeCall[]> {
}
