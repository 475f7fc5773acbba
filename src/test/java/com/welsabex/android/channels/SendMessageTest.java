/*
 * Tests that drive a ChannelActivity through Robolectric as the user typing into the input,
 * tapping send and picking options from a message's long-press menu, then check the result in two
 * places: on the test ChatServer and in the rows the chat shows. Sending is asynchronous, so every
 * outcome is polled with await rather than asserted straight after the click. Tests that stop the
 * server restart it in a finally block, so a failed assertion never leaves later steps or tests
 * running against a server that refuses connections. The private helpers share one rule: they look
 * up views by id on the live activity, so they only work while that activity is open.
 */
package com.welsabex.android.channels;

import static com.welsabex.android.channels.ChannelTest.messageView;
import static com.welsabex.android.channels.ChannelTest.open;
import static com.welsabex.android.channels.ChannelTest.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.view.View;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State.Message;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sending, editing, deleting and quoting messages; drafts and typing. */
public class SendMessageTest extends AppTest {

    /** A typed message is sent through the job queue and the other user reads it from the server. */
    @Test
    public void typedMessageReachesTheOtherUser() {
        logIn("anna");
        ChannelActivity channel = open(10);
        send(channel, "Ship it on Friday");
        // Polled because the send goes through a job queue off the click; lastMessage reads the
        // newest message stored for channel 10.
        await("the message on the server", () -> "Ship it on Friday".equals(lastMessage(10).text));
        assertEquals(ChatServer.user("anna").id, lastMessage(10).author);
        await("the sent message shown", () -> shownTexts(channel).contains("Ship it on Friday"));
        // A successful send clears the input, so the same text is not sent twice.
        assertEquals("", input(channel).getText().toString());
    }

    /** With the server gone the message stays pending, and it is sent once the server is back. */
    @Test
    public void offlineMessageIsSentAfterReconnect() {
        logIn("anna");
        ChannelActivity channel = open(10);
        // From here the server refuses connections until restart in the finally block below.
        ChatServer.stopAccepting();
        try {
            // Waits until the API itself reports the loss, so the following send takes the offline
            // path instead of racing the disconnect.
            await("the connection lost", () -> !WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());
            send(channel, "Sent while offline");
            await("the pending message", () -> shownTexts(channel).contains("Sent while offline"));
            // The clock drawable beside the row is the pending marker; getCreatedFromResId
            // compares resource ids, not pixels.
            assertEquals(R.drawable.ic_clock, shadowOf(sendStatus(channel, "Sent while offline").getDrawable()).getCreatedFromResId());
        } finally {
            ChatServer.restart();
        }
        // Only after the restart can the queued job reach the server; the same row then switches
        // from clock to check.
        await("the message on the server", () -> "Sent while offline".equals(lastMessage(10).text));
        await("the message shown as sent", () -> shadowOf(sendStatus(channel, "Sent while offline").getDrawable())
                .getCreatedFromResId() == R.drawable.ic_message_status_check);
    }

    /** A pending message deleted before the server is back is never sent. */
    @Test
    public void deletedPendingMessageIsNotSent() {
        logIn("anna");
        ChannelActivity channel = open(10);
        ChatServer.stopAccepting();
        try {
            await("the connection lost", () -> !WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());
            send(channel, "Never mind");
            await("the pending message", () -> shownTexts(channel).contains("Never mind"));
            // Deletes the message while it is still only pending on the device.
            chooseOption(channel, "Never mind", R.string.delete);
            await("the pending message gone", () -> !shownTexts(channel).contains("Never mind"));
        } finally {
            ChatServer.restart();
        }
        // Bob's post serves as a marker: once it shows, the app is back online and synced, and it
        // being the last stored message means nothing of anna's was sent after it; the loop then
        // checks that no stored message in the channel carries the deleted text.
        String marker = ChatServer.post("bob", 10, "After the outage");
        await("bob's message", () -> shownTexts(channel).contains("After the outage"));
        assertEquals(marker, lastMessage(10).id);
        for (Message message : ChatServer.messages(10)) {
            assertTrue(!"Never mind".equals(message.text));
        }
    }

    /** Edit from a message's menu changes its text for the other user. */
    @Test
    public void editChangesTheMessageOnTheServer() {
        // Posted on the server before login, so the message is already in the history when the
        // chat opens.
        String id = ChatServer.post("anna", 10, "The notes are here.");
        logIn("anna");
        ChannelActivity channel = open(10);
        await("the message shown", () -> messageView(channel, "The notes are here.") != null);
        chooseOption(channel, "The notes are here.", R.string.edit);
        // Edit loads the old text into the input; send then replaces it with setText.
        assertEquals("The notes are here.", input(channel).getText().toString());
        send(channel, "The final notes are here.");
        // The same id is checked, so the edit changes the existing message instead of adding a new
        // one.
        await("the edit on the server", () -> "The final notes are here.".equals(ChatServer.message(id).text));
        await("the edit shown", () -> shownTexts(channel).contains("The final notes are here."));
    }

    /** Delete from a message's menu removes it for the other user. */
    @Test
    public void deleteRemovesTheMessageOnTheServer() {
        String id = ChatServer.post("anna", 10, "Wrong chat, sorry");
        logIn("anna");
        ChannelActivity channel = open(10);
        await("the message shown", () -> messageView(channel, "Wrong chat, sorry") != null);
        chooseOption(channel, "Wrong chat, sorry", R.string.delete);
        // Deletion is seen as the stored message getting a deleted value, not as its removal from
        // the channel.
        await("the deletion on the server", () -> ChatServer.message(id).deleted != null);
        await("the message gone", () -> !shownTexts(channel).contains("Wrong chat, sorry"));
    }

    /** Quote puts the message as a markdown quote into the input, and it is sent with the reply. */
    @Test
    public void quoteIsSentWithTheReply() {
        logIn("anna");
        ChannelActivity channel = open(10);
        // Relies on that text being in channel 10's starting history.
        await("m3 shown", () -> messageView(channel, "Great, I will add the new mock-ups to it.") != null);
        chooseOption(channel, "Great, I will add the new mock-ups to it.", R.string.quote_message);
        // append keeps the quote already put in the input; send would replace it through setText,
        // so the button is clicked directly.
        input(channel).append("Thanks!");
        channel.findViewById(R.id.send_button).performClick();
        // The expected text is "> " plus the quoted message, a newline, then the reply.
        await("the reply on the server", () -> "> Great, I will add the new mock-ups to it.\nThanks!".equals(lastMessage(10).text));
    }

    /** Text left in the input is a draft: the chat shows it again when opened next. */
    @Test
    public void unsentTextIsKeptAsDraft() {
        logIn("anna");
        ChannelActivity channel = open(11);
        // Text is set but never sent.
        input(channel).setText("Half a thought");
        channel.finish();
        // Waiting for destruction lets the closing work run before the chat reopens.
        await("the screen closed", () -> channel.isDestroyed());
        ChannelActivity again = open(11);
        await("the draft", () -> "Half a thought".equals(input(again).getText().toString()));
        // The restored draft also brings the send button into view.
        assertTrue(again.findViewById(R.id.send_button).isShown());
    }

    /** Typing tells the server, and clearing the input tells it the user stopped. */
    @Test
    public void typingIsSentToTheServer() {
        logIn("anna");
        ChannelActivity channel = open(10);
        input(channel).setText("I am wri");
        // ChatServer.typing lists the usernames currently marked as typing in that channel.
        await("anna typing", () -> ChatServer.typing(10).contains("anna"));
        input(channel).setText("");
        await("anna stopped", () -> !ChatServer.typing(10).contains("anna"));
    }

    private static EditText input(ChannelActivity channel) {
        return channel.findViewById(R.id.main_new_message_input);
    }

    /**
     * setText replaces whatever the input held, so this never appends to a quote or draft.
     */
    private static void send(ChannelActivity channel, String text) {
        input(channel).setText(text);
        channel.findViewById(R.id.send_button).performClick();
    }

    /** The clock (pending) or check (sent) beside one of the user's own shown messages. */
    private static ImageView sendStatus(ChannelActivity channel, String text) {
        // Walks up from the text view to the row that is the list's direct child, then finds the
        // status image inside that row; a text not shown makes messageView null and this throws.
        View row = messageView(channel, text);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.chat_message_loading_image_view);
    }

    /**
     * Throws IndexOutOfBoundsException if the channel has no messages.
     */
    private static Message lastMessage(int channelId) {
        List<Message> messages = ChatServer.messages(channelId);
        return messages.get(messages.size() - 1);
    }

    /** Long-presses the shown message and picks the option of that label from its menu. */
    private static void chooseOption(ChannelActivity channel, String text, int label) {
        // performLongClick returns true only if a listener handled the press, so this fails early
        // when no menu was attached.
        assertTrue(messageView(channel, text).performLongClick());
        // The menu is the latest dialog shown, which is the one the long press just opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListAdapter options = menu.getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            // Options are matched by the label's resolved string against each item's text, so the
            // order of the menu does not matter.
            if (channel.getString(label).equals(options.getItem(i).toString())) {
                // Clicking position i runs the dialog's item listener just as a tap would; the
                // view and id arguments are not needed for that.
                menu.getListView().performItemClick(null, i, 0);
                return;
            }
        }
        // Reached only when no option carries the label.
        throw new AssertionError("no option " + channel.getString(label));
    }
}
