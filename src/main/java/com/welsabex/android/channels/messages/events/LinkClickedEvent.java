/*
 * Immutable event carrying a clicked URL together with the click options from
 * MessageDisplayUtils.UberClickableSpan, exposed through getters; the constructor does not check
 * either value, so both may be null.
 */
package com.welsabex.android.channels.messages.events;

import com.welsabex.android.utils.MessageDisplayUtils;

/**
 * Used to report an URL click.
 */

public class LinkClickedEvent {
    private final String mUrl;
    private final MessageDisplayUtils.UberClickableSpan.Options mClickEventOptions;

    public LinkClickedEvent(String url, MessageDisplayUtils.UberClickableSpan.Options clickEventOptions){
        this.mUrl = url;
        this.mClickEventOptions = clickEventOptions;
    }

    public String getUrl() {
        return mUrl;
    }

    public MessageDisplayUtils.UberClickableSpan.Options getClickEventOptions() {
        return mClickEventOptions;
    }
}
