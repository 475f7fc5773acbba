/*
 * Wraps an updated user as an event. The nested object, parsed from JSON, holds the event time
 * string and the new User model, and its toString prints both.
 */
package com.welsabex.android.mainactivity.events;

import com.welsabex.android.api.models.User;
import com.google.gson.annotations.Expose;

public class UserUpdatedEvent {

    public final UserUpdatedObject userUpdatedObject;

    public UserUpdatedEvent(UserUpdatedObject userUpdatedObject) {
        this.userUpdatedObject = userUpdatedObject;
    }

    public static class UserUpdatedObject {
        @Expose
        public String time;
        @Expose
        public User user;

        @Override
        public String toString() {
            return "UserUpdatedObect{" +
                    "time='" + time + '\'' +
                    ", user=" + user.toString() +
                    '}';
        }
    }
}
