package com.welsabex.android.api.events;

import com.google.gson.JsonNull;

/**
 * Event indicating that the call was requested to be rejected
 */
public class EventCallReject extends EventResponse<JsonNull> {
}
