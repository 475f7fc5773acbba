/*
 * Maps a numeric status code to a badge: two codes show a drawable, and every other value hides
 * the view.
 */
package com.welsabex.android.utils;

import android.view.View;

import com.welsabex.android.R;

/**
 * The user status codes the server sends in user, member and user.status payloads, and how a
 * status badge shows them.
 */
public class UserStatusUtils {

    /** Online. 0 means offline and -1 that the server sent no status. */
    public static final int STATUS_ONLINE = 1;
    /** Online and taking part in a call. */
    public static final int STATUS_IN_CALL = 8;

    private UserStatusUtils() {
        throw new AssertionError();
    }

    /**
     * Shows the badge for a user who is online or in a call, and hides it for an offline user or
     * an unknown status.
     */
    public static void setUserStatusIcon(View statusIcon, int status) {
        // Only exact matches show a badge; 0, -1 or any code not listed here reaches the else
        // branch.
        if (status == STATUS_ONLINE) {
            statusIcon.setBackgroundResource(R.drawable.user_status_online);
            statusIcon.setVisibility(View.VISIBLE);
        } else if (status == STATUS_IN_CALL) {
            statusIcon.setBackgroundResource(R.drawable.user_status_in_call);
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden badge takes up no space in the layout.
            statusIcon.setVisibility(View.GONE);
        }
    }
}
