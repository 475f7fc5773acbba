/*
 * Models one search hit read from JSON through Gson-annotated fields, with nested detail, preview,
 * image and meta objects, plus a local loading-status flag that is not part of the JSON. The
 * preview image and the thumbnail both feed toAttachmentHashmap, which flattens a result into a
 * serializable map and prefers the detail preview image over the thumb. shouldBeSentAsAttachment
 * decides from the detail preview and the type whether the result is an embeddable image. The
 * loading status starts at LOADING and changes only through setLoadingDetailsStatus.
 */
package com.welsabex.android.autocomplete.grapesearch.api;

import com.welsabex.android.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GrapeSearchResult {
    /**
     * States for fetching a result's details; this class never moves between them on its own,
     * callers set them.
     */
    public enum LoadingDetailsStatus {
        LOADING,
        FAILED,
        SUCCEEDED
    }

    @Expose
    private String id;
    @Expose
    private String container;
    @Expose
    private String name;
    @Expose
    private String service;
    @Expose
    private String url;
    @Expose
    private String type;
    @Expose
    private String mimeType;
    @Expose
    private String highlighted;
    @Expose
    private Detail detail;
    @Expose
    private Image thumb;

    private LoadingDetailsStatus mLoadingDetailsStatus = LoadingDetailsStatus.LOADING;

    public class Meta {
        @Expose
        private String value;
        @Expose
        private String label;

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return "Meta{" +
                "value='" + value + '\'' +
                ", label='" + label + '\'' +
                '}';
        }
    }

    public class Image {
        @Expose
        private String url;

        /**
         * Kept as raw JSON elements so a width or height can arrive as a number or a string;
         * asString turns either into text, for example 640 into "640".
         */
        @Expose
        private JsonElement width;
        @Expose
        private JsonElement height;

        public String getUrl() {
            return url;
        }

        public JsonElement getWidth() {
            return width;
        }

        public JsonElement getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return "Image{" +
                "url='" + url + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
        }
    }

    public class Preview {
        @Expose
        private Image image;

        @Expose
        private boolean embeddable;

        public Image getImage() {
            return image;
        }

        public boolean isEmbeddable() {
            return embeddable;
        }

        @Override
        public String toString() {
            return "Preview{" +
                "image=" + image +
                ", embeddable=" + embeddable +
                '}';
        }
    }

    public class Detail {
        @Expose
        private ArrayList<Meta> meta;
        @Expose
        private Preview preview;
        @Expose
        private String title;
        @Expose
        private String subtitle;
        /**
         * Raw JSON element, so the description can be any JSON shape; callers must check its type
         * before reading it.
         */
        @Expose
        private JsonElement description;

        public ArrayList<Meta> getMeta() {
            return meta;
        }

        public Preview getPreview() {
            return preview;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public JsonElement getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return "Detail{" +
                "meta=" + meta +
                ", preview=" + preview +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", description=" + description +
                '}';
        }

    }

    /**
     * Fills only the five identity fields; detail, thumb, container, mimeType and highlighted stay
     * null, so such a result takes the no-thumbnail path in toAttachmentHashmap and
     * shouldBeSentAsAttachment returns false for it.
     */
    public GrapeSearchResult(String name, String id, String type, String url, String service) {
        this.name = name;
        this.id = id;
        this.service = service;
        this.url = url;
        this.type = type;
    }

    /**
     * Walks detail, preview and image and returns null as soon as any link is missing, so callers
     * can take a non-null answer as proof that the whole chain exists.
     */
    public String getPreviewImageUrl() {
        if (detail != null && detail.preview != null && detail.preview.image != null) {
            return detail.preview.image.url;
        }
        return null;
    }

    /**
     * Builds the attachment map with name, source, type and url always present, though their
     * values may be null. Thumbnail keys come from the detail preview image when it exists,
     * otherwise from thumb, otherwise they are left out, so a result with neither has exactly four
     * entries.
     */
    public HashMap<String, Serializable> toAttachmentHashmap() {
        HashMap<String, Serializable> data = new HashMap<>();
        data.put("name", getName());
        data.put("source", getService());
        data.put("type", getType());
        data.put("url", getUrl());
        // A non-null preview url only proves detail, preview and image exist. Width and height may
        // be missing, so a missing one is stored as null.
        if (getPreviewImageUrl() != null) {
            data.put("thumbnail_height", asString(getDetail().getPreview().getImage().getHeight()));
            data.put("thumbnail_width", asString(getDetail().getPreview().getImage().getWidth()));
            data.put("thumbnail_url", getDetail().getPreview().getImage().getUrl());
        } else if (getThumb() != null) {
            data.put("thumbnail_height", asString(getThumb().getHeight()));
            data.put("thumbnail_width", asString(getThumb().getWidth()));
            data.put("thumbnail_url", getThumb().getUrl());
        }
        return data;
    }

    /**
     * Converts a JSON size to text, mapping both an absent field and an explicit JSON null to
     * null.
     */
    private static String asString(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * True only when detail and its preview exist, the preview is marked embeddable, and the type
     * starts with "image". For example, type "image/png" with an embeddable preview gives true,
     * while the same preview with type "video" gives false.
     */
    public boolean shouldBeSentAsAttachment() {
        return
            getDetail() != null &&
                getDetail().getPreview() != null &&
                getDetail().getPreview().isEmbeddable() &&
                getType() != null &&
                getType().startsWith("image");
    }

    //
    // getters
    //

    public String getId() {
        return id;
    }

    public String getContainer() {
        return container;
    }

    public String getName() {
        return name;
    }

    public String getService() {
        return service;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getHighlighted() {
        return highlighted;
    }

    public Detail getDetail() {
        return detail;
    }

    public Image getThumb() {
        return thumb;
    }

    @Override
    public String toString() {
        return "SmartCompleteResult{" +
            "id='" + id + '\'' +
            ", container='" + container + '\'' +
            ", name='" + name + '\'' +
            ", service='" + service + '\'' +
            ", url='" + url + '\'' +
            ", type='" + type + '\'' +
            ", mimeType='" + mimeType + '\'' +
            ", highlighted='" + highlighted + '\'' +
            ", loadingDetailsStatus='" + mLoadingDetailsStatus + '\'' +
            ", detail=" + Utils.toString(detail) +
            ", thumb=" + Utils.toString(thumb) +
            '}';
    }

    public void setLoadingDetailsStatus(LoadingDetailsStatus status) {
        this.mLoadingDetailsStatus = status;
    }

    public LoadingDetailsStatus getLoadingDetailsStatus() {
        return mLoadingDetailsStatus;
    }
}
