/*
 * Immutable event pairing the thumbnail URL with the large-size URL of an image that was clicked.
 */
package com.welsabex.android.channels.messages.events;

/**
 * Used to report an image click
 */

public class ImageClickedEvent {
    public final String thumbnailUrl;
    public final String largeSizeUrl;
    public ImageClickedEvent(String thumbnailUrl, String largeSizeUrl){
        this.thumbnailUrl = thumbnailUrl;
        this.largeSizeUrl = largeSizeUrl;
    }
}
