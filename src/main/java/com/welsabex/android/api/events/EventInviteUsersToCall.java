package com.welsabex.android.api.events;

import com.google.gson.JsonNull;

/**
 * Event indicating that a call was requested to be set up.
 */
public class EventInviteUsersToCall extends EventResponse<JsonNull> {
}
