/*
 * Holds a message text and its attachment list in final fields. The getters return the same list
 * object passed in, so changes made to that list after construction are visible through
 * getAttachments.
 */
package com.welsabex.android.channels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SendMessageData {
    private final String mMessageText;
    private final ArrayList<HashMap<String, Serializable>> mAttachments;

    public SendMessageData(String messageText, ArrayList<HashMap<String, Serializable>> attachments) {
        mMessageText = messageText;
        mAttachments = attachments;
    }

    /**
     * Get message text
     * @return  Message text
     */
    public String getMessageText() {
        return mMessageText;
    }

    /**
     * Get attachments JSON
     * @return  Attachments json
     */
    public ArrayList<HashMap<String,Serializable>> getAttachments() {
        return mAttachments;
    }
}
