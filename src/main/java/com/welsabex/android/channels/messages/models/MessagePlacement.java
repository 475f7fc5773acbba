/*
 * Position of a message within a run: alone, first, middle or last.
 */
package com.welsabex.android.channels.messages.models;

public enum MessagePlacement {
    SINGLE,
    FIRST,
    INTERMEDIATE,
    LAST
}
