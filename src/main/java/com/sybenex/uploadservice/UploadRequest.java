/*
 * Holds the inputs for one file upload: the file, the Android context, an auth token and the
 * organization, channel and client-side message ids, all fixed at construction.
 */
package com.sybenex.uploadservice;

import android.content.Context;

import java.io.File;

public class UploadRequest {

    private final Context context;
    private final File fileToUpload;
    private final String mAuthToken;
    private final int mOrganizationId;
    private final int mChannelId;
    private final String mClientSideMessageId;

    /**
     * No argument is checked, so nulls are stored as given.
     */
    public UploadRequest(Context context, String clientSideMessageId, File fileToUpload, int organizationId, String authToken, int channelId) {
        this.context = context;
        mChannelId = channelId;
        this.fileToUpload = fileToUpload;
        mAuthToken = authToken;
        mOrganizationId = organizationId;
        mClientSideMessageId = clientSideMessageId;
    }

    /**
     * The file and context getters are protected, so only this package and subclasses can read
     * them.
     */
    protected File getFileToUpload() {
        return fileToUpload;
    }

    protected Context getContext() {
        return context;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public int getOrganizationId() {
        return mOrganizationId;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public String getClientSideMessageId() {
        return mClientSideMessageId;
    }
}
