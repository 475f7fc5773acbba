package com.welsabex.android.api.events;

import com.welsabex.android.api.models.GrapeCall;

/**
 * Event indicating that data for a call was requested.
 *
 */
public class EventCallGet extends EventResponse<GrapeCall> {
}
