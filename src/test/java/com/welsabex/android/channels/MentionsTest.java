/*
 * Drives the message input of ChannelActivity: "@" mentions, the "#" smart search with its result
 * and tag lists, markdown rendering of received messages, and the send button. Tests type into the
 * input one character at a time with type, so the text watchers see each key as a keyboard would
 * send it. They pick rows in the pop-up lists with rowOf and check either the input text or the
 * last message stored by ChatServer. askForBob is the shared start for the mention tests: Anna in
 * General with "Ask @bo" typed and Bob offered.
 */
package com.welsabex.android.channels;

import static com.welsabex.android.channels.ChannelTest.messageView;
import static com.welsabex.android.channels.ChannelTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.channels.messages.ui.CodeSpan;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State.Message;

import java.util.List;

import org.junit.Test;

/** Mentions with "@", smart search with "#", markdown display, the send button. */
public class MentionsTest extends AppTest {

    /** "@" offers matching users; the one picked is sent as a markdown link to that user. */
    @Test
    public void mentionIsOfferedAndSentAsMarkdown() {
        // askForBob waits until Bob is offered, so his row exists here.
        ChannelActivity channel = askForBob();
        RecyclerView mentions = channel.findViewById(R.id.mention_results_recycler_view);
        rowOf(findText(mentions, "Bob Cole")).findViewById(R.id.mentioning_user_layout).performClick();
        // Picking replaces the typed "@bo" with the full name and adds a space, so the following
        // text starts a new word.
        assertEquals("Ask @Bob Cole ", input(channel).getText().toString());
        channel.findViewById(R.id.send_button).performClick();
        // The input shows a plain name, but the server receives a markdown link that names the
        // user.
        await("the mention on the server", () -> "Ask [Bob Cole](cg://welsabex|user|2|/chat/@bob)".equals(lastMessage(10).text));
    }

    /** Typing before the "@" of an open mention ends the mention and keeps the text. */
    @Test
    public void typingBeforeTheMentionEndsIt() {
        ChannelActivity channel = askForBob();
        RecyclerView mentions = channel.findViewById(R.id.mention_results_recycler_view);
        // The caret moves to the start, in front of the open mention.
        input(channel).setSelection(0);
        type(input(channel), "So ");
        // The earlier text stays as typed; only the mention lookup ends.
        assertEquals("So Ask @bo", input(channel).getText().toString());
        await("the mentions closed", () -> !mentions.isShown());
    }

    /** A private chat has no mentions: "@" there is plain text. */
    @Test
    public void privateChatOffersNoMentions() {
        logIn("anna");
        ChannelActivity channel = open(20);
        // The private chat hides the mention button, and typing "@" there opens no list.
        assertFalse(channel.findViewById(R.id.mention_button).isShown());
        type(input(channel), "Mail @bo");
        // Awaited so that any asynchronous reaction to the "@" has had a chance to run before the
        // list is checked.
        await("the input", () -> "Mail @bo".equals(input(channel).getText().toString()));
        assertFalse(channel.findViewById(R.id.mention_results_recycler_view).isShown());
    }

    /** "#" opens smart search; a query shows the server's results, and one picked goes into the input. */
    @Test
    public void smartSearchShowsResults() {
        logIn("anna");
        ChannelActivity channel = open(10);
        // The query is set below with a leading space, as text after the search trigger.
        channel.findViewById(R.id.grape_search_button).performClick();
        ((EditText) channel.findViewById(R.id.smartcomplete_edit_text)).setText(" meeting");
        RecyclerView results = channel.findViewById(R.id.smartcomplete_results_recycler_view);
        await("the search result", () -> findText(results, "meeting-notes.txt") != null);
        rowOf(findText(results, "meeting-notes.txt")).findViewById(R.id.smartcomplete_entry_layout).performClick();
        // The picked result is inserted into the input; only its name is checked, not the form
        // around it.
        assertTrue(input(channel).getText().toString().contains("meeting-notes.txt"));
    }

    /** A service tag, kept from an earlier search, searches that service for the text after it. */
    @Test
    public void smartSearchWithAServiceTag() {
        logIn("anna");
        open(10).findViewById(R.id.grape_search_button).performClick();
        // The first search loads the service list into shared preferences under ALL_SERVICES_JSON.
        await("the services", () -> WelsaBexAPI.getInstance().getSharedPreferences().getString("ALL_SERVICES_JSON", null) != null);
        // A fresh screen, whose tag list can now be built from the stored services.
        ChannelActivity channel = open(10);
        channel.findViewById(R.id.grape_search_button).performClick();
        RecyclerView tags = channel.findViewById(R.id.smartcomplete_tags_recycler_view);
        await("the files tag", () -> findText(tags, "files") != null);
        // Picking the files tag limits the following query to that service.
        rowOf(findText(tags, "files")).findViewById(R.id.tag_layout).performClick();
        ((EditText) channel.findViewById(R.id.smartcomplete_edit_text)).setText(" meeting");
        RecyclerView results = channel.findViewById(R.id.smartcomplete_results_recycler_view);
        await("the search result", () -> findText(results, "meeting-notes.txt") != null);
    }

    /** A query without matches says so. */
    @Test
    public void smartSearchWithoutMatchesSaysSo() {
        logIn("anna");
        ChannelActivity channel = open(10);
        channel.findViewById(R.id.grape_search_button).performClick();
        ((EditText) channel.findViewById(R.id.smartcomplete_edit_text)).setText(" zebra");
        RecyclerView results = channel.findViewById(R.id.smartcomplete_results_recycler_view);
        // The empty result is shown as text that quotes the query without its leading space.
        await("no results", () -> findText(results, "No results for \"zebra\"") != null);
    }

    /** Bold and code in a message show styled. */
    @Test
    public void markdownShowsStyled() {
        ChatServer.post("bob", 10, "**Bold** move: `make release`");
        logIn("anna");
        ChannelActivity channel = open(10);
        // Rendered text has the markdown markers removed, so the plain string locates the view.
        await("the message", () -> messageView(channel, "Bold move: make release") != null);
        Spanned text = (Spanned) messageView(channel, "Bold move: make release").getText();
        // Offsets 0 to 4 cover "Bold" in the rendered text; exactly one bold span must lie there.
        StyleSpan[] bold = text.getSpans(0, 4, StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The backtick part becomes a CodeSpan over exactly its inner text.
        CodeSpan[] code = text.getSpans(0, text.length(), CodeSpan.class);
        assertEquals(1, code.length);
        assertEquals("make release", text.subSequence(text.getSpanStart(code[0]), text.getSpanEnd(code[0])).toString());
    }

    /** Real text shows the send button; text blanked to spaces hides it again. */
    @Test
    public void blankTextLeavesTheSendButtonHidden() {
        logIn("anna");
        ChannelActivity channel = open(10);
        View send = channel.findViewById(R.id.send_button);
        // setText fires the input's text watchers at once, so visibility is asserted without
        // waiting.
        input(channel).setText("Hi");
        assertTrue(send.isShown());
        // Text made only of spaces counts as empty for the send button.
        input(channel).setText("   ");
        assertFalse(send.isShown());
    }

    /** Anna types "Ask @bo" in General until Bob is offered. */
    private static ChannelActivity askForBob() {
        logIn("anna");
        ChannelActivity channel = open(10);
        type(input(channel), "Ask @bo");
        RecyclerView mentions = channel.findViewById(R.id.mention_results_recycler_view);
        await("Bob offered", () -> findText(mentions, "Bob Cole") != null);
        return channel;
    }

    private static EditText input(ChannelActivity channel) {
        return channel.findViewById(R.id.main_new_message_input);
    }

    /** Types text into the field one key at a time, as a keyboard does. */
    private static void type(EditText field, String text) {
        // Each character is inserted at the current selection start, so text typed after
        // setSelection(0) goes in before the existing text.
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
    }

    private static View rowOf(View view) {
        // Climbs to the direct child of the RecyclerView, the row whose layout is then searched
        // for the clickable view.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Messages are listed oldest first, so the last element is the newest; an empty channel would
     * throw here.
     */
    private static Message lastMessage(int channelId) {
        List<Message> messages = ChatServer.messages(channelId);
        return messages.get(messages.size() - 1);
    }
}
