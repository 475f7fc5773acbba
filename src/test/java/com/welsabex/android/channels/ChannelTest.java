package com.welsabex.android.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A chat opened from the list shows its history and follows the server live. */
public class ChannelTest extends AppTest {

    /** Tapping a chat in the list opens it with its history from the server. */
    @Test
    public void tappingAChatShowsItsHistory() {
        ChannelActivity channel = tapChat(logIn("anna"), "General");
        await("the history", () -> shownTexts(channel).contains("Here are the meeting notes."));
        assertEquals("General", ((TextView) channel.findViewById(R.id.main_toolbar_title)).getText().toString());
    }

    /** A private chat tapped in the list shows its partner and the partner's status in the toolbar. */
    @Test
    public void tappedPrivateChatShowsItsPartner() {
        ChannelActivity channel = tapChat(logIn("anna"), "Bob Cole");
        assertEquals("Bob Cole", ((TextView) channel.findViewById(R.id.main_toolbar_title)).getText().toString());
        assertEquals(View.VISIBLE, channel.findViewById(R.id.main_toolbar_status).getVisibility());
    }

    /** A chat opened once shows its history again from the local database while the server is gone. */
    @Test
    public void historyComesFromTheLocalDatabaseWhenOffline() {
        MainActivity main = logIn("anna");
        ChannelActivity first = tapChat(main, "General");
        await("the history", () -> shownTexts(first).contains("Here are the meeting notes."));
        first.finish();
        ChatServer.stopAccepting();
        try {
            ChannelActivity again = tapChat(main, "General");
            await("the stored history", () -> shownTexts(again).contains("Here are the meeting notes."));
        } finally {
            ChatServer.restart();
        }
    }

    /** A chat whose channel comes while the user is in another app shows its history on return. */
    @Test
    public void chatLoadedInTheBackgroundShowsOnReturn() {
        logIn("anna");
        ActivityController<ChannelActivity> controller = startAndLeave(ChannelActivity.class, channelIntent(10));
        await("the channel", () -> WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel() != null
                && WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().getId() == 10);
        controller.restart().resume().visible();

        await("the history", () -> shownTexts(controller.get()).contains("Here are the meeting notes."));
        controller.pause().stop().destroy();
    }

    /** Scrolling up to the oldest message shown loads the page before it. */
    @Test
    public void scrollingUpLoadsOlderMessages() {
        for (int i = 1; i <= 60; i++) {
            ChatServer.post("bob", 11, "Message " + i);
        }
        logIn("anna");
        ChannelActivity channel = open(11);
        RecyclerView list = channel.findViewById(R.id.fragment_recyclerView);
        await("the first page", () -> shownTexts(channel).contains("Message 60"));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await("the older page", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return shownTexts(channel).contains("Anyone up for coffee?");
        });
    }

    /** Another user's new, edited and deleted messages change the open chat as they happen. */
    @Test
    public void anotherUsersChangesShowLive() {
        logIn("anna");
        ChannelActivity channel = open(10);
        String id = ChatServer.post("bob", 10, "Is the beta ready?");
        await("bob's message", () -> shownTexts(channel).contains("Is the beta ready?"));
        ChatServer.call("bob", "channels.update_message", 10, id, "Is the beta ready for Friday?");
        await("bob's edit", () -> shownTexts(channel).contains("Is the beta ready for Friday?"));
        ChatServer.call("bob", "channels.delete_message", 10, id);
        await("bob's deletion", () -> !shownTexts(channel).contains("Is the beta ready for Friday?"));
    }

    /** The newest message shown is marked read on the server, also one arriving while open. */
    @Test
    public void shownMessagesAreMarkedRead() {
        logIn("anna");
        open(10);
        await("m4 read", () -> "m4".equals(ChatServer.readMessageId("anna", 10)));
        String id = ChatServer.post("bob", 10, "One more thing");
        await("the new message read", () -> id.equals(ChatServer.readMessageId("anna", 10)));
    }

    /** Another user typing shows in the toolbar, and goes when they stop. */
    @Test
    public void typingShowsInTheToolbar() {
        logIn("anna");
        ChannelActivity channel = open(10);
        TextView status = channel.findViewById(R.id.main_toolbar_status_text);
        ChatServer.call("bob", "channels.set_typing", 10, true);
        await("bob typing", () -> status.isShown() && "Bob Cole is typing…".equals(status.getText().toString()));
        ChatServer.call("bob", "channels.set_typing", 10, false);
        await("bob stopped", () -> !status.isShown());
    }

    /** An unknown chat id closes the screen instead of showing an empty chat. */
    @Test
    public void unknownChatClosesTheScreen() {
        logIn("anna");
        ChannelActivity channel = launch(ChannelActivity.class, channelIntent(999));
        await("the screen to close", channel::isFinishing);
        assertNull(ChatServer.channel(999));
    }

    // region helpers shared by this package's tests

    static Intent channelIntent(int channelId) {
        return new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra(ChannelActivity.CHANNEL_ID, channelId);
    }

    /** Opens a chat as the starters do, by its id, and waits for its history. */
    static ChannelActivity open(int channelId) {
        ChannelActivity channel = launch(ChannelActivity.class, channelIntent(channelId));
        await("the history of " + channelId, () -> !shownTexts(channel).isEmpty());
        return channel;
    }

    /** Taps the chat of that name in the chat list and opens the screen it starts. */
    static ChannelActivity tapChat(MainActivity main, String name) {
        await(name + " in the list", () -> findText(main.getWindow().getDecorView(), name) != null);
        View row = findText(main.getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        return nextActivity(ChannelActivity.class);
    }

    /** The message texts on screen, newest first. */
    static List<String> shownTexts(ChannelActivity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView text : shownMessageViews(activity)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    static List<TextView> shownMessageViews(ChannelActivity activity) {
        List<TextView> views = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.fragment_recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.chat_message_text);
            if (text != null) {
                views.add(text);
            }
        }
        return views;
    }

    /** The shown view of that message's text, or null. */
    static TextView messageView(ChannelActivity activity, String text) {
        for (TextView view : shownMessageViews(activity)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    // endregion
}
