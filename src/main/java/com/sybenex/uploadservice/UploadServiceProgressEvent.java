/*
 * Carries one progress report for an upload: a progress value, the total byte count and the ids
 * that tie it to a message, channel and organization. The values are stored exactly as passed and
 * can only be read.
 */
package com.sybenex.uploadservice;

public class UploadServiceProgressEvent {
    private final int mProgress;
    private final long mTotalBytes;
    private final int mChannelId;
    private final int mOrganizationId;
    private String mClientSideMessageId;

    public UploadServiceProgressEvent(String clientSideMessageId,
                                      int progress,
                                      long totalBytes,
                                      int channelId,
                                      int organizationId) {
        mClientSideMessageId = clientSideMessageId;
        mProgress = progress;
        mTotalBytes = totalBytes;
        mChannelId = channelId;
        mOrganizationId = organizationId;
    }

    public int getProgress() {
        return mProgress;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public int getOrganizationId() {
        return mOrganizationId;
    }

    public String getClientSideMessageId() {
        return mClientSideMessageId;
    }
}
