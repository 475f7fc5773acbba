/*
 * Pairs a search response with the lookup text that produced it, so a receiver can tell which
 * query the response answers; toString needs response to be non-null.
 */
package com.welsabex.android.autocomplete.grapesearch.events;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResponse;

public class GrapeSearchResponseReceivedEvent {
    public final String lookup;
    public final GrapeSearchResponse response;

    public GrapeSearchResponseReceivedEvent(String lookup, GrapeSearchResponse response) {
        this.lookup = lookup;
        this.response = response;
    }

    @Override
    public String toString() {
        return "SmartCompleteResponseReceivedEvent{" +
            "lookup='" + lookup + '\'' +
            ", response=" + response.toString() +
            '}';
    }
}
