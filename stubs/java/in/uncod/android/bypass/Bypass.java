/*
 * Replacement, written for this project, of the Bypass markdown library in the variant the app
 * calls: renders the markdown of chat messages (bold, italic, inline code, code blocks, links, and
 * the "cg://" links of user mentions, room mentions and search objects) into text with spans, and
 * lists the search objects that a message links to.
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.channels.messages.ui.CodeSpan;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.MessageDisplayUtils.UberClickableSpan;
import com.welsabex.android.utils.Utils;

import java.util.ArrayList;

/**
 * Turns message markdown into styled text. Everything that is not markup is kept as it is, line
 * breaks and runs of spaces included, because callers place spans (the system-message icon) at
 * offsets of the source text.
 */
public class Bypass {
    private static final String CODE_BLOCK_FENCE = "```";

    /**
     * The context is part of the library's signature; this replacement needs no resources.
     */
    public Bypass(Context context) {
    }

    /**
     * Renders markdown into text whose bold and italic parts carry a StyleSpan, whose code carries
     * a CodeSpan and whose links carry an UberClickableSpan (a ClickableSpan, not a URLSpan, so
     * that Linkify, which drops every URLSpan, keeps it).
     */
    public CharacterSequenceAndSpans markdownToSpannable(String markdown) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        ArrayList<CharacterStyle> spans = new ArrayList<>();
        appendInline(markdown, 0, markdown.length(), text, spans);
        return new CharacterSequenceAndSpans(text, spans);
    }

    /**
     * Lists the search objects that the markdown links to, in text order: one for each "cg://"
     * link that is not a user or room mention, named by its link text.
     */
    public ArrayList<GrapeSearchResult> markdownToGrapeSearchObjects(String markdown) {
        ArrayList<GrapeSearchResult> results = new ArrayList<>();
        // Messages that only carry attachments have no text.
        if (markdown == null)
            return results;

        CharacterSequenceAndSpans rendered = markdownToSpannable(markdown);
        Spanned text = (Spanned) rendered.getText();
        for (CharacterStyle span : rendered.getCharacterStyleSpans()) {
            if (span instanceof UberClickableSpan && ((UberClickableSpan) span).getCgLink() != null) {
                String name = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
                GrapeSearchResult result = MessageDisplayUtils.getGrapeSearchLinkDataFromUnparsedUrl(name, ((UberClickableSpan) span).getCgLink());
                if (result != null)
                    results.add(result);
            }
        }
        return results;
    }

    /**
     * Renders markdown[from, to) onto the end of out, adding each span it sets to spans.
     */
    private void appendInline(String markdown, int from, int to, SpannableStringBuilder out, ArrayList<CharacterStyle> spans) {
        int index = from;
        while (index < to) {
            int next = appendMarkup(markdown, index, to, out, spans);
            if (next == -1) {
                out.append(markdown.charAt(index));
                index++;
            } else {
                index = next;
            }
        }
    }

    /**
     * Renders the markup that starts at index, if any ends before to.
     *
     * @return the index after the markup, or -1 when none starts at index
     */
    private int appendMarkup(String markdown, int index, int to, SpannableStringBuilder out, ArrayList<CharacterStyle> spans) {
        char c = markdown.charAt(index);
        int start = out.length();

        if (markdown.startsWith(CODE_BLOCK_FENCE, index)) {
            int close = markdown.indexOf(CODE_BLOCK_FENCE, index + 3);
            if (close == -1 || close + 3 > to) {
                out.append(CODE_BLOCK_FENCE);
                return index + 3;
            }
            // The line breaks right inside the fences belong to the fences, not to the code.
            int codeStart = markdown.startsWith("\n", index + 3) ? index + 4 : index + 3;
            int codeEnd = close > codeStart && markdown.charAt(close - 1) == '\n' ? close - 1 : close;
            out.append(markdown, codeStart, Math.max(codeStart, codeEnd));
            setSpan(out, new CodeSpan(), start, spans);
            return close + 3;
        }

        if (c == '`') {
            int close = markdown.indexOf('`', index + 1);
            if (close == -1 || close >= to || close == index + 1)
                return -1;
            out.append(markdown, index + 1, close);
            setSpan(out, new CodeSpan(), start, spans);
            return close + 1;
        }

        if (c == '*' || c == '_') {
            int length = index + 1 < to && markdown.charAt(index + 1) == c ? 2 : 1;
            int close = findClosingDelimiter(markdown, index, to, c, length);
            if (close == -1)
                return -1;
            appendInline(markdown, index + length, close, out, spans);
            setSpan(out, new StyleSpan(length == 2 ? Typeface.BOLD : Typeface.ITALIC), start, spans);
            return close + length;
        }

        if (c == '[') {
            int textEnd = markdown.indexOf("](", index + 1);
            if (textEnd == -1 || textEnd + 2 >= to || textEnd == index + 1 || markdown.lastIndexOf('[', textEnd) != index)
                return -1;
            int urlEnd = markdown.indexOf(')', textEnd + 2);
            if (urlEnd == -1 || urlEnd >= to || urlEnd == textEnd + 2)
                return -1;
            String url = markdown.substring(textEnd + 2, urlEnd);
            if (url.indexOf('\n') != -1)
                return -1;

            // Mentions show with an "@", as the input field and the chat list show them.
            boolean isMention = url.startsWith(MessageDisplayUtils.URL_FORMAT_USER_MENTION) || url.startsWith(MessageDisplayUtils.URL_FORMAT_ROOM_MENTION);
            if (isMention && markdown.charAt(index + 1) != '@')
                out.append('@');
            appendInline(markdown, index + 1, textEnd, out, spans);
            setSpan(out, createLinkSpan(url), start, spans);
            return urlEnd + 1;
        }

        return -1;
    }

    /**
     * Finds where the emphasis opened at index by a run of length delimiter characters ends. It
     * opens only before a non-blank character, and "_" not inside a word, so "snake_case" and
     * "2 * 3 * 4" stay as they are. A closing run follows a non-blank character; for italics a run
     * of two is skipped, as it closes or opens bold text inside.
     *
     * @return the index of the closing delimiter, or -1 when there is none before to
     */
    private int findClosingDelimiter(String markdown, int index, int to, char delimiter, int length) {
        int contentStart = index + length;
        if (contentStart >= to || Character.isWhitespace(markdown.charAt(contentStart)))
            return -1;
        if (delimiter == '_' && index > 0 && Character.isLetterOrDigit(markdown.charAt(index - 1)))
            return -1;

        int position = contentStart + 1;
        while (position < to) {
            if (markdown.charAt(position) != delimiter) {
                position++;
                continue;
            }
            int runEnd = position;
            while (runEnd < to && markdown.charAt(runEnd) == delimiter)
                runEnd++;
            int runLength = runEnd - position;
            boolean closes = !Character.isWhitespace(markdown.charAt(position - 1))
                    && runLength >= length
                    && !(length == 1 && runLength == 2)
                    && !(delimiter == '_' && runEnd < markdown.length() && Character.isLetterOrDigit(markdown.charAt(runEnd)));
            if (closes)
                return runEnd - length;
            position = runEnd;
        }
        return -1;
    }

    /**
     * Makes the span for a link: user and room mentions carry their ids in the click options,
     * search-object links open the object's own address and keep their "cg://" link, and other
     * links open their target.
     */
    private CharacterStyle createLinkSpan(String url) {
        if (url.startsWith(MessageDisplayUtils.URL_FORMAT_USER_MENTION)) {
            UberClickableSpan.Options options = new UberClickableSpan.Options();
            options.setUserId(Utils.getUserIdFromUserMentionUrl(url));
            options.setUsername(Utils.getUsernameFromUserMentionUrl(url));
            return new UberClickableSpan(url, false, options);
        }
        if (url.startsWith(MessageDisplayUtils.URL_FORMAT_ROOM_MENTION)) {
            UberClickableSpan.Options options = new UberClickableSpan.Options();
            options.setRoomId(Utils.getRoomIdFromRoomMentionUrl(url));
            options.setRoomSlug(Utils.getRoomSlugFromMentionUrl(url));
            return new UberClickableSpan(url, false, options);
        }
        if (url.startsWith(MessageDisplayUtils.URL_FORMAT_SERVICE_LINK)) {
            GrapeSearchResult searchObject = MessageDisplayUtils.getGrapeSearchLinkDataFromUnparsedUrl(null, url);
            return new UberClickableSpan(searchObject.getUrl(), true, null, url);
        }
        return new UberClickableSpan(url, true, null);
    }

    /**
     * Sets span over out[start, end of out) and lists it, unless that range is empty (an empty
     * exclusive span is refused by Android).
     */
    private void setSpan(SpannableStringBuilder out, CharacterStyle span, int start, ArrayList<CharacterStyle> spans) {
        if (out.length() > start) {
            out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.add(span);
        }
    }

    /**
     * Rendered text and the spans set on it.
     */
    public static class CharacterSequenceAndSpans {
        private final CharSequence mText;
        private final ArrayList<CharacterStyle> mCharacterStyleSpans;

        CharacterSequenceAndSpans(CharSequence text, ArrayList<CharacterStyle> characterStyleSpans) {
            mText = text;
            mCharacterStyleSpans = characterStyleSpans;
        }

        public CharSequence getText() {
            return mText;
        }

        public ArrayList<CharacterStyle> getCharacterStyleSpans() {
            return mCharacterStyleSpans;
        }
    }
}
