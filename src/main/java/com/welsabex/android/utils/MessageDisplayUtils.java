/*
 * Prepares chat message content for display. It chooses a user's shown name, parses timestamps by
 * falling back through several patterns, and formats times. It renders markdown into a TextView
 * and linkifies it, then appends attachment placeholders whose image is swapped in once a
 * thumbnail loads. It also rewrites inline markdown links into plain, optionally coloured text.
 * displayAttachments builds on whatever text the view already holds, so it appends after text set
 * earlier, for example by parseMarkdown. The clickable spans defined here share a click-prevention
 * flag: while it is set, the next tap only clears it instead of posting an event on the EventBus.
 */
package com.welsabex.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.models.User;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.channels.messages.adapters.ClickPreventableSpan;
import com.welsabex.android.channels.messages.events.ImageClickedEvent;
import com.welsabex.android.channels.messages.events.LinkClickedEvent;
import com.welsabex.android.channels.messages.models.Attachment;
import com.welsabex.android.channels.messages.ui.CodeSpan;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.vdurmont.emoji.EmojiParser;

import de.greenrobot.event.EventBus;

import in.uncod.android.bypass.Bypass;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utils related to message display.
 */
public class MessageDisplayUtils {
    /**
     * Date formats.
     */
    private static final String DATE_FORMAT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZ";
    /**
     * Second pattern tried by parseDateTime: the same microsecond fraction, but with no offset, so
     * the value is read in the default zone.
     */
    private static final String DATE_FORMAT_NO_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";
    /**
     * Third pattern tried by parseDateTime: an offset but no fractional seconds.
     */
    private static final String DATE_FORMAT_ONLY_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssZZ";
    /**
     * Prefix of inline link targets that displayInlineLinks treats as room mentions; the "|"
     * characters separate fields in these scheme strings.
     */
    public static final String URL_FORMAT_ROOM_MENTION = "cg://welsabex|room|";
    public static final String URL_FORMAT_USER_MENTION = "cg://welsabex|user|";
    /**
     * Generic prefix shared by both mention prefixes, so displayInlineLinks has to test the user
     * and room prefixes before this one.
     */
    public static final String URL_FORMAT_SERVICE_LINK = "cg://";
    private static final String TAG = "MessageDisplayUtils";

    /**
     * Throwing here means the class cannot be instantiated even through reflection; every member
     * is static.
     */
    private MessageDisplayUtils() {
        throw new AssertionError();
    }

    /**
     * Gets display name based on existing user data.
     * First will choose display name, second first + last, and third username.
     *
     * @param user target user
     * @return display name string
     */
    public static String getDisplayName(User user) {
        if (user == null)
            return "";

        // A blank or whitespace-only display name is skipped, so "  " falls through to the next
        // choice.
        if (user.getDisplayName() != null && !user.getDisplayName().trim().equals(""))
            return user.getDisplayName();

        // Both names must be non-blank; a first name with an empty last name falls through to the
        // username.
        if (user.getFirstName() != null && !user.getFirstName().trim().equals("") && user.getLastName() != null && !user.getLastName().trim().equals(""))
            return user.getFirstName() + " " + user.getLastName();

        // A null username yields "" rather than null, so this method never returns null.
        if (user.getUsername() == null)
            return "";

        return user.getUsername();
    }

    /**
     * Tries each pattern in turn and keeps the first result that parses: full microseconds plus
     * offset, then microseconds without offset, then seconds plus offset, then a plain
     * epoch-millisecond number in UTC. Returns null for null or empty input, or when every attempt
     * fails. A failure of the first pattern is not recorded. The failures of the second and fourth
     * attempts are sent to Crashlytics.
     */
    public static DateTime parseDateTime(String time) {
        if (time == null || time.length() == 0) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error in message data. time == null or empty string."));
            return null;
        }

        DateTimeFormatter formatter = null;
        DateTime dateTime = null;

        try {
            formatter = DateTimeFormat.forPattern(DATE_FORMAT_TIMEZONE);
            dateTime = formatter.parseDateTime(time);
        } catch (Exception e) {
            try {
                formatter = DateTimeFormat.forPattern(DATE_FORMAT_NO_TIMEZONE);
                dateTime = formatter.parseDateTime(time);
            } catch (Exception e1) {
                try {
                    // The failure of the no-offset pattern is recorded before the third pattern is
                    // tried, so it is reported even when that pattern then succeeds.
                    FirebaseCrashlytics.getInstance().recordException(e1);
                    formatter = DateTimeFormat.forPattern(DATE_FORMAT_ONLY_TIMEZONE);
                    dateTime = formatter.parseDateTime(time);
                } catch (Exception e2) {
                    try {
                        // A digit string such as "1500" becomes 1500 ms after the epoch in UTC.
                        // Any other text makes Long.valueOf throw, which is recorded and leaves
                        // dateTime null.
                        dateTime = new DateTime(Long.valueOf(time), DateTimeZone.UTC);
                    } catch (Exception millisParsingFailException) {
                        FirebaseCrashlytics.getInstance().recordException(millisParsingFailException);
                    }
                }

            }
        }

        return dateTime;
    }

    /**
     * Returns 0 when the string cannot be parsed, so 0 stands for an unknown time to callers.
     */
    public static long toMillis(String time) {
        return parseDateTime(time) != null ? parseDateTime(time).getMillis() : 0;
    }

    /**
     * Formats the current instant in UTC with the first parse pattern, so parseDateTime reads the
     * result back on its first attempt. Joda keeps only milliseconds, so the extra fraction digits
     * print as zeros.
     */
    public static String getTimeNowIso8601() {

        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_TIMEZONE).withZone(DateTimeZone.UTC);
        String time = new DateTime().toString(formatter);

        return time;
    }

    /**
     * Same as getTimeNowIso8601 but for the given epoch milliseconds, converted to UTC before
     * formatting.
     */
    public static String getTimeIso8601(long timeInMillis) {

        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_TIMEZONE).withZone(DateTimeZone.UTC);
        String time = new DateTime(timeInMillis).toString(formatter);

        return time;
    }

    /**
     * Gets time string based on device time setting.
     */
    public static String getTimeString(Context context, DateTime dateTime) {
        String timeString;

        // Follows the device setting: 24-hour gives "14:05", otherwise the 12-hour form with a
        // locale AM/PM marker, such as "02:05 PM".
        if (DateFormat.is24HourFormat(context))
            timeString = dateTime.toString("HH:mm");
        else
            timeString = dateTime.toString("hh:mm a");

        return timeString;
    }

    /**
     * "hh" is the 12-hour clock, and this pattern carries no AM/PM marker and does not consult the
     * device setting.
     */
    public static String getFullTimeString(DateTime dateTime) {
        return dateTime.toString("yyyy-MM-dd hh:mm");
    }

    /**
     * Does nothing for a missing or non-visible view. A null URL or a GIF URL shows the bundled
     * default avatar instead of loading the remote image.
     */
    public static void loadAvatar(String imageUrl, SimpleDraweeView avatarImageView) {
        if (avatarImageView == null || avatarImageView.getVisibility() != View.VISIBLE)
            return;

        if (imageUrl == null || Utils.isGif(imageUrl))
            avatarImageView.setImageURI(Utils.resourceToUri(R.drawable.img_default_user_avatar));
        else
            avatarImageView.setImageURI(Uri.parse(imageUrl));
    }

    /**
     * Parses markdown and displays it in a text view along with making the links clickable underneath the markdown and adding other missing linkify functionalities
     * @param text              Markdown string
     * @param messageTextView   TextView to render markdown in
     * @return all CharacterStyle's applied to the text view, or null if text is null
     */
    public static ArrayList<CharacterStyle> parseMarkdown(TextView messageTextView, String text) {
        if (text == null)
            return null;

        // Replace emoticons, and trim any whitespace and newlines
        text = text.trim();
        String markdown = EmojiParser.parseToUnicode(text);
        // Done before Bypass runs, so "![alt](u)" reaches the renderer as an ordinary link
        // "[alt](u)" and is not rendered as an inline image.
        markdown = removeExclamationMarksBeforeInlineLinks(markdown);

        // Render the markdown for inline links, bold and italic text
        Bypass bypass = new Bypass(messageTextView.getContext());
        final Bypass.CharacterSequenceAndSpans sequenceAndSpans = bypass.markdownToSpannable(markdown);

        // Set the text of the TextView to the rendered markdown
        messageTextView.setText(sequenceAndSpans.getText());
        // Without LinkMovementMethod the ClickableSpans in the rendered text would not receive
        // taps.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Linkify the rendered text to ensure things like hashtags and welsabex links are made clickable
        final ArrayList<CharacterStyle> linkifyCharacterStyles = linkifyText(messageTextView);
        // linkifyText reads the text just set on the view, so setText must come first. The linkify
        // spans go first in the list, and Bypass's character spans are appended after them.
        final ArrayList<CharacterStyle> allCharacterStyles = new ArrayList<>(linkifyCharacterStyles);

        // Returned parsed CharacterStyles
        allCharacterStyles.addAll(sequenceAndSpans.getCharacterStyleSpans());
        return allCharacterStyles;
    }

    /**
     * Stops markdown from rendering inline images by removing the "!" before inline links.
     * @param markdown  Markdown string
     * @return the markdown string without the "!" before inline links
     */
    private static String removeExclamationMarksBeforeInlineLinks(String markdown) {
        // Scans left to right for "![", the next "]", and a "(" right after it, and deletes the
        // "!" when a ")" follows. Example: in "see ![pic](u)", "![" is at 4, "]" is at 9 and "("
        // is at 10, so the "!" is deleted, giving "see [pic](u)". Empty brackets "![]" are still
        // examined. When the exact-one-character case returns early, every later "![" is left as
        // it is.
        int currentSubStringStartIndex = 0;
        while (true) {
            // Check if we find a string that matches the format ![...](..)
            int indexOfInlineImageStart = markdown.indexOf("![", currentSubStringStartIndex);
            if (indexOfInlineImageStart == -1) {
                // We didn't find any inline images so we must be done
                return markdown;
            }

            int indexOfInlineImageMiddle = markdown.indexOf("]", indexOfInlineImageStart + 2);
            if (indexOfInlineImageMiddle == -1 || ((indexOfInlineImageMiddle != indexOfInlineImageStart + 2) && indexOfInlineImageMiddle - (indexOfInlineImageStart + 2) <= 1)) {
                // Stop if there is no "]", or if there is exactly one character between "![" and "]"
                return markdown;
            }

            // Guards against "]" being the last character; the empty string then fails the "("
            // test, and scanning moves on.
            String middleOfInlineImage = indexOfInlineImageMiddle + 2 <= markdown.length()
                    ? markdown.substring(indexOfInlineImageMiddle + 1, indexOfInlineImageMiddle + 2) : "";

            if (!middleOfInlineImage.equals("("))
                currentSubStringStartIndex = indexOfInlineImageMiddle + 1;
            else {
                currentSubStringStartIndex = indexOfInlineImageMiddle + 1;
                // With no ")" anywhere later, the "!" is kept and the scan resumes just past this
                // "]".
                if (markdown.indexOf(")", indexOfInlineImageMiddle + 2) == -1)
                    continue;

                // Remove the "!"
                markdown = new StringBuilder(markdown).deleteCharAt(indexOfInlineImageStart).toString();
            }
        }
    }

    /**
     * Appends one entry per attachment to the view's current text and returns every span it adds
     * except the file icon. An attachment with a thumbnail gets a 7-character "[Image]"
     * placeholder. That placeholder carries a loading ImageSpan and a click span that posts
     * ImageClickedEvent. Its thumbnail is then fetched with Ion, and the result is set over the
     * same range. Any other attachment shows a file icon followed by its name, with the name
     * linked to the attachment URL.
     */
    public static ArrayList<CharacterStyle> displayAttachments(final TextView messageTextView, List<Attachment> attachments) {
        final ArrayList<CharacterStyle> allSpans = new ArrayList<>();

        // Needed so the click spans added below react to taps.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Use this as the string builder from here on
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(messageTextView.getText());

        // Loop through all of the attachments in the message
        for (final Attachment attachment : attachments) {
            // The presence of a thumbnail decides whether this is shown as an image or as a file.
            if (attachment.thumbnailUrl != null) {
                // The loading icon goes through getLayeredBitmap, so the placeholder already has
                // the full bubble width and height of the final image.
                final ImageSpan loadingImageSpan = new ImageSpan(messageTextView.getContext().getApplicationContext(), getLoadingBitmap(R.drawable.icon_chat_attachment_loading, messageTextView), ImageSpan.ALIGN_BASELINE);

                // Starts the image on a new line unless the text so far is empty or only
                // whitespace.
                if (spannableStringBuilder.toString().trim().length() > 0)
                    spannableStringBuilder.append("\n");

                // Attach an image span to the "[Image]" placeholder
                int startSpan = spannableStringBuilder.length();
                spannableStringBuilder.append("[Image]");
                // 7 is the length of "[Image]", so both spans cover exactly the placeholder.
                int endSpan = startSpan + 7;
                spannableStringBuilder.setSpan(loadingImageSpan, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                allSpans.add(loadingImageSpan);

                ClickablePreventableSpan imageClickableSpan = new ClickablePreventableSpan() {
                    @Override
                    public void onClick(View v) {
                        // A prevented click is consumed and clears the flag, so only one tap is
                        // swallowed per time the flag is set.
                        if (!isAreClicksPrevented()) {
                            EventBus.getDefault().post(new ImageClickedEvent(attachment.thumbnailUrl, attachment.url));

                        } else {
                            setAreClicksPrevented(false);
                        }
                    }
                };

                spannableStringBuilder.setSpan(imageClickableSpan, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                allSpans.add(imageClickableSpan);

                // Set on every pass so the placeholder is visible before the thumbnail arrives.
                messageTextView.setText(spannableStringBuilder);

                // The fetch is posted to the view's queue and runs after the current code returns;
                // the callback then edits the shared builder.
                messageTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        Ion.with(messageTextView.getContext().getApplicationContext())
                                .load(attachment.thumbnailUrl)
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, Bitmap result) {
                                        // The loading span's range is looked up when the callback
                                        // runs, because later attachments may have been appended
                                        // since. The range is still the original 7 characters.
                                        int start = spannableStringBuilder.getSpanStart(loadingImageSpan);
                                        int end = spannableStringBuilder.getSpanEnd(loadingImageSpan);

                                        if (e == null) {
                                            // Scales the thumbnail into the same framed layout as
                                            // the placeholder. The GIF overlay depends on the
                                            // full-size URL, not the thumbnail URL.
                                            result = getLayeredBitmap(messageTextView, result, Utils.isGif(attachment.url));

                                            ImageSpan imageSpan = new ImageSpan(messageTextView.getContext().getApplicationContext(), result, ImageSpan.ALIGN_BASELINE);
                                            spannableStringBuilder.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            allSpans.add(imageSpan);
                                            messageTextView.setText(spannableStringBuilder);
                                        } else {
                                            // On any load error, the same frame is drawn with the
                                            // broken-attachment icon.
                                            ImageSpan brokenImageSpan = new ImageSpan(messageTextView.getContext().getApplicationContext(), getLoadingBitmap(R.drawable.icon_chat_attachment_broken, messageTextView), ImageSpan.ALIGN_BASELINE);
                                            spannableStringBuilder.setSpan(brokenImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            allSpans.add(brokenImageSpan);
                                            messageTextView.setText(spannableStringBuilder);
                                        }
                                    }
                                });
                    }
                });

            }

            // Otherwise it is generally a file attachment and we should display something to express that
            else {

                // Attach an image span to the "[Image]" placeholder
                int startSpan = spannableStringBuilder.length();
                // No newline is added before a file entry, unlike the image branch above.
                spannableStringBuilder.append("[Image]");
                spannableStringBuilder.append(" ").append(attachment.name);

                ImageSpan fileIconImageSpan = new ImageSpan(messageTextView.getContext().getApplicationContext(), R.drawable.icon_chat_attachment_file);
                // startSpan + 8 covers "[Image]" plus the following space, so the icon replaces
                // both.
                spannableStringBuilder.setSpan(fileIconImageSpan, startSpan, startSpan + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Underlined, with no click options and no cgLink.
                UberClickableSpan fileUrlClickable = new UberClickableSpan(attachment.url, true, null);
                // The link starts where the icon span ends and runs to the end of the builder,
                // which is exactly the attachment name.
                spannableStringBuilder.setSpan(fileUrlClickable, spannableStringBuilder.getSpanEnd(fileIconImageSpan), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                allSpans.add(fileUrlClickable);

                messageTextView.setText(spannableStringBuilder);
                // Re-applied after setText so the new click span remains tappable.
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        return allSpans;
    }

    /**
     * Linkify all url targets inside a text view. All the targets should be added as
     * `URLSpan` to the `TextView` linkify returns offsets and ignores the url patch.
     * If the url patch is missing it automatically adds it. Using the offsets and style it
     * then replaces the URLSpan in the TextView.
     *
     * @param textView messages text view
     * @return all CharacterStyle's applied to this text view
     */
    public static ArrayList<CharacterStyle> linkifyText(TextView textView) {
        ArrayList<CharacterStyle> allSpans = new ArrayList<>();
        Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            @Override
            public final boolean acceptMatch(CharSequence s, int start, int end) {
                String linkText = s.toString().substring(start, end);

                // Spans are only checked when the text is a SpannableString; a web match lying
                // inside a CodeSpan is rejected.
                if (s instanceof SpannableString) {
                    Object[] spansInLinkRange = ((SpannableString)s).getSpans(start, end, Object.class);
                    for (Object span : spansInLinkRange) {
                        // If the span is a CodeSpan then this link should be rejected
                        if (span instanceof CodeSpan)
                            return false;
                    }
                }

                // Reject the link if any dot is followed by a space
                int dotIndex = 0;
                // Walks every dot in the match. Example: "a. b" has a dot at 1 followed by a
                // space, so it is rejected; a dot as the last character ends the walk and the
                // match is accepted.
                while (linkText.indexOf(".", dotIndex) != -1) {
                    if (linkText.indexOf(".", dotIndex) + 1 >= linkText.length())
                        break;
                    char c[] = linkText.substring(linkText.indexOf(".", dotIndex) + 1, linkText.indexOf(".", dotIndex) + 2).toCharArray();
                    if (Character.isSpaceChar(c[0])) {
                        return false;
                    }
                    dotIndex = linkText.indexOf(".", dotIndex) + 1;
                }
                return true;
            }
        };

        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(final Matcher match, String url) {
                if (url.contains("://") && url.indexOf("://") <= 6)
                    return url;
                else return "http://" + url;
            }
        };

        // Phone numbers and map addresses are linked first, then email addresses with the
        // "mailto:" scheme, then web URLs through both filters above.
        Linkify.addLinks(textView, Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        Linkify.addLinks(textView, Patterns.EMAIL_ADDRESS, "mailto:");
        Linkify.addLinks(textView, Patterns.WEB_URL, null, matchFilter, transformFilter);

        Spannable spannable = (Spannable) textView.getText();
        // Every URLSpan in the text is swapped, including ones Bypass created, keeping the same
        // URL and range, so all taps go through UberURLSpan's EventBus post.
        URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (URLSpan currentURLSpan : urls) {

            int start = spannable.getSpanStart(currentURLSpan);
            int end = spannable.getSpanEnd(currentURLSpan);

            spannable.removeSpan(currentURLSpan);

            UberURLSpan newUberSpan = new UberURLSpan(currentURLSpan.getURL());
            spannable.setSpan(newUberSpan, start, end, 0);
            allSpans.add(newUberSpan);
        }

        // Set again so the view shows the swapped spans.
        textView.setText(spannable);

        return allSpans;
    }

    /**
     * Maps a service key to its icon; any unrecognised key gets the unknown-service icon. A null
     * key throws NullPointerException from the string switch.
     */
    public static Drawable getServiceIcon(Context context, String service) {
        int drawableId;
        Drawable serviceIcon;

        switch (service) {
            case "trello":
                drawableId = R.drawable.icon_service_trello;
                break;
            case "gcal":
                drawableId = R.drawable.icon_service_gcal;
                break;
            case "jira":
                drawableId = R.drawable.icon_service_jira;
                break;
            case "dropbox":
                drawableId = R.drawable.icon_service_dropbox;
                break;
            case "googledrive":
                drawableId = R.drawable.icon_service_gdrive;
                break;
            case "github":
                drawableId = R.drawable.icon_service_github;
                break;
            case "bitbucket":
                drawableId = R.drawable.icon_service_bitbucket;
                break;
            default:
                drawableId = R.drawable.icon_service_unknown;
                break;
        }

        serviceIcon = Utils.getDrawable(context, drawableId);

        // Bounds are set to the intrinsic size so the drawable can be drawn or placed in a span
        // without further setup.
        serviceIcon.setBounds(0, 0,
                serviceIcon.getIntrinsicWidth(),
                serviceIcon.getIntrinsicHeight());

        return serviceIcon;
    }

    /**
     * Shows a clock time for today, the localised "yesterday" string for the previous day, and
     * "dd/MM/yyyy" otherwise. Comparing day-of-year together with year keeps the previous-day test
     * correct across a new year.
     */
    public static String getFormattedLatestMessageTimeFromMs(Context context, DateTime dateTime) {
        DateTime nowTimeStamp = new DateTime();
        DateTime yesterdayTimestamp = nowTimeStamp.minusDays(1);

        if (dateTime.getDayOfYear() == nowTimeStamp.getDayOfYear() &&
                dateTime.getYear() == nowTimeStamp.getYear()) {
            return getTimeString(context, dateTime);
        } else if (dateTime.getDayOfYear() == yesterdayTimestamp.getDayOfYear() &&
                dateTime.getYear() == yesterdayTimestamp.getYear()) {
            return context.getString(R.string.YESTERDAY);
        } else {
            return dateTime.toString("dd/MM/yyyy");
        }
    }

    public static GrapeSearchResult getGrapeSearchLinkDataFromUnparsedUrl(String id, String linkUrlThatNeedsToBeSplit) {
        // split takes a regex, so "|" is escaped to be matched literally.
        String[] splitLinkUrl = linkUrlThatNeedsToBeSplit.split("\\|");

        // Only happens when the input consists solely of "|" characters, since split drops
        // trailing empty strings.
        if (splitLinkUrl.length == 0) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Split array's length is 0."));
            return null;
        }

        String originLink = splitLinkUrl[0];
        String iconUrl = null;
        String title = null;
        String subtitle = null;
        String url = originLink.substring(originLink.indexOf("cg://") + 5, originLink.length());

        if (splitLinkUrl.length > 1)
            iconUrl = splitLinkUrl[1];

        if (splitLinkUrl.length > 2)
            title = splitLinkUrl[2];

        if (splitLinkUrl.length > 3)
            subtitle = splitLinkUrl[3];

        return new GrapeSearchResult(id, title, iconUrl, subtitle, url);
    }

    public static SpannableStringBuilder displayInlineLinks(Context context, String messageText, boolean shouldApplyColour) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(messageText);
        int searchIndex = 0;

        while (spannableStringBuilder.toString().indexOf("[", searchIndex) != -1) {
            int positionInlineLinkName = spannableStringBuilder.toString().indexOf("[", searchIndex) + 1;
            searchIndex = spannableStringBuilder.toString().indexOf("](", positionInlineLinkName);
            // The name must be at least two characters long; a one-character name, or a missing
            // "](", ends the whole scan and leaves the rest of the text unchanged.
            if (searchIndex != -1 && (searchIndex - positionInlineLinkName > 1)) {
                // With no closing ")", the search moves one position past "](" and continues.
                if (spannableStringBuilder.toString().indexOf(")", searchIndex + 2) != -1) {
                    int positionInlineLinkTarget = spannableStringBuilder.toString().indexOf(")", searchIndex + 2);
                    String inlineLinkName = spannableStringBuilder.toString().substring(positionInlineLinkName, searchIndex);
                    String inlineLinkTarget = spannableStringBuilder.toString().substring(searchIndex + 2, positionInlineLinkTarget);

                    int primaryColour = context.getResources().getColor(R.color.primary_color);

                    if (inlineLinkTarget.startsWith(URL_FORMAT_USER_MENTION)) {
                        // charAt(0) is in range because the name is known to be at least two
                        // characters.
                        if (inlineLinkName.charAt(0) != '@')
                            inlineLinkName = "@" + inlineLinkName;

                        // Replaces from the "[" through the ")" inclusive with the name.
                        spannableStringBuilder.replace(positionInlineLinkName - 1, positionInlineLinkTarget + 1, inlineLinkName);

                        if (shouldApplyColour) {
                            ForegroundColorSpan linkForegroundColorSpan = new ForegroundColorSpan(primaryColour);
                            spannableStringBuilder.setSpan(linkForegroundColorSpan, positionInlineLinkName - 1, inlineLinkName.length() + (positionInlineLinkName - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // Resumes after the inserted name, so its own text is never rescanned as a
                        // link.
                        searchIndex = positionInlineLinkName - 1 + inlineLinkName.length();

                    } else if (inlineLinkTarget.startsWith(URL_FORMAT_ROOM_MENTION)) {
                        if (inlineLinkName.charAt(0) != '@')
                            inlineLinkName = "@" + inlineLinkName;

                        spannableStringBuilder.replace(positionInlineLinkName - 1, positionInlineLinkTarget + 1, inlineLinkName);

                        if (shouldApplyColour) {
                            ForegroundColorSpan linkForegroundColorSpan = new ForegroundColorSpan(primaryColour);
                            spannableStringBuilder.setSpan(linkForegroundColorSpan, positionInlineLinkName - 1, inlineLinkName.length() + (positionInlineLinkName - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        searchIndex = positionInlineLinkName - 1 + inlineLinkName.length();

                    } else if (inlineLinkTarget.startsWith(URL_FORMAT_SERVICE_LINK)) {
                        // Service links keep their name as written, with no "@".
                        spannableStringBuilder.replace(positionInlineLinkName - 1, positionInlineLinkTarget + 1, inlineLinkName);

                        if (shouldApplyColour) {
                            ForegroundColorSpan linkForegroundColorSpan = new ForegroundColorSpan(primaryColour);
                            spannableStringBuilder.setSpan(linkForegroundColorSpan, positionInlineLinkName - 1, inlineLinkName.length() + (positionInlineLinkName - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        searchIndex = positionInlineLinkName - 1 + inlineLinkName.length();

                    } else {
                        // Any other target is flattened the same way as a service link.
                        spannableStringBuilder.replace(positionInlineLinkName - 1, positionInlineLinkTarget + 1, inlineLinkName);

                        if (shouldApplyColour) {
                            ForegroundColorSpan linkForegroundColorSpan = new ForegroundColorSpan(primaryColour);
                            spannableStringBuilder.setSpan(linkForegroundColorSpan, positionInlineLinkName - 1, inlineLinkName.length() + (positionInlineLinkName - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        searchIndex = positionInlineLinkName - 1 + inlineLinkName.length();
                    }

                } else searchIndex++;
            } else {
                break;
            }
        }
        return spannableStringBuilder;
    }

    /**
     * Decodes a drawable resource and frames it exactly like a thumbnail, without the GIF overlay.
     */
    private static Bitmap getLoadingBitmap(int drawableId, TextView messageTextView) {
        return getLayeredBitmap(messageTextView, BitmapFactory.decodeResource(messageTextView.getContext().getApplicationContext().getResources(), drawableId), false);
    }

    /**
     * Draws the image into a bubble-sized canvas. The width is the screen width minus the message
     * paddings, bubble paddings, left margin and avatar size, all in pixels. The height is the
     * attachment height dimension. The image is scaled to that height minus 10dp of padding on
     * each side and 2 pixels, keeping its aspect ratio. It is centred horizontally over the
     * attachment background, and a GIF icon is centred on top when requested.
     */
    private static Bitmap getLayeredBitmap(TextView messageTextView, Bitmap originalBitmap, boolean shouldShowGifIcon) {
        // Get DisplayMetrics
        DisplayMetrics displayMetrics = messageTextView.getContext().getApplicationContext().getResources().getDisplayMetrics();
        int screenWidthPixels = displayMetrics.widthPixels;
        Resources resources = messageTextView.getContext().getApplicationContext().getResources();
        // getDimension returns pixels, so this is the pixel width left for the bubble content.
        float screenWidthDps = screenWidthPixels - (resources.getDimension(R.dimen.channel_message_padding_horizontal) * 2) - resources.getDimension(R.dimen.channel_message_bubble_padding_horizontal) - resources.getDimension(R.dimen.channel_message_bubble_padding_horizontal) - resources.getDimension(R.dimen.channel_message_bubble_margin_left) - resources.getDimension(R.dimen.channel_message_avatar_size);

        // Get the required width that the image should fill the image bubble
        int requiredWidth = (int) screenWidthDps;

        // Height of each file/image attachment view in pixels
        int xxxHdpCompatibleXxsHeight = (int) resources.getDimension(R.dimen.channel_message_previewable_attachment_height);

        // Convert 10dp to pixels (this is the vertical padding each side of the image)
        float attachmentVerticalPadding = 10 * resources.getDisplayMetrics().density;

        // The extra 2 pixels leave one pixel above and below the image, which is drawn at padding
        // + 1.
        float requiredHeight = xxxHdpCompatibleXxsHeight - (attachmentVerticalPadding * 2) - (2 * 1);

        // Width scaled to keep the aspect ratio. Example: attachment height 200 at density 2 gives
        // padding 20 and a target height of 158, so a 400x200 image becomes 316x158.
        int requiredAttachmentAspectRatio = (int) (originalBitmap.getWidth() / (originalBitmap.getHeight() / requiredHeight));
        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, requiredAttachmentAspectRatio, (int) requiredHeight, true);

        // Create the bitmap
        Bitmap bitmap = Bitmap.createBitmap(requiredWidth, xxxHdpCompatibleXxsHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw background bubble on lower layer
        Drawable lower_layer_drawable = Utils.getDrawable(messageTextView.getContext().getApplicationContext(), R.drawable.bg_channel_message_attachment);
        // The background is inset by the vertical padding at the top and bottom and spans the full
        // width.
        lower_layer_drawable.setBounds(0, (int) attachmentVerticalPadding, requiredWidth, xxxHdpCompatibleXxsHeight - (int) attachmentVerticalPadding);
        lower_layer_drawable.draw(canvas);

        // Draw attachment image on top
        canvas.drawBitmap(originalBitmap, ((float) requiredWidth / 2) - ((float) requiredAttachmentAspectRatio / 2), (int) attachmentVerticalPadding + 1, new Paint());

        if (shouldShowGifIcon) {
            Bitmap gifBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_gif);
            // The GIF icon is centred on the whole canvas, not just on the image.
            canvas.drawBitmap(gifBitmap, (canvas.getWidth() - gifBitmap.getWidth()) / 2, (canvas.getHeight() - gifBitmap.getHeight()) / 2, null);
        }

        return bitmap;
    }

    /**
     * Holds the flag set through ClickPreventableSpan. Subclasses read it in onClick, as the image
     * span in displayAttachments does, and clear it when a click is swallowed.
     */
    public static abstract class ClickablePreventableSpan extends ClickableSpan implements ClickPreventableSpan {
        private boolean areClicksPrevented;

        @Override
        public void setAreClicksPrevented(boolean areClicksPrevented) {
            this.areClicksPrevented = areClicksPrevented;
        }

        public boolean isAreClicksPrevented() {
            return areClicksPrevented;
        }
    }

    /**
     * Replaces URLSpan's own click handling with a LinkClickedEvent post that carries no options.
     * The link colour is read once, at construction, from the application's resources.
     */
    private static class UberURLSpan extends URLSpan implements ClickPreventableSpan {
        private final String url;
        private final int linkColor;
        private boolean areClicksPrevented;

        public UberURLSpan(String url) {
            super(url);
            this.url = url;
            this.linkColor = WelsaBexApp.getInstance().getResources().getColor(R.color.link);
        }

        @Override
        public void onClick(View view) {
            if (!areClicksPrevented) {
                EventBus.getDefault().post(new LinkClickedEvent(url, null));

            } else {
                setAreClicksPrevented(false);
            }
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // The super call applies URLSpan's usual underline and colour, and the colour is then
            // overridden.
            super.updateDrawState(textPaint);
            textPaint.setColor(linkColor);
        }

        @Override
        public void setAreClicksPrevented(boolean areClicksPrevented) {
            this.areClicksPrevented = areClicksPrevented;
        }
    }

    /**
     * Clickable span that posts its URL together with optional Options on click. Underlining is
     * configurable, and a separate cgLink is kept that is only returned by the getter and
     * toString.
     */
    public static class UberClickableSpan extends ClickableSpan implements ClickPreventableSpan {
        private final String url;
        private final int linkColor;
        private final boolean underlineEnabled;
        private final Options clickEventOptions; // Can be null
        private boolean areClicksPrevented;
        /**
         * Assigned only in the constructor, but not final.
         */
        private String cgLink;

        @Override
        public String toString() {
            return "UberClickableSpan{" +
                    "url=" + url +
                    " cgLink=" + cgLink +
                    " linkcolor=" + linkColor +
                    " clickeventOption: " + (clickEventOptions != null ? clickEventOptions.toString() : "null") +
                    "}";
        }

        public UberClickableSpan(String url, boolean underlineEnabled, Options clickEventOptions) {
            // Delegates with a null cgLink.
            this(url, underlineEnabled, clickEventOptions, null);
        }

        public UberClickableSpan(String url, boolean underlineEnabled, Options clickEventOptions, String cgLink) {
            this.url = url;
            this.linkColor = WelsaBexApp.getInstance().getResources().getColor(R.color.link);
            this.underlineEnabled = underlineEnabled;
            this.clickEventOptions = clickEventOptions;
            this.cgLink = cgLink;
        }

        @Override
        public void onClick(View view) {
            if (!areClicksPrevented) {
                EventBus.getDefault().post(new LinkClickedEvent(url, clickEventOptions));

            } else {
                setAreClicksPrevented(false);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so only the underline choice and the link colour are applied.
            ds.setUnderlineText(underlineEnabled);
            ds.setColor(linkColor);
        }

        @Override
        public void setAreClicksPrevented(boolean areClicksPrevented) {
            this.areClicksPrevented = areClicksPrevented;
        }

        public String getCgLink() {
            return cgLink;
        }

        public Options getClickEventOptions() {
            return clickEventOptions;
        }

        public String getUrl() {
            return url;
        }

        /**
         * User and room identifiers carried in a LinkClickedEvent. Every field starts out null
         * until set.
         */
        public static class Options {
            private Integer mUserId = null;
            private String mUsername = null;
            private Integer mRoomId;
            private String mRoomSlug;

            public Options() {

            }

            public Integer getUserId() {
                return mUserId;
            }

            public void setUserId(Integer userId) {
                mUserId = userId;
            }

            public String getUsername() {
                return mUsername;
            }

            public void setUsername(String username) {
                mUsername = username;
            }

            public void setRoomId(Integer roomId) {
                mRoomId = roomId;
            }

            public Integer getRoomId() {
                return mRoomId;
            }

            public String gerRoomSlug() {
                return mRoomSlug;
            }

            public void setRoomSlug(String roomSlug) {
                mRoomSlug = roomSlug;
            }

            @Override
            public String toString() {
                return "Options{" +
                        "userId=" + mUserId +
                        " username=" + mUsername +
                        " roomId=" + mRoomId +
                        " roomSlug=" + mRoomSlug +
                        "}";
            }
        }
    }


    /**
     * "and-" followed by 12 random alphanumeric characters, 16 characters in all.
     */
    public static String getRandomClientSideMessageId() {
        return "and-" + RandomStringUtils.randomAlphanumeric(12);
    }
}
