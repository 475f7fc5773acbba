/*
 * Holds the four per-message permission flags that Gson reads from a message's "permissions"
 * object. A key missing from the JSON leaves its flag at the Java default, false. ChannelMessage
 * exposes this object only through getPermissions, and that call returns null when the server sent
 * no permissions.
 */
package com.welsabex.android.channels.messages.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelMessagePermissions {
    @Expose
    @SerializedName("can_delete_message")
    private boolean mCanDeleteMessage;
    @Expose
    @SerializedName("can_update_message")
    private boolean mCanUpdateMessage;
    @Expose
    @SerializedName("can_pin_message")
    private boolean mCanPinMessage;
    @Expose
    @SerializedName("can_quote_message")
    private boolean mCanQuoteMessage;

    public boolean canDeleteMessage() {
        return mCanDeleteMessage;
    }

    public void setCanDeleteMessage(boolean canDeleteMessage) {
        mCanDeleteMessage = canDeleteMessage;
    }

    public boolean canUpdateMessage() {
        return mCanUpdateMessage;
    }

    public void setCanUpdateMessage(boolean canUpdateMessage) {
        mCanUpdateMessage = canUpdateMessage;
    }

    public boolean canPinMessage() {
        return mCanPinMessage;
    }

    public void setCanPinMessage(boolean canPinMessage) {
        mCanPinMessage = canPinMessage;
    }

    public boolean canQuoteMessage() {
        return mCanQuoteMessage;
    }

    public void setCanQuoteMessage(boolean canQuoteMessage) {
        mCanQuoteMessage = canQuoteMessage;
    }
}
