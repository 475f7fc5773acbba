package com.welsabex.android.api.events;

import com.google.gson.JsonObject;

/**
 * Event indicating that a call was requested to be started, generally called when the line is ringing and an invitation
 * has been sent.
 *
 */
public class EventCallCalling extends EventResponse<JsonObject> {
}
