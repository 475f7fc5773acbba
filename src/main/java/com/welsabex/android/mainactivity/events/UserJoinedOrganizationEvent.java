/*
 * Wraps a user joining an organization as an event. The nested object is parsed from JSON and
 * takes the organization id from "organization" along with the full User model. Both classes
 * override toString, and the outer string embeds the inner one, so logging the event shows every
 * field.
 */
package com.welsabex.android.mainactivity.events;

import com.welsabex.android.api.models.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserJoinedOrganizationEvent {

    public final UserJoinedOrganizationObject userJoinedOrganizationObject;

    public UserJoinedOrganizationEvent(UserJoinedOrganizationObject userJoinedOrganizationObject) {
        this.userJoinedOrganizationObject = userJoinedOrganizationObject;
    }

    @Override
    public String toString() {
        return "UserJoinedOrganizationEvent{" +
                "userJoinedOrganizationObject=" + userJoinedOrganizationObject +
                '}';
    }

    public static class UserJoinedOrganizationObject {
        @Expose
        public String time;
        @Expose
        @SerializedName("organization")
        public int organizationId;
        @Expose
        public User user;

        @Override
        public String toString() {
            // A null user prints as "null" here, because string concatenation handles null.
            return "UserJoinedOrganizationObject{" +
                    "time='" + time + '\'' +
                    ", organizationId=" + organizationId +
                    ", user=" + user +
                    '}';
        }
    }
}
