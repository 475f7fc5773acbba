package com.welsabex.android.api.events;

import com.welsabex.android.api.models.GrapeCallToken;

/**
 * Event indicating that a token was requested for a call.
 *
 */
public class EventCallToken extends EventResponse<GrapeCallToken> {
}
