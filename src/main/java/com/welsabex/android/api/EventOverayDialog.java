/*
 * Describes an overlay dialog request that either shows a message or asks for a dismiss; every
 * constructor sets souldDismiss to the inverse of show.
 */
package com.welsabex.android.api;

import com.welsabex.android.WelsaBexApp;

public class EventOverayDialog {

    public boolean show, souldDismiss = false;
    public String message;

    public EventOverayDialog(int stringId) {
        // Looks up the message from a string resource through the app singleton, so the app must
        // be initialized first.
        this(WelsaBexApp.getInstance().getResources().getString(stringId), true);
    }

    public EventOverayDialog(String message) {
        this(message, true);
    }

    public EventOverayDialog(boolean show) {
        this(null, show);
    }

    public EventOverayDialog(String message, boolean show) {
        this.show = show;
        this.souldDismiss = !show;
        this.message = message;
    }
}
