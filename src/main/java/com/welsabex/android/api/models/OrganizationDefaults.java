/*
 * Stores the default visibility for new groups; VISIBILITY_DEFAULT_PUBLIC takes Java's default 0,
 * so a fresh instance reads as public.
 */
package com.welsabex.android.api.models;

public class OrganizationDefaults {
    public static int VISIBILITY_DEFAULT_PUBLIC;
    public static int VISIBILITY_DEFAULT_PRIVATE = 1;

    private int groupsVisibility = VISIBILITY_DEFAULT_PUBLIC;

    public int getGroupsVisibility() {
        return groupsVisibility;
    }

    public void setGroupsVisibility(int groupsVisibility) {
        this.groupsVisibility = groupsVisibility;
    }
}
