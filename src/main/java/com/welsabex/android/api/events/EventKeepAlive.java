package com.welsabex.android.api.events;

import com.google.gson.JsonObject;

/**
 * Event indicating that the source was requested to be kept alive.
 *
 */
public class EventKeepAlive extends EventResponse<JsonObject> {
}
