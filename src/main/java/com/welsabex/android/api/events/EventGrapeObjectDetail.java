/*
 * EventResponse holding either one GrapeSearchResult as its response or an error.
 */
package com.welsabex.android.api.events;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;

public class EventGrapeObjectDetail extends EventResponse<GrapeSearchResult> {
}
