package com.welsabex.android.channels.invitemembers;

/**
 * Told by the people adapter when a person could not be added to the selection.
 */
public interface AddPeopleAdapterCallback {

    /**
     * @param result the message to show the user
     */
    void addingFailed(String result);
}
