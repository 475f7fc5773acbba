package com.welsabex.android.api.events;

import com.google.gson.JsonObject;

/**
 * Event indicating that a call was requested to be answered
 *
 */
public class EventCallAnswer extends EventResponse<JsonObject> {
}
