package com.welsabex.android.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Event for change in a user's status, i.e. online/busy/away/in-a-call/etc.
 *
 */
public class UserStatusEvent {

    public final UserStatusObject userStatusObject;

    /**
     * Constructor
     *
     * @param userStatusObject
     */
    public UserStatusEvent(UserStatusObject userStatusObject) {
        this.userStatusObject = userStatusObject;
    }

    /**
     * The user status object.
     */
    public static class UserStatusObject {
        /**
         * The JSON key is "user", so this field must keep the SerializedName to be filled from the
         * payload.
         */
        @SerializedName("user")
        @Expose
        public int userId;
        @Expose
        public int status;

        @Expose
        public String time;

    }
}
