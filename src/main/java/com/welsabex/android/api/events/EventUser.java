package com.welsabex.android.api.events;

import com.welsabex.android.api.models.User;

/**
 * Event indicating that a user data request was made.
 *
 */
public class EventUser extends EventResponse<User> {
}
