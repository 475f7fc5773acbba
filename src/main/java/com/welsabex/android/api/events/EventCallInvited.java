/*
 * Plain event listing the Members invited to a call with the call id and authorId; the list
 * reference is stored as given.
 */
package com.welsabex.android.api.events;

import com.welsabex.android.channels.messages.models.Member;

import java.util.List;

public class EventCallInvited {
    public List<Member> invitedList;
    public Integer authorId;
    public String callId;

    public EventCallInvited(List<Member> invited, Integer authorId, String callId) {
        this.invitedList = invited;
        this.callId = callId;
        this.authorId = authorId;
    }
}
