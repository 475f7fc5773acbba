/*
 * Drives a room's details screen through Robolectric the way its user would. Each test logs in,
 * long-presses the room in the chat list, picks the menu's first entry, and waits for the details
 * list. It then taps buttons or fills the single-field room dialog, and checks both the screen and
 * the in-process ChatServer. The list's row count is one header row plus one row per member:
 * General's 4 members give 5 rows, and Random or Secret Plans with 2 members give 3. openDetails
 * and members are also used by the profile tests.
 */
package com.welsabex.android.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.channels.channeldetails.ChannelDetailsActivity;
import com.welsabex.android.channels.invitemembers.AddPeopleActivity;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A room's details and members, rename, delete, add people and leave, reached from the
 * chat list as its user reaches them.
 */
public class ChannelDetailsTest extends AppTest {

    /**
     * Logs in and opens a room's details as the chat list offers them: a long press on the room's
     * row, then "Room info".
     */
    static ChannelDetailsActivity openDetails(String username, String roomName) {
        // The room's row must be in the chat list before it can be long-pressed, so it is searched
        // for twice: once as the awaited condition, then again to press it.
        MainActivity main = logIn(username);
        await(roomName + " in the chats", () -> roomRow(main.getWindow().getDecorView(), roomName) != null);
        roomRow(main.getWindow().getDecorView(), roomName).performLongClick();
        // The long-press menu is a framework android.app.AlertDialog, a different class from the
        // appcompat dialog used for rename and delete; item 0 of its list is taken as "Room info".
        await("the room menu", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        return nextActivity(ChannelDetailsActivity.class);
    }

    /** The chat list's row of that room, in either tab, or null. */
    private static View roomRow(View view, String roomName) {
        // Searches depth-first and returns the first match in child order.
        TextView name = view.findViewById(R.id.room_name);
        // A match needs a RecyclerView as its direct parent, so the returned view is a whole list
        // item and the long-press lands on the row, not on a room_name view elsewhere.
        if (view.getParent() instanceof RecyclerView && name != null && roomName.contentEquals(name.getText())) {
            return view;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = roomRow(((ViewGroup) view).getChildAt(i), roomName);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The details list once the header and count rows show. */
    static RecyclerView members(ChannelDetailsActivity details, int rows) {
        // Besides the expected count, the row at position 1 must be bound. That keeps findViewById
        // on the list from running before the header and first member are laid out, e.g. 5 rows
        // for General means header plus 4 members.
        await("the members", () -> {
            RecyclerView list = details.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                    && list.findViewHolderForAdapterPosition(1) != null;
        });
        // Looked up again because the list found inside the lambda is not visible here.
        return details.findViewById(R.id.recycler_view);
    }

    /** Types text into the rename or delete dialog that shows now and confirms it. */
    private static void confirmRoomDialog(String text) {
        // isShowing is required so that a dialog that was already dismissed is not typed into.
        await("the room dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.room_name_edit_text)).setText(text);
        // The same helper serves rename and delete; the typed text is the new name or the
        // confirmation name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void detailsShowTheRoomAndItsMembers() {
        ChannelDetailsActivity details = openDetails("anna", "General");
        RecyclerView list = members(details, 5);

        // findViewById on the list returns the first matching descendant, here the header at
        // position 0; position 1 is the first member.
        assertEquals("General", ((TextView) list.findViewById(R.id.room_name_text_view)).getText().toString());
        assertEquals("4 members", ((TextView) list.findViewById(R.id.people_in_room_title_text_view)).getText().toString());
        TextView firstMember = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.user_name_text_view);
        assertEquals("Anna Berg", firstMember.getText().toString());
    }

    /** Details whose fetch answers while the user is in another app show once the user is back. */
    @Test
    public void detailsLoadedInTheBackgroundShowOnReturn() {
        // The session must exist before the details screen is started directly with the room's id.
        logIn("anna");
        // Started as the chat list starts them, and left before the room's fetch is answered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelDetailsActivity.class).putExtra("CHANNEL_ID", 10);
        ActivityController<ChannelDetailsActivity> controller = startAndLeave(ChannelDetailsActivity.class, intent);
        // Waits while the screen is stopped, so the channel arrives with no visible UI.
        await("the room", () -> controller.get().getChannel() != null);
        // Brings the screen back; the list must then fill from the channel fetched in the
        // background.
        controller.restart().resume().visible();

        assertEquals("General", ((TextView) members(controller.get(), 5).findViewById(R.id.room_name_text_view)).getText().toString());
        // This controller was started by the test itself, so the test tears it down here.
        controller.pause().stop().destroy();
    }

    @Test
    public void renamedRoomHasTheNewNameForOthers() {
        ChannelDetailsActivity details = openDetails("anna", "General");
        members(details, 5).findViewById(R.id.rename_room_button).performClick();
        confirmRoomDialog("Town Hall");

        // Checks the stored name first, then reads it through bob's call, as another member sees
        // it.
        await("the rename", () -> "Town Hall".equals(ChatServer.channel(10).name));
        assertEquals("Town Hall", ChatServer.call("bob", "channels.get", 10).getAsJsonObject().get("name").getAsString());
        // A successful rename is expected to start MainActivity again.
        await("the restart", () -> {
            Intent next = shadowOf(details).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void onlyTheCreatorMayRenameOrDelete() {
        ChannelDetailsActivity details = openDetails("bob", "General");
        RecyclerView list = members(details, 5);

        // bob is a member of General but did not create it, so both buttons must be gone, not just
        // disabled.
        assertEquals(View.GONE, list.findViewById(R.id.rename_room_button).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.delete_room_button).getVisibility());
    }

    @Test
    public void deletedRoomClosesItsScreens() {
        ChannelDetailsActivity details = openDetails("anna", "Secret Plans");
        members(details, 3).findViewById(R.id.delete_room_button).performClick();
        confirmRoomDialog("Secret Plans");

        // Secret Plans is channel 12, so a successful delete leaves no such channel.
        await("the room's screens to close", details::isFinishing);
        assertNull(ChatServer.channel(12));
        // The test expects the finishing details screen to report result code 851.
        assertEquals(851, shadowOf(details).getResultCode());
    }

    @Test
    public void deleteNeedsTheRoomsName() {
        ChannelDetailsActivity details = openDetails("anna", "Secret Plans");
        members(details, 3).findViewById(R.id.delete_room_button).performClick();
        confirmRoomDialog("Not the name");

        // A wrong confirmation name shows an error on the dialog's field and leaves channel 12 in
        // place.
        await("the error", () -> nameError() != null);
        assertEquals("Type the room's name to delete it.", nameError().toString());
        assertNotNull(ChatServer.channel(12));
    }

    @Test
    public void renameToATakenNameIsRefused() {
        ChannelDetailsActivity details = openDetails("anna", "Secret Plans");
        members(details, 3).findViewById(R.id.rename_room_button).performClick();
        // "general" differs from General only in case, yet the rename is expected to be refused.
        confirmRoomDialog("general");

        await("the error", () -> nameError() != null);
        assertEquals("A room named general exists already.", nameError().toString());
        assertEquals("Secret Plans", ChatServer.channel(12).name);
    }

    /**
     * Reads from the latest dialog, which is the room dialog still showing after a refused
     * confirm.
     */
    private static CharSequence nameError() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.room_name_edit_text)).getError();
    }

    @Test
    public void addedPersonHasTheRoom() {
        ChannelDetailsActivity details = openDetails("anna", "Random");
        members(details, 3).findViewById(R.id.add_people_list_button).performClick();
        // The start is peeked for its intent and request code before nextActivity takes the
        // started screen.
        Intent started = shadowOf(details).peekNextStartedActivityForResult().intent;
        assertEquals(850, shadowOf(details).peekNextStartedActivityForResult().requestCode);
        AddPeopleActivity addPeople = nextActivity(AddPeopleActivity.class);
        // Random is channel 11, and Add People receives that id.
        assertEquals(11, started.getIntExtra(AddPeopleActivity.CHANNEL_ID, -1));

        // Those not in the room yet: carla and dave.
        await("the people", () -> {
            RecyclerView people = addPeople.findViewById(R.id.recycler_view);
            return people.getAdapter().getItemCount() == 2 && people.findViewHolderForAdapterPosition(1) != null;
        });
        RecyclerView people = addPeople.findViewById(R.id.recycler_view);
        View carla = people.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Carla Diaz", ((TextView) carla.findViewById(R.id.user_name_text_view)).getText().toString());
        // Tapping selects carla; the invite icon then sends the selection and closes the screen.
        carla.performClick();
        addPeople.findViewById(R.id.iv_invite).performClick();

        await("the invite", addPeople::isFinishing);
        assertTrue(ChatServer.members(11).contains("carla"));
        // carla's chat overview must now list Random, not just the member list on the server.
        String carlasChats = ChatServer.call("carla", "channels.get_overview", 1, new HashMap<>()).toString();
        assertTrue(carlasChats.contains("\"name\":\"Random\""));
    }

    @Test
    public void leavingAPublicRoomReturnsToTheChats() {
        ChannelDetailsActivity details = openDetails("anna", "Random");
        // Random is public, so leaving happens at once with no confirmation, unlike Secret Plans
        // below.
        members(details, 3).findViewById(R.id.leave_room_list_button).performClick();

        await("the chats", () -> {
            Intent next = shadowOf(details).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(ChatServer.members(11).contains("anna"));
    }

    @Test
    public void leavingAPrivateRoomAsksFirst() {
        ChannelDetailsActivity details = openDetails("anna", "Secret Plans");
        members(details, 3).findViewById(R.id.leave_room_list_button).performClick();

        // The confirmation is read right after the tap, and membership is checked as unchanged
        // before confirming.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ChatServer.members(12).contains("anna"));
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await("the leave", () -> !ChatServer.members(12).contains("anna"));
    }
}
