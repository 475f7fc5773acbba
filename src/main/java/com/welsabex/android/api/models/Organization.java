/*
 * Holds one organization as OrganizationDeserializer reads it, along with the current user's role
 * and status in it, its custom emoji map, permission flags and group defaults. Two instances are
 * equal when their ids match, whatever their other fields hold.
 */
package com.welsabex.android.api.models;

import java.util.HashMap;

public class Organization {
    /**
     * Role codes compared against userRole; 0 is also what OrganizationDeserializer stores when
     * role is missing, and only the guest code is visible outside the class.
     */
    private static final int USER_ROLE_USER = 0;
    private static final int USER_ROLE_ADMIN = 1;
    public static final int USER_ROLE_GUEST = 3;

    private int id;
    private String subDomain;
    private String name;
    private int userRole = USER_ROLE_USER;
    private int userStatus;
    private String logoUrl;
    private long messageEditTimeout;
    private String supportLink;
    /**
     * Starts empty so callers get a map even when the JSON had no custom_emojis key.
     */
    private HashMap<String, String> customEmojisHashMap = new HashMap<>();
    private OrganizationPermissions permissions;
    private OrganizationDefaults defaults;

    /**
     * Compares ids only; objects of other types, and null, are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Organization) {
            return ((Organization) obj).getId() == this.getId();
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public HashMap<String, String> getCustomEmojisHashMap() {
        return customEmojisHashMap;
    }

    public void setCustomEmojisHashMap(HashMap<String, String> customEmojisHashMap) {
        this.customEmojisHashMap = customEmojisHashMap;
    }

    /**
     * Returns exactly what setMessageEditTimeout stored; OrganizationDeserializer stores 0 when
     * the JSON has no value.
     */
    public long getMessageEditTimeoutSeconds() {
        return messageEditTimeout;
    }

    public void setMessageEditTimeout(long messageEditTimeout) {
        this.messageEditTimeout = messageEditTimeout;
    }

    public String getSupportLink() {
        return supportLink;
    }

    public void setSupportLink(String supportLink) {
        this.supportLink = supportLink;
    }

    /**
     * Returns null both when no permissions object is set and when the name is not one of its
     * keys, so callers must tell null apart from false.
     */
    public Boolean getPermission(String permissionName) {
        if (permissions != null) {
            return permissions.getPermission(permissionName);
        }
        return null;
    }

    public OrganizationPermissions getAllPermissions() {
        return permissions;
    }

    public void setPermissions(OrganizationPermissions permissions) {
        this.permissions = permissions;
    }

    public OrganizationDefaults getDefaults() {
        return defaults;
    }

    public void setDefaults(OrganizationDefaults defaults) {
        this.defaults = defaults;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
}
