/*
 * Raw "search"/"search_files" body with no builder; callers supply the positional args directly.
 */
package com.welsabex.android.api.retrofit;

public class SearchFilesInChannelBody extends LongPollingBody {
    public SearchFilesInChannelBody(Object... args) {
        super("search", "search_files", args);
    }
}
