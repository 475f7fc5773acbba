/*
 * Covers the create-room dialog opened from the drawer. The helper logs in, waits for the drawer
 * row, opens the dialog, fills in the name and presses the positive button. It returns the dialog
 * so tests can inspect it afterwards. A successful create is checked on the server and through the
 * intent that opens the new room. A refusal is checked through the error set on the name field
 * while the dialog stays open.
 */
package com.welsabex.android.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Creating a room from the drawer through RoomDialogFragment in create mode.
 */
public class RoomDialogTest extends AppTest {

    /** Logs in, taps "Create new room" in the drawer and types the name into the dialog. */
    private static AlertDialog createRoomDialog(String username, String roomName) {
        MainActivity main = logIn(username);
        RecyclerView drawer = main.findViewById(R.id.drawer_left_recyclerView);
        String createRoom = main.getString(R.string.create_new_room);
        // The drawer binds its rows asynchronously; drawerRow returns null until the row exists,
        // which the wait relies on.
        await("the drawer", () -> drawerRow(drawer, createRoom) != null);
        drawerRow(drawer, createRoom).performClick();
        await("the create dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.room_name_edit_text)).setText(roomName);
        // The name is already in the field when the positive button is pressed, so validation sees
        // it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static View drawerRow(RecyclerView drawer, String title) {
        // Only bound children are scanned, so a row scrolled out of view is not found.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.drawer_item_text);
            if (title.contentEquals(text.getText())) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    private static CharSequence nameError(AlertDialog dialog) {
        // getError stays null until the field has an error, which is what the tests wait on.
        return ((TextView) dialog.findViewById(R.id.room_name_edit_text)).getError();
    }

    @Test
    public void createdRoomIsJoinedAndOpened() {
        AlertDialog dialog = createRoomDialog("bob", "Launch Party");

        // The new room's screen is started only after creation, so the server checks below run
        // after the room exists.
        await("the new room's screen", () -> shadowOf(RuntimeEnvironment.getApplication())
                .peekNextStartedActivity() != null);
        State.Channel room = ChatServer.room("Launch Party");
        assertTrue(room.isPublic);
        // The creator is the room's only member.
        assertEquals(List.of("bob"), ChatServer.members(room.id));
        // This takes the intent that was only peeked above.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), opened.getComponent().getClassName());
        // A missing extra yields -1 and fails the comparison.
        assertEquals(room.id, opened.getIntExtra(ChannelActivity.CHANNEL_ID, -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void takenNameIsRefused() {
        AlertDialog dialog = createRoomDialog("bob", "general");

        // This error is awaited, unlike the blank-name error below, because it does not appear at
        // once.
        await("the error", () -> nameError(dialog) != null);
        assertEquals("A room named general exists already.", nameError(dialog).toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void emptyNameIsRefused() {
        AlertDialog dialog = createRoomDialog("bob", "   ");

        // A whitespace-only name is refused at once, with no waiting, and the error comes from a
        // string resource.
        assertEquals(dialog.getContext().getString(R.string.room_name_missing), nameError(dialog).toString());
        // No room was created on the server for the blank name.
        assertNull(ChatServer.room(""));
    }
}
