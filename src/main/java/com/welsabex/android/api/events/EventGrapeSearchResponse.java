/*
 * EventResponse typed to GrapeSearchResponse; its own class lets EventBus subscribers tell it
 * apart.
 */
package com.welsabex.android.api.events;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResponse;

public class EventGrapeSearchResponse extends EventResponse<GrapeSearchResponse> {
}
