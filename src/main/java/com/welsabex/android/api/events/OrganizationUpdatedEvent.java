package com.welsabex.android.api.events;

import com.welsabex.android.api.models.Organization;

/**
 * Event indicating that an organization has been updated.
 *
 */
public class OrganizationUpdatedEvent {

    /**
     * The organization that changed, posted by value in the event.
     */
    public final Organization organization;
    public final boolean isCurrentOrganization;

    /**
     * Constructor
     *
     * @param organization
     * @param isCurrentOrganization
     */
    public OrganizationUpdatedEvent(Organization organization, boolean isCurrentOrganization) {
        this.organization = organization;
        this.isCurrentOrganization = isCurrentOrganization;
    }
}
