package com.welsabex.android.api.events;

/**
 * Event indicating that the organizations list has been initialized.
 */
public class OrganizationsInitializedEvent {
}
