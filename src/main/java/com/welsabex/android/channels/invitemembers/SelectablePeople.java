package com.welsabex.android.channels.invitemembers;

import java.util.HashSet;

/**
 * A screen that keeps the people picked in a people list, so the list's adapter can show each row
 * as checked or not.
 */
public interface SelectablePeople {

    /**
     * Usernames of the people picked so far.
     */
    HashSet<String> getSelectedUsersHashSet();
}
