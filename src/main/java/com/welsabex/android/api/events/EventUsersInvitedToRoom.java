package com.welsabex.android.api.events;

/**
 * Event indicating that a user was requested to be invited to a room.
 */
public class EventUsersInvitedToRoom extends EventResponse<Object> {
}
