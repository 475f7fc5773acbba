/*
 * Describes a local file chosen for upload. Path, name and size are fixed at construction, while
 * the upload-failed flag can be set later. ChannelMessage keeps one of these on placeholders built
 * to send a file.
 */
package com.welsabex.android.channels.messages.models;

public class FileInfo {
    private final String mAbsolutePath;
    private final String mName;
    private final long mSizeInBytes;
    private boolean uploadFailed = false;

    public FileInfo(String absolutePath, String name, long sizeInBytes) {
        mAbsolutePath = absolutePath;
        mName = name;
        mSizeInBytes = sizeInBytes;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public String getName() {
        return mName;
    }

    public long getSizeInBytes() {
        return mSizeInBytes;
    }

    public boolean isUploadFailed() {
        return uploadFailed;
    }

    public void setUploadFailed(boolean uploadFailed) {
        this.uploadFailed = uploadFailed;
    }

    public static boolean canBePreviewedWithFresco(FileInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        }

        String absolutePath = fileInfo.getAbsolutePath();
        if (absolutePath == null || absolutePath.isEmpty()) {
            return false;
        }

        // Matching is case-sensitive, so "photo.JPG" returns false. Only the path's ending is
        // checked, not the file's contents.
        if (absolutePath.endsWith(".jpg") || absolutePath.endsWith(".jpeg") || absolutePath.endsWith(".png") || absolutePath.endsWith(".gif")) {
            return true;
        } else {
            return false;
        }
    }

}
