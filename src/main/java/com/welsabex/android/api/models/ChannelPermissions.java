/*
 * Holds a channel's per-action permission flags as a map from string keys to booleans, with every
 * known key defaulting to true. It implements Parcelable so the flags can be passed through
 * Android Parcels. Lookups through getPermission and permissionForKey treat a missing key as
 * allowed. The parcel form is a fixed-order array of eleven booleans, so writeToParcel and the
 * Parcel constructor must list the keys in the same order.
 */
package com.welsabex.android.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelPermissions implements Parcelable {

    public static final String CAN_DELETE_CHANNEL = "can_delete_channel";
    public static final String CAN_EDIT_CHANNEL = "can_edit_channel";
    public static final String CAN_INVITE_MEMBERS = "can_invite_members";
    public static final String CAN_LEAVE_CHANNEL = "can_leave_channel";
    public static final String CAN_POST_MESSAGES = "can_post_messages";
    public static final String CAN_REMOVE_MEMBERS = "can_remove_members";
    public static final String CAN_INVITE_GUESTS = "can_invite_guests";
    public static final String CAN_SEE_MEMBERSLIST = "can_see_members_list";
    public static final String CAN_START_VIDEOCONFERENCE = "can_start_videoconference";
    public static final String CAN_ADD_USERS_TO_CALL = "can_add_users_to_call";
    public static final String CAN_DELETE_ANY_MESSAGE = "can_delete_any_message";
    /**
     * ChannelDeserializer copies only the keys returned by getPermissionKeys on a fresh instance.
     * A key added to both constructors therefore also extends the JSON mapping.
     */
    private HashMap<String, Boolean> permissionMap;

    public ChannelPermissions() {
        permissionMap = new HashMap<>();
        permissionMap.put(CAN_DELETE_CHANNEL, true);
        permissionMap.put(CAN_EDIT_CHANNEL, true);
        permissionMap.put(CAN_INVITE_MEMBERS, true);
        permissionMap.put(CAN_LEAVE_CHANNEL, true);
        permissionMap.put(CAN_POST_MESSAGES, true);
        permissionMap.put(CAN_REMOVE_MEMBERS, true);
        permissionMap.put(CAN_INVITE_GUESTS, true);
        permissionMap.put(CAN_SEE_MEMBERSLIST, true);
        permissionMap.put(CAN_ADD_USERS_TO_CALL, true);
        permissionMap.put(CAN_DELETE_ANY_MESSAGE, true);
        permissionMap.put(CAN_START_VIDEOCONFERENCE, true);
    }

    /**
     * Returns the stored value, or true for a key that was never put, so unknown permissions are
     * granted.
     */
    public boolean getPermission(String permissionKey) {
       if( permissionMap != null && permissionMap.containsKey(permissionKey)) {
           return permissionMap.get(permissionKey);
       }
       return true;  // Default is true
    }

    /**
     * Accepts any key, including ones outside the constants. A new key then appears in
     * getPermissionKeys and in JSON output, but not in the parcel.
     */
    public void setPermission(String permissionKey, Boolean value) {
        permissionMap.put(permissionKey, value);
    }

    /**
     * Returns a copy of the key set, so callers can modify the map while iterating. The order
     * follows HashMap iteration and is not fixed.
     */
    public ArrayList<String> getPermissionKeys() {
        return new ArrayList<>(permissionMap.keySet());
    }

    /** For Parcelable **/

    protected ChannelPermissions(Parcel in) {
        // The length 11 must match the array written by writeToParcel, because readBooleanArray
        // expects the same size. Index i maps to the i-th key in that list.
        boolean[] data = new boolean[11];
        in.readBooleanArray(data);
        permissionMap = new HashMap<>();
        permissionMap.put(CAN_DELETE_CHANNEL, data[0]);
        permissionMap.put(CAN_EDIT_CHANNEL, data[1]);
        permissionMap.put(CAN_INVITE_MEMBERS, data[2]);
        permissionMap.put(CAN_LEAVE_CHANNEL, data[3]);
        permissionMap.put(CAN_POST_MESSAGES, data[4]);
        permissionMap.put(CAN_REMOVE_MEMBERS, data[5]);
        permissionMap.put(CAN_INVITE_GUESTS, data[6]);
        permissionMap.put(CAN_SEE_MEMBERSLIST, data[7]);
        permissionMap.put(CAN_ADD_USERS_TO_CALL, data[8]);
        permissionMap.put(CAN_DELETE_ANY_MESSAGE, data[9]);
        permissionMap.put(CAN_START_VIDEOCONFERENCE, data[10]);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the array indices that the Parcel constructor reads back. Only
        // these eleven keys are written.
        dest.writeBooleanArray(new boolean[] {permissionForKey(CAN_DELETE_CHANNEL),
                permissionForKey(CAN_EDIT_CHANNEL),
                permissionForKey(CAN_INVITE_MEMBERS),
                permissionForKey(CAN_LEAVE_CHANNEL),
                permissionForKey(CAN_POST_MESSAGES),
                permissionForKey(CAN_REMOVE_MEMBERS),
                permissionForKey(CAN_INVITE_GUESTS),
                permissionForKey(CAN_SEE_MEMBERSLIST),
                permissionForKey(CAN_ADD_USERS_TO_CALL),
                permissionForKey(CAN_DELETE_ANY_MESSAGE),
                permissionForKey(CAN_START_VIDEOCONFERENCE)
        });
    }

    /**
     * Unboxes safely for the parcel array: a missing or null entry is written as true, matching
     * getPermission's default.
     */
    private boolean permissionForKey(String key) {
        Boolean permission = permissionMap.get(key);
        return (permission == null) ? true : permission;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable contract uses this factory to rebuild instances through the protected
     * Parcel constructor.
     */
    public static final Creator<ChannelPermissions> CREATOR = new Creator<ChannelPermissions>() {
        @Override
        public ChannelPermissions createFromParcel(Parcel in) {
            return new ChannelPermissions(in);
        }

        @Override
        public ChannelPermissions[] newArray(int size) {
            return new ChannelPermissions[size];
        }
    };
}
