/*
 * Models one link preview attachment read from JSON by Gson, and renders the first attachment of a
 * list into a preview layout. bind fills the text views and picks either a full image or, only
 * when that is absent, a thumbnail. Image URLs are resized to a fraction of the screen's shorter
 * side and suffixed with "nosvg" before bind wires the click handlers. Title and full-image taps
 * either open the title link or post an image-click event on the default EventBus, while footer,
 * thumbnail and author taps open their own links through openBrowser.
 */
package com.welsabex.android.channels.messages.models;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.channels.messages.events.ImageClickedEvent;
import com.welsabex.android.utils.ExceptionsUtil;
import com.welsabex.android.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LinkAttachment {
    public static final String CONSTANT_ID_PREFIX = "linkAttachmentId";
    @SerializedName("embed_html")
    @Expose
    public String embedHtml;
    @SerializedName("image_url")
    @Expose
    public String imageUrl;
    @SerializedName("thumb_url")
    @Expose
    public String thumbUrl;
    @SerializedName("source_url")
    @Expose
    public String sourceUrl;
    @SerializedName("height")
    @Expose
    public int height;
    @SerializedName("width")
    @Expose
    public int width;
    @SerializedName("thumbnail_height")
    @Expose
    public int thumbnailHeight;
    @SerializedName("thumbnail_width")
    @Expose
    public int thumbnailWidth;
    @SerializedName("author_name")
    @Expose
    public String authorName;
    @SerializedName("author_link")
    @Expose
    public String authorLink;
    @SerializedName("title_link")
    @Expose
    public String titleLink;
    @Expose
    public String footer;
    @Expose
    public String title;
    @SerializedName("footer_icon")
    @Expose
    public String footerIcon;
    @SerializedName("footer_url")
    @Expose
    public String footerUrl;
    @Expose
    public String text;

    /**
     * Parses a JSON array into attachments; the anonymous TypeToken subclass keeps the generic
     * element type, so Gson builds LinkAttachment objects instead of maps. Keys are matched
     * through SerializedName or the field name, and since a plain Gson is used the Expose marks do
     * not limit which fields are read; a null or empty string yields null.
     */
    public static ArrayList<LinkAttachment> getArrayListFromJson(String json) {
        Type listType = new TypeToken<ArrayList<LinkAttachment>>() {
        }.getType();
        return new Gson().fromJson(json, listType);
    }

    public static void bind(final Activity activity, LinearLayout view, final List<LinkAttachment> previews) {

        // Only the first attachment is shown, and an empty list throws IndexOutOfBoundsException
        // here, so callers must pass at least one.
        LinkAttachment linkAttachment = previews.get(0);

        TextView title = ButterKnife.findById(view, R.id.link_attachment_title);
        TextView footer = ButterKnife.findById(view, R.id.link_attachment_footer);
        TextView text = ButterKnife.findById(view, R.id.link_attachment_text);
        TextView author = ButterKnife.findById(view, R.id.link_attachment_author);
        SimpleDraweeView footerIcon = ButterKnife.findById(view, R.id.link_attachment_footer_icon);
        SimpleDraweeView fullImage = ButterKnife.findById(view, R.id.link_attachment_full_image);
        SimpleDraweeView thumbImage = ButterKnife.findById(view, R.id.link_attachment_thumb_image);

        // Text and footer are set even when null or empty and are never hidden, unlike title and
        // author below.
        text.setText(linkAttachment.text);
        footer.setText(linkAttachment.footer);
        setTextOrHide(title, linkAttachment.title);
        setTextOrHide(author, linkAttachment.authorName);
        int size1 = WelsaBexApp.getInstance().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int size2 = WelsaBexApp.getInstance().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        // Sizes come from the shorter screen side so they stay the same in either orientation; on
        // a 1080x1920 screen the full image targets 540 px and the thumbnail 270 px.
        int width = (size1 < size2) ? size1 : size2;
        int targetWidthForFullImage = width / 2;
        int targetWidthForThumbImage = width / 4;
        String resizedImageUrl = getResizedImageUrl(linkAttachment.imageUrl, linkAttachment.width, linkAttachment.height, targetWidthForFullImage);
        String resizedThumbImageUrl = getResizedImageUrl(linkAttachment.thumbUrl, linkAttachment.thumbnailWidth, linkAttachment.thumbnailHeight, targetWidthForThumbImage);
        setImageUriOrHide(fullImage, TextUtils.isEmpty(resizedImageUrl) ? null : addNoSvgToUrl(resizedImageUrl));
        // The thumbnail is used only when the full image URL is empty, so with both present only
        // the full image shows, and with neither both views are hidden.
        setImageUriOrHide(thumbImage, TextUtils.isEmpty(resizedImageUrl) ? addNoSvgToUrl(resizedThumbImageUrl) : null);

        // With a null icon URL the footer icon view keeps whatever image and visibility it already
        // had.
        if (linkAttachment.footerIcon != null) {
            footerIcon.setImageURI(Uri.parse(addNoSvgToUrl(linkAttachment.footerIcon)));
        }

        LinearLayout footerLayout = ButterKnife.findById(view, R.id.link_attachment_footer_layout);
        final LinkAttachment finalLinkAttachment = linkAttachment;
        footerLayout.setOnClickListener(v -> openBrowser(activity, finalLinkAttachment.footerUrl));


        // Title and full image share one handler, while the thumbnail below always opens sourceUrl
        // directly.
        title.setOnClickListener(v -> onLinkPreviewTitleOrImageClickListener(finalLinkAttachment, activity));


        fullImage.setOnClickListener(v -> onLinkPreviewTitleOrImageClickListener(finalLinkAttachment, activity));


        thumbImage.setOnClickListener(v -> openBrowser(activity, finalLinkAttachment.sourceUrl));


        author.setOnClickListener(v -> openBrowser(activity, finalLinkAttachment.authorLink));
    }

    /**
     * With non-empty embedHtml the title link opens even if an image exists. Otherwise a non-null
     * imageUrl is posted as an ImageClickedEvent, passing the same URL as both arguments. With
     * neither, the title link opens, which does nothing when that link is null.
     */
    private static void onLinkPreviewTitleOrImageClickListener(LinkAttachment finalLinkAttachment, Activity activity) {
        if (finalLinkAttachment.embedHtml != null && finalLinkAttachment.embedHtml.length() > 0) {
            openBrowser(activity, finalLinkAttachment.titleLink);
        } else if (finalLinkAttachment.imageUrl != null) {
            EventBus.getDefault().post(new ImageClickedEvent(finalLinkAttachment.imageUrl, finalLinkAttachment.imageUrl));
        } else {
            openBrowser(activity, finalLinkAttachment.titleLink);
        }
    }

    /**
     * Null or empty hides the view with GONE so it takes no layout space; a value also restores
     * VISIBLE in case the same view was hidden by an earlier bind.
     */
    private static void setImageUriOrHide(SimpleDraweeView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageURI(Uri.parse(imageUrl));
        }
    }

    private static void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Returns silently on a null link. The link is passed to a Utils check that supplies the
     * string actually opened with ACTION_VIEW. When no installed activity handles the intent,
     * ExceptionsUtil shows a dialog for that link instead of letting the exception escape.
     */
    private static void openBrowser(Activity activity, String linkUrl) {
        String linkString = linkUrl;

        if (linkString == null) {
            return;
        }
        linkString = Utils.checkCitrixLinkAndReplace(linkUrl, activity);

        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkString));

        try {
            activity.startActivity(linkIntent);
        } catch (ActivityNotFoundException e) {
            ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(activity, linkString);
        }
    }

    /**
     * Returns the URL unchanged when it is null, either dimension is not positive, or the image is
     * no wider than the target. Otherwise it computes a proportional height and replaces every
     * /WxH/ segment: for 1200x800 and a 540 target, /1200x800/ becomes /540x360/. If nothing
     * matched, the size is appended straight onto the end, so .../img becomes .../img540x360/.
     */
    private static String getResizedImageUrl(String originalUrl, int imageWidth, int imageHeight, int targetWidth) {
        String result = originalUrl;

        if (result != null && imageWidth > 0 && imageHeight > 0) {
            if (imageWidth > targetWidth) {
                int targetHeight = getImageHeightForTargetWidth(imageWidth, imageHeight, targetWidth);

                // Replace the XxY string with the new one
                result = result.replaceAll("/[0-9]+x[0-9]+/", "/" + targetWidth + "x" + targetHeight + "/");

                // In case there was no replacement, we just append the new size string
                if (result != null && result.equals(originalUrl)) {
                    result += targetWidth + "x" + targetHeight + "/";
                }
            }
        }

        return result;
    }

    /**
     * Appends "nosvg" only once: a URL already ending with it comes back unchanged, and null stays
     * null.
     */
    private static String addNoSvgToUrl(String urlToAddNoSvg) {
        if (urlToAddNoSvg != null) {
            if (!urlToAddNoSvg.endsWith("nosvg")){
                urlToAddNoSvg += "nosvg";
            }
        } else {
            return null;
        }
        return urlToAddNoSvg;
    }


    /**
     * Keeps the aspect ratio: 1200x800 gives ratio 1.5, so a 540 target yields 360. A zero height
     * counts as 1 to avoid dividing by zero, and the cast drops fractional pixels.
     */
    private static int getImageHeightForTargetWidth(int originalWidth, int originalHeight, int targetWidth) {
        float image_ratio = (float) originalWidth / (originalHeight > 0 ? originalHeight : 1);
        return (int) (targetWidth / image_ratio);
    }


}
