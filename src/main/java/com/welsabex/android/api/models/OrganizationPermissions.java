/*
 * Keeps a map from permission name to Boolean, seeded with nine named permissions all set to
 * false. OrganizationDeserializer walks getPermissionKeys to decide which JSON keys to read and
 * write, so the seeded set defines what gets parsed.
 */
package com.welsabex.android.api.models;

import java.util.ArrayList;
import java.util.HashMap;

public class OrganizationPermissions {
    public static final String CAN_INVITE_MEMBERS = "can_invite_members";
    public static final String CAN_MANAGE_MEMBERS = "can_manage_members";
    public static final String CAN_VIEW_ORGANIZATION_SETTINGS = "can_view_organization_settings";
    public static final String CAN_ADD_INTEGRATION = "can_add_integration";
    public static final String CAN_USE_GRAPESEARCH = "can_use_grapesearch";
    public static final String CAN_CREATE_ROOM = "can_create_room";
    public static final String CAN_CREATE_PM_GUEST = "can_create_pm_guest";
    public static final String CAN_CREATE_PM_USER = "can_create_pm_user";
    public static final String CAN_SWITCH_ORGANIZATION = "can_switch_organization";

    private HashMap<String, Boolean> permissionMap = new HashMap<>();

    public OrganizationPermissions() {
        permissionMap.put(CAN_INVITE_MEMBERS, false);
        permissionMap.put(CAN_MANAGE_MEMBERS, false);
        permissionMap.put(CAN_VIEW_ORGANIZATION_SETTINGS, false);
        permissionMap.put(CAN_ADD_INTEGRATION, false);
        permissionMap.put(CAN_USE_GRAPESEARCH, false);
        permissionMap.put(CAN_CREATE_ROOM, false);
        permissionMap.put(CAN_CREATE_PM_GUEST, false);
        permissionMap.put(CAN_CREATE_PM_USER, false);
        permissionMap.put(CAN_SWITCH_ORGANIZATION, false);
    }

    /**
     * Returns null for a name the map does not hold; a seeded name returns its stored value, which
     * is false until set.
     */
    public Boolean getPermission(String permissionName) {
        if (permissionMap != null && permissionMap.containsKey(permissionName)) {
            return permissionMap.get(permissionName);
        }
        return null;
    }

    /**
     * Accepts any name, and a new name then appears among the keys getPermissionKeys returns.
     */
    public void setPermission(String permissionName, Boolean permissionValue) {
        permissionMap.put(permissionName, permissionValue);
    }

    /**
     * Returns a fresh list, so changing it does not touch the map; HashMap gives the keys no fixed
     * order.
     */
    public ArrayList<String> getPermissionKeys() {
        return new ArrayList<>(permissionMap.keySet());
    }
}
