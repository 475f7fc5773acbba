/*
 * Checks two entries of a message's long-press menu. Each test first opens a chat straight from an
 * intent, as a notification would, finds a known message among the bound rows and long-presses it.
 * choose then taps an entry by its localized label: one entry opens the info screen and the other
 * puts a link on the clipboard. messageText works on both the chat list and the info screen's list
 * because both show messages in the same text view id.
 */
package com.welsabex.android.rooms;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.messages.MessageInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A sent message's long-press menu offers its info and its link.
 */
public class MessageInfoTest extends AppTest {

    /**
     * Rows are matched on this exact text rather than on their position.
     */
    private static final String BOBS_MESSAGE = "Thanks @anna, the weekly report is ready.";

    /** Opens General as anna, as a notification opens it, and long-presses bob's message. */
    private static AlertDialog messageMenu() {
        logIn("anna");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra(ChannelActivity.CHANNEL_ID, 10);
        ChannelActivity room = launch(ChannelActivity.class, intent);
        // Messages load asynchronously, so the row is polled for before it is long-pressed.
        await("bob's message", () -> messageText(room.findViewById(R.id.fragment_recyclerView)) != null);
        messageText(room.findViewById(R.id.fragment_recyclerView)).performLongClick();
        // The latest dialog is taken to be the menu the long press just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text view of bob's message among the shown rows, or null. */
    private static View messageText(RecyclerView messages) {
        // The null check lets this be polled before the list exists; it then returns null instead
        // of throwing.
        for (int i = 0; messages != null && i < messages.getChildCount(); i++) {
            TextView text = messages.getChildAt(i).findViewById(R.id.chat_message_text);
            // Children without this text view are skipped rather than dereferenced.
            if (text != null && BOBS_MESSAGE.contentEquals(text.getText())) {
                return text;
            }
        }
        return null;
    }

    /** Taps the menu item with that label. */
    private static void choose(AlertDialog menu, String label) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.contentEquals((CharSequence) items.getItem(i))) {
                // No row view is passed, and the position also serves as the item id.
                menu.getListView().performItemClick(null, i, i);
                return;
            }
        }
        // A missing entry fails with its label instead of passing silently.
        throw new AssertionError("no " + label + " in the message menu");
    }

    @Test
    public void messageInfoShowsTheMessage() {
        AlertDialog menu = messageMenu();
        choose(menu, menu.getContext().getString(R.string.message_info));

        MessageInfoActivity info = nextActivity(MessageInfoActivity.class);
        RecyclerView list = info.findViewById(R.id.recycler_view);
        await("the message", () -> messageText(list) != null);
        // The info screen lists exactly one item: the message itself.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void messageLinkIsCopied() {
        AlertDialog menu = messageMenu();
        choose(menu, menu.getContext().getString(R.string.get_message_link));

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        String slug = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().getSlug();
        // The expected link joins a fixed base, the current channel's slug and a fixed message
        // part.
        assertEquals("https://acme.localhost/chat/" + slug + "/m2", link);
    }
}
