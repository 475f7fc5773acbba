/*
 * Server reply after a file upload, mapped by Gson: the new attachment id, its URL, type and name,
 * and a thumbnail URL with its size.
 */
package com.welsabex.android.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadResponse {

    @Expose
    @SerializedName("id")
    public String attachmentId;

    @Expose
    public String url;

    @Expose
    public String type;

    @Expose
    public String name;

    @Expose
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;

    /**
     * These ints default to 0 when the JSON leaves out the thumbnail size.
     */
    @Expose
    @SerializedName("thumbnail_width")
    public int thumbnailWidth;

    @Expose
    @SerializedName("thumbnail_height")
    public int thumbnailHeight;



}
