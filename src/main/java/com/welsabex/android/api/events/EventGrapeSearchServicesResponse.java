/*
 * Same payload type as EventGrapeSearchResponse, but a distinct class, so EventBus delivers it
 * separately.
 */
package com.welsabex.android.api.events;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResponse;

public class EventGrapeSearchServicesResponse extends EventResponse<GrapeSearchResponse> {
}
