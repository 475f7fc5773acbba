/*
 * Holds a user's feature permissions as named Boolean flags, starting from a default set that
 * parsing can then override.
 */
package com.welsabex.android.api.models;

import java.util.ArrayList;
import java.util.HashMap;

public class UserPermissions {

    public static final String CAN_CREATE_PM = "can_create_pm";

    private HashMap<String, Boolean> permissionMap;

    /**
     * Every new instance holds CAN_CREATE_PM as true. That key set also decides which keys
     * UserDeserializer reads from JSON.
     */
    public UserPermissions() {
        permissionMap = new HashMap<>();
        // DEFAULT STATE
        permissionMap.put(UserPermissions.CAN_CREATE_PM, true);
    }

    /**
     * Returns null for keys never set, which callers can tell apart from an explicit false.
     */
    public Boolean getPermission(String permissionKey) {
        if (permissionMap != null && permissionMap.containsKey(permissionKey)) {
            return permissionMap.get(permissionKey);
        }
        return null;
    }

    public void setPermission(String permissionKey, Boolean value) {
        permissionMap.put(permissionKey, value);
    }

    /**
     * Returns a copy, so callers can change the list without touching the map. Order follows the
     * HashMap and is unspecified.
     */
    public ArrayList<String> getPermissionKeys() {
        return new ArrayList<>(permissionMap.keySet());
    }

}
