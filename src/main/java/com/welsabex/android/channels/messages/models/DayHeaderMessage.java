/*
 * Immutable holder of a single Joda DateTime, fixed at construction.
 */
package com.welsabex.android.channels.messages.models;

import org.joda.time.DateTime;

public class DayHeaderMessage {
    public final DateTime date;

    public DayHeaderMessage(DateTime date) {
        this.date = date;
    }
}
