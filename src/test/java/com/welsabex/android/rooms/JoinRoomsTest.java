/*
 * Drives the join-rooms screen against the in-process chat server: each test logs in, opens the
 * screen from the drawer and waits for the list to finish loading before acting. openJoinRooms
 * must be told the exact row count the user will see, and that count includes the first row, which
 * creates a room instead of joining one. A join is checked in two places, the server's member
 * lists and the session's channel overview, because the two update separately.
 */
package com.welsabex.android.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.joinrooms.JoinRoomsActivity;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Join rooms from the drawer: the rooms the user is not in, several joined at once.
 */
public class JoinRoomsTest extends AppTest {

    /** Logs in and taps "Join rooms" in the drawer; returns the screen once its first page shows. */
    private static JoinRoomsActivity openJoinRooms(String username, int rows) {
        MainActivity main = logIn(username);
        RecyclerView drawer = main.findViewById(R.id.drawer_left_recyclerView);
        String joinRooms = main.getString(R.string.drawer_join_rooms);
        // More than one child means the drawer has bound rows beyond the first, so the scan below
        // can find the join row.
        await("the drawer", () -> drawer.getChildCount() > 1);
        // Only bound children are scanned, and every row whose text matches is clicked; if none
        // matches, nothing is clicked.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (joinRooms.contentEquals(((TextView) drawer.getChildAt(i).findViewById(R.id.drawer_item_text)).getText())) {
                drawer.getChildAt(i).performClick();
            }
        }
        JoinRoomsActivity screen = nextActivity(JoinRoomsActivity.class);
        // All three must hold at once: the expected count, the last row bound so roomName can read
        // it, and the progress bar gone so loading has ended; with rows 3, position 2 must have a
        // view holder.
        await("the rooms", () -> list(screen).getAdapter().getItemCount() == rows
                && list(screen).findViewHolderForAdapterPosition(rows - 1) != null
                && screen.findViewById(R.id.loading_progressbar).getVisibility() == View.GONE);
        return screen;
    }

    private static RecyclerView list(JoinRoomsActivity screen) {
        return screen.findViewById(R.id.fragment_recyclerView);
    }

    private static String roomName(JoinRoomsActivity screen, int position) {
        // findViewHolderForAdapterPosition returns null for an unbound position, so callers pass
        // only positions that openJoinRooms has waited for.
        return ((TextView) list(screen).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.room_name)).getText().toString();
    }

    @Test
    public void twoRoomsJoinedAtOnce() {
        // dave is in General only; Secret Plans is private.
        JoinRoomsActivity screen = openJoinRooms("dave", 3);
        // Position 0 is the create-room row, so the joinable rooms start at 1.
        assertEquals("Design", roomName(screen, 1));
        assertEquals("Random", roomName(screen, 2));

        // Both rows are selected before the menu action, so a single request joins them together.
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        list(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_join_rooms);

        // The screen finishing marks the join as answered, so the server checks below run after
        // it.
        await("the join", screen::isFinishing);
        assertTrue(ChatServer.members(11).contains("dave"));
        assertTrue(ChatServer.members(13).contains("dave"));
        // The session overview refreshes on its own schedule, so it is polled instead of read
        // once.
        await("the overview with both rooms", () -> {
            List<Integer> ids = new ArrayList<>();
            for (Channel channel : WelsaBexAPI.getInstance().getSessionContext().getChannelsOverview().getChannels()) {
                ids.add(channel.getId());
            }
            return ids.contains(11) && ids.contains(13);
        });
    }

    @Test
    public void nothingToJoinShowsTheBlankState() {
        // bob is in every room he may see.
        JoinRoomsActivity screen = openJoinRooms("bob", 1);

        // With only the create row in the list, the blank-state layout is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.blank_state_layout).getVisibility());
    }

    @Test
    public void firstRowCreatesARoom() {
        JoinRoomsActivity screen = openJoinRooms("bob", 1);
        list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();

        await("the create dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The room-type radio group tells the create dialog apart from any other AlertDialog.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.room_type_radio_group).isShown());
    }
}
