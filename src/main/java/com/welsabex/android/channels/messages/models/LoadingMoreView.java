/*
 * Immutable item that carries only the date it was created with.
 */
package com.welsabex.android.channels.messages.models;

import org.joda.time.DateTime;

public class LoadingMoreView {
    public final DateTime date;

    public LoadingMoreView(DateTime date) {
        this.date = date;
    }
}
