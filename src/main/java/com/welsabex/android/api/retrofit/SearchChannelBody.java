/*
 * Raw "search"/"search_channel" body with no builder: callers must pass the arguments in the order
 * the server expects.
 */
package com.welsabex.android.api.retrofit;

public class SearchChannelBody extends LongPollingBody {

    public SearchChannelBody(Object... args) {
        super("search", "search_channel", args);
    }

}
