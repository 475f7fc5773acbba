/*
 * Each field carries @Expose and its JSON name. A Gson that honours @Expose therefore reads and
 * writes exactly these fields, and a Java field can be renamed without changing its key. The
 * nesting of the classes follows the JSON: a page holds results, and each result holds one author.
 */
package com.welsabex.android.api;

import com.welsabex.android.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Gson model of one page of the files shared in a channel (search.search_files). A result is also
 * kept in the local file-browser table and passed to the detail screen as JSON, both with these
 * same names.
 */
public class SearchFilesResponse {

    /**
     * Null when the reply has no "results" key, since Gson leaves absent fields at their defaults.
     */
    @Expose
    @SerializedName("results")
    private ArrayList<SharedFilesResult> results;

    /**
     * Returns the list itself, so changes made through it change this response.
     */
    public ArrayList<SharedFilesResult> getResults() {
        return results;
    }

    /**
     * One shared file: the message that carried it, its author and where to fetch it.
     */
    public static class SharedFilesResult {
        /**
         * A string, not a number, both in the JSON and here.
         */
        @Expose
        @SerializedName("message_id")
        private String messageId;

        /**
         * Sent as a plain string and not checked here.
         */
        @Expose
        @SerializedName("category")
        private String category;

        @Expose
        @SerializedName("name")
        private String name;

        /**
         * Null when the reply carries no author object.
         */
        @Expose
        @SerializedName("author")
        private Author author;

        /**
         * Kept as sent; no host is added here.
         */
        @Expose
        @SerializedName("url")
        private String url;

        /**
         * Kept as sent; nothing here checks it against the name.
         */
        @Expose
        @SerializedName("mime_type")
        private String mimeType;

        /**
         * ISO 8601 time the file was shared; results sort by comparing these strings.
         */
        @Expose
        @SerializedName("time")
        private String time;

        /**
         * Null for a file without a preview image.
         */
        @Expose
        @SerializedName("thumbnail_url")
        @Nullable
        private String thumbUrl;

        /**
         * Primitive, so 0 when the reply leaves it out; the same holds for thumbHeight.
         */
        @Expose
        @SerializedName("thumbnail_width")
        private int thumbWidth;

        @Expose
        @SerializedName("thumbnail_height")
        private int thumbHeight;

        /**
         * The icon shown in place of a thumbnail.
         */
        public int getFileIconDrawableResId() {
            // Always the same drawable, whatever the category or MIME type.
            return R.drawable.ic_file_blue;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Author getAuthor() {
            return author;
        }

        public void setAuthor(Author author) {
            this.author = author;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        /**
         * Check for null before loading a preview.
         */
        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public int getThumbWidth() {
            return thumbWidth;
        }

        public void setThumbWidth(int thumbWidth) {
            this.thumbWidth = thumbWidth;
        }

        public int getThumbHeight() {
            return thumbHeight;
        }

        public void setThumbHeight(int thumbHeight) {
            this.thumbHeight = thumbHeight;
        }

        /**
         * Who shared the file: a user, or a service for files posted by an integration.
         */
        public static class Author {
            /**
             * Primitive, so 0 when missing from the reply.
             */
            @Expose
            @SerializedName("id")
            private int id;

            @Expose
            @SerializedName("type")
            private String type;

            @Expose
            @SerializedName("display_name")
            private String displayName;

            @Expose
            @SerializedName("avatar")
            private String avatarUrl;

            @Expose
            @SerializedName("first_name")
            private String firstName;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getDisplayName() {
                return displayName;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }

            public String getAvatarUrl() {
                return avatarUrl;
            }

            public void setAvatarUrl(String avatarUrl) {
                this.avatarUrl = avatarUrl;
            }

            public String getFirstName() {
                return firstName;
            }

            public void setFirstName(String firstName) {
                this.firstName = firstName;
            }
        }
    }
}
