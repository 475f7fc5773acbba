package com.welsabex.android.channels.messages.events;

/**
 * Indicates that the view should scroll to the bottom of the timeline
 */
public class ScrollToBottomEvent {
}
