/*
 * A read-only user summary parsed by Gson from JSON: id, display name, first name and avatar,
 * exposed only through getters.
 */
package com.welsabex.android.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserData {

    /**
     * Gson sets these private fields by reflection, so no setters or constructor are needed.
     */
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("avatar")
    private String avatarUrl;

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
