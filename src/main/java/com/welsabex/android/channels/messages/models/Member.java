/*
 * Holds one user as Gson reads it, with only the @Expose fields mapped from their JSON names.
 * Identity is the numeric id alone: equals and hashCode both use it, so two objects with the same
 * id collapse in hash sets and list removal, whatever their names or status.
 */
package com.welsabex.android.channels.messages.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

/**
 * Gson model of one user row in a member list, a user search or a call invitation.
 */
public class Member {
    /**
     * Primitive, so a row without an id reads as 0, and all such rows count as one member.
     */
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("avatar")
    private String avatarUrl;

    /**
     * One of the UserStatusUtils status codes.
     */
    @Expose
    @SerializedName("status")
    private int status;

    /**
     * Id of the private-message channel with this user; null while none exists.
     */
    @Expose
    @SerializedName("pm")
    @Nullable
    private Integer pm;

    /**
     * HTML with the matched part of the name marked, sent with search results only.
     */
    @Expose
    @SerializedName("highlight")
    @Nullable
    private String highlight;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getStatus() {
        return status;
    }

    public Integer getPm() {
        return pm;
    }

    public String getHighlight() {
        return highlight;
    }

    /**
     * Members are equal by id, so a selection kept in a set still matches the fresh objects that
     * a new search returns for the same users.
     */
    @Override
    public boolean equals(Object o) {
        // For example, two objects with id 42 and different display names are equal; null or a
        // non-Member is never equal.
        return o instanceof Member && ((Member) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
