/*
 * Tests a member's profile screen, reached by opening a room's details with
 * ChannelDetailsTest.openDetails and tapping a member row. openProfile waits until the full name
 * shows, so later row lookups see the loaded profile. row finds a contact or action row by its
 * list_button_text label. The tests cover mail and dial intents, copying the address to the
 * clipboard when no mail app resolves, a profile closed before its answer arrives, starting a
 * private chat, and the reduced rows on one's own profile.
 */
package com.welsabex.android.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.UserProfileActivity;
import com.welsabex.android.channels.channeldetails.ChannelDetailsActivity;
import com.welsabex.server.ChatServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A member's profile from a room's details: name, contact rows, a private chat.
 */
public class UserProfileTest extends AppTest {

    /** Opens the room's details, taps the member at that row and waits for the profile's name. */
    private static UserProfileActivity openProfile(String username, String roomName, int row, String fullName) {
        ChannelDetailsActivity details = ChannelDetailsTest.openDetails(username, roomName);
        RecyclerView members = details.findViewById(R.id.recycler_view);
        // Waits only for the requested row to be bound, not for a full row count; row 0 is the
        // room header.
        await("the members", () -> members.findViewHolderForAdapterPosition(row) != null);
        // The click goes to the widget_user_info_big_layout inside the row rather than the row's
        // itemView.
        members.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.widget_user_info_big_layout).performClick();
        UserProfileActivity profile = nextActivity(UserProfileActivity.class);
        await("the profile", () -> fullName.contentEquals(((TextView) profile.findViewById(R.id.user_full_name)).getText()));
        return profile;
    }

    /** The profile's row showing that text, or null. */
    private static View row(UserProfileActivity profile, String text) {
        ViewGroup rows = profile.findViewById(R.id.main_linear_layout);
        // Only direct children of main_linear_layout are examined, and the first whose label
        // equals the text is returned.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rowText = rows.getChildAt(i).findViewById(R.id.list_button_text);
            if (rowText != null && text.contentEquals(rowText.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void memberProfileShowsContactRows() {
        // General's members in id order: anna, bob, carla, dave.
        UserProfileActivity profile = openProfile("anna", "General", 2, "Bob Cole");

        assertEquals("@bob", ((TextView) profile.findViewById(R.id.welsabex_username)).getText().toString());
        assertNotNull(row(profile, "Backend developer"));
        row(profile, "bob@acme.test").performClick();
        // getNextStartedActivity removes the intent it returns, so the next call yields the dial
        // intent.
        Intent mail = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:bob@acme.test", mail.getDataString());
        row(profile, "+1 555 0102").performClick();
        Intent dial = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the number exactly as displayed, spaces included.
        assertEquals("tel:+1 555 0102", dial.getDataString());
    }

    /** Without a mail app, the email row copies the address. */
    @Test
    public void emailRowWithoutAMailAppCopiesTheAddress() {
        UserProfileActivity profile = openProfile("anna", "General", 2, "Bob Cole");
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, standing for a device with no mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(profile, "bob@acme.test").performClick();

        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bob@acme.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A profile left before the server answers drops the answer. */
    @Test
    public void profileLeftBeforeTheAnswerDropsIt() {
        logIn("anna");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra(UserProfileActivity.USER_ID, 2);
        // The profile is started for user 2, then left and destroyed at once, before its fetch is
        // answered.
        startAndLeave(UserProfileActivity.class, intent).destroy();

        // The profile's answer comes in before the answer to this later call.
        AtomicBoolean answered = new AtomicBoolean();
        // The test passes once this later answer arrives, which means the earlier answer for the
        // destroyed profile was handled without failing.
        WelsaBexAPIClient.getInstance().getUser(2, response -> answered.set(true));
        await("the profile's answer", answered::get);
    }

    @Test
    public void openingAPrivateChatStartsOne() {
        // Design's members: bob, carla; they have no private chat yet.
        UserProfileActivity profile = openProfile("bob", "Design", 2, "Carla Diaz");
        // The label comes from the app's string resources, so the lookup follows the displayed
        // text.
        row(profile, profile.getString(R.string.open_private_message)).performClick();
        nextActivity(ChannelActivity.class);

        // Both must hold: the server now has a bob-carla private chat, and the session's current
        // channel is that chat.
        await("the private chat", () -> ChatServer.privateChat("bob", "carla") != null
                && WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel() != null
                && WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().getId()
                        == ChatServer.privateChat("bob", "carla").id);
    }

    @Test
    public void ownProfileOffersNoPrivateChat() {
        // Row 1 of General is anna herself, the logged-in user.
        UserProfileActivity profile = openProfile("anna", "General", 1, "Anna Berg");

        assertNotNull(row(profile, "anna@acme.test"));
        // Her own contact rows show, but the private-chat row does not.
        assertNull(row(profile, profile.getString(R.string.open_private_message)));
    }
}
