/*
 * Carries the outcome of one upload, with its client-side message id, channel and organization ids
 * and a success flag. Every value is set once in the constructor, and no method changes it
 * afterwards.
 */
package com.sybenex.uploadservice;

public class UploadServiceCompletedEvent {
    private final int mChannelId;
    private final int mOrganizationId;
    private boolean mCompletedSuccessfully;
    private String mClientSideMessageId;

    public UploadServiceCompletedEvent(String clientSideMessageId,
                                       int channelId,
                                       int organizationId,
                                       boolean completedSuccessfully) {
        mClientSideMessageId = clientSideMessageId;
        mChannelId = channelId;
        mOrganizationId = organizationId;
        mCompletedSuccessfully = completedSuccessfully;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public int getOrganizationId() {
        return mOrganizationId;
    }

    public boolean isCompletedSuccessfully() {
        return mCompletedSuccessfully;
    }

    public String getClientSideMessageId() {
        return mClientSideMessageId;
    }
}
