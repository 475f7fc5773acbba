/*
 * Wraps a user leaving an organization as an event. Unlike the join event, it carries only the
 * user's id, read from "user", alongside the organization id and time. Both classes override
 * toString, so logging the event shows every field of the nested object.
 */
package com.welsabex.android.mainactivity.events;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserLeftOrganizationEvent {

    public final UserLeftOrganizationObject userLeftOrganizationObject;

    public UserLeftOrganizationEvent(UserLeftOrganizationObject userLeftOrganizationObject) {
        this.userLeftOrganizationObject = userLeftOrganizationObject;
    }

    @Override
    public String toString() {
        return "UserLeftOrganizationEvent{" +
                "userLeftOrganizationObject=" + userLeftOrganizationObject +
                '}';
    }

    public static class UserLeftOrganizationObject {
        @Expose
        public String time;
        @Expose
        @SerializedName("organization")
        public int organizationId;
        @Expose
        @SerializedName("user")
        public int userId;

        @Override
        public String toString() {
            // Only time is quoted, for example time='t', organizationId=3, userId=7.
            return "UserLeftOrganizationObject{" +
                    "time='" + time + '\'' +
                    ", organizationId=" + organizationId +
                    ", userId=" + userId +
                    '}';
        }
    }
}
