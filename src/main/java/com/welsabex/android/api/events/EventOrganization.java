package com.welsabex.android.api.events;

import com.welsabex.android.api.models.Organization;

/**
 * Event indicating that an organization was requested for a certain URL name.
 *
 */
public class EventOrganization extends EventResponse<Organization> {
}
