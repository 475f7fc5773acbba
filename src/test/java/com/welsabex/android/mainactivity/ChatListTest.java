/*
 * Drives MainActivity's chat list through its views after logging in as a seeded user. Server
 * state is changed through ChatServer (posts, invites, read marks, organisation changes), and the
 * test then waits for the screen to follow. Every check reads what is on screen: rows flattens
 * each list row into its visible texts joined by " | ", and row and rowView find a row by its
 * leading name. tabTitle reads a tab's label, and drawerRow finds a drawer row by its exact text.
 * Server pushes arrive asynchronously, so each test first waits for the first load. That way the
 * later wait sees the change and not the initial list.
 */
package com.welsabex.android.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.channels.RoomDialogFragment;
import com.welsabex.android.channels.UserProfileActivity;
import com.welsabex.android.joinrooms.JoinRoomsActivity;
import com.welsabex.android.login.IntroActivity;
import com.welsabex.android.settings.SettingsActivity;
import com.welsabex.server.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The main screen's chat list: tabs, live updates, search and the drawer, as anna sees
 * them against the replacement server's seed.
 */
public class ChatListTest extends AppTest {

    /**
     * View pager positions of the two tabs. They index the tab labels and form part of the
     * fragment tag that tabView looks up.
     */
    private static final int CHATS = 0;
    private static final int FAVORITES = 1;

    /** Rooms and private chats, each with its last message. */
    @Test
    public void chatsTabListsRoomsAndPrivateChatsWithLastMessages() {
        MainActivity main = logIn("anna");
        // Waiting for the full count first ensures the overview has loaded before any single row
        // is read.
        await("anna's five chats", () -> rows(main, CHATS).size() == 5);
        // row matches on the name at the start of the flattened text; the last message is one of
        // the texts joined after it.
        assertTrue(row(main, CHATS, "General").contains("Here are the meeting notes."));
        assertTrue(row(main, CHATS, "Bob Cole").contains("Sure, at noon."));
        assertTrue(row(main, CHATS, "Carla Diaz").contains("Can you review the logo draft?"));
        assertTrue(row(main, CHATS, "Secret Plans").contains("Launch checklist"));
    }

    /** Another user's message puts its chat on top with an unread count, also in the tab title. */
    @Test
    public void messageFromAnotherUserMovesItsChatUpWithUnreadCount() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);
        // The title is read after the load, so it holds the seed's count. It should rise from 2 to
        // 3 once bob's message adds an unread chat.
        String titleBefore = tabTitle(main, CHATS);

        // Channel 20 is the anna–bob private chat, the same id the search test expects when Bob
        // Cole's row is clicked.
        ChatServer.post("bob", 20, "Meeting at three?");

        await("bob's chat on top", () -> rows(main, CHATS).get(0).contains("Meeting at three?"));
        assertTrue(rows(main, CHATS).get(0).startsWith("Bob Cole"));
        // A visible unread badge is the last text collected in the row, so "| 1" ends it.
        assertTrue(rows(main, CHATS).get(0).endsWith("| 1"));
        assertEquals("CHATS (2)", titleBefore);
        assertEquals("CHATS (3)", tabTitle(main, CHATS));
    }

    /** The user's own message, sent from another device, becomes its chat's last message without an unread count. */
    @Test
    public void ownMessageBecomesLastMessageWithoutUnreadCount() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);

        // Channel 11 is Random. A post made as anna herself is what a message from her other
        // device looks like to this client.
        ChatServer.post("anna", 11, "Launch moved to Tuesday 9:30");

        await("random on top", () -> rows(main, CHATS).get(0).contains("Launch moved to Tuesday 9:30"));
        assertTrue(rows(main, CHATS).get(0).startsWith("Random"));
        // Ending on the message text means no badge text follows it, and the title count stays at
        // 2.
        assertTrue(rows(main, CHATS).get(0).endsWith("Launch moved to Tuesday 9:30"));
        assertEquals("CHATS (2)", tabTitle(main, CHATS));
    }

    /** The favourites tab lists the pinned chats only: General for anna. */
    @Test
    public void favoritesTabShowsPinnedChats() {
        MainActivity main = logIn("anna");
        // Only one row, because General is the only chat pinned for anna in the seed.
        await("the favourites", () -> rows(main, FAVORITES).size() == 1);
        assertTrue(rows(main, FAVORITES).get(0).startsWith("General"));
    }

    /** A new message in a pinned chat shows in the favourites tab too, with its unread count. */
    @Test
    public void messageInPinnedChatUpdatesFavorites() {
        MainActivity main = logIn("anna");
        await("the favourites", () -> rows(main, FAVORITES).size() == 1);

        // Channel 10 is General, the pinned chat, so the post must also reach the favourites tab.
        ChatServer.post("bob", 10, "Release is out");

        await("the message in favourites", () -> rows(main, FAVORITES).get(0).contains("Release is out"));
        // The row ends with sender, message and badge. A count of 2 after one new post means
        // General already had one unread message.
        assertTrue(rows(main, FAVORITES).get(0).endsWith("Bob | Release is out | 2"));
    }

    /** A room someone else adds the user to appears in the chats tab at once. */
    @Test
    public void roomUserIsAddedToAppears() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);

        // The invite of anna to channel 13 is made as bob. Only the server's push can add the
        // Design row, growing anna's list from five to six.
        ChatServer.call("bob", "channels.invite", 13, new String[]{"anna"});

        await("the design room", () -> row(main, CHATS, "Design") != null);
        assertEquals(6, rows(main, CHATS).size());
    }

    /** The toolbar's search finds rooms and people by name. */
    @Test
    public void searchFindsUserAndRoom() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);

        // "an" matches Dave Evans, Random and Secret Plans by name; Bob Cole, Carla Diaz and
        // General drop out.
        search(main, "an");

        // Dave Evans is not in the overview, since anna has no private chat with him. His row
        // appearing shows the results have replaced the overview.
        await("rooms and people matching 'an'", () -> row(main, CHATS, "Dave Evans") != null);
        assertTrue(row(main, CHATS, "Random") != null);
        assertTrue(row(main, CHATS, "Secret Plans") != null);
        assertEquals(3, rows(main, CHATS).size());
    }

    /** An emptied query leaves the search and shows the overview again. */
    @Test
    public void emptiedSearchShowsTheOverviewAgain() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);
        search(main, "an");
        // Waiting for the three results first means the later wait for five rows sees the overview
        // returning, not the list that was already there.
        await("the search results", () -> rows(main, CHATS).size() == 3);

        // An empty query counts as leaving the search, not as a search that matches everything.
        search(main, "");

        await("the overview", () -> rows(main, CHATS).size() == 5);
        assertTrue(row(main, CHATS, "Bob Cole") != null);
    }

    /** A search that matches nothing shows the blank state instead of rows. */
    @Test
    public void searchWithoutMatchesShowsBlankState() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);

        search(main, "zzz");

        // The blank state view belongs to the chats tab's fragment and is looked up once; its
        // visibility is what changes.
        View blankState = tabView(main, CHATS).findViewById(R.id.blank_state_layout);
        await("the blank state", () -> blankState.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(main, CHATS).size());
    }

    /** A found user with a private chat opens it; one without opens their profile. */
    @Test
    public void foundUserOpensPrivateChatOrProfile() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);

        // "e" matches both people. Bob has a private chat with anna and dave has none, so the two
        // clicks take different paths.
        search(main, "e");
        await("bob and dave", () -> rowView(main, CHATS, "Bob Cole") != null && rowView(main, CHATS, "Dave Evans") != null);

        rowView(main, CHATS, "Bob Cole").performClick();
        // getNextStartedActivity consumes the recorded intent, so the next call reads only the
        // intent from the second click.
        assertEquals(20, shadowOf(main).getNextStartedActivity().getIntExtra("CHANNEL_ID", -1));
        rowView(main, CHATS, "Dave Evans").performClick();
        assertEquals(UserProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Reading a chat on another device clears its unread count here, and in the tab title. */
    @Test
    public void chatReadElsewhereLosesItsUnreadCount() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);
        // In the seed, Secret Plans starts with one unread message.
        assertTrue(row(main, CHATS, "Secret Plans").endsWith("| 1"));

        // Marks channel 12 as read up to message m7, as anna, without touching this client. Only
        // the server's push can clear the badge.
        ChatServer.call("anna", "channels.read", 12, "m7");

        await("secret plans read", () -> !row(main, CHATS, "Secret Plans").endsWith("| 1"));
        assertEquals("CHATS (1)", tabTitle(main, CHATS));
    }

    /** Log out from the drawer: the intro, with no token and no socket left. */
    @Test
    public void logOutReturnsToIntroWithoutToken() {
        MainActivity main = logIn("anna");

        // The resource overload throws if the row is missing, so a missing log-out row fails
        // loudly rather than with a null pointer.
        drawerRow(main, R.string.drawer_log_out).performClick();

        IntroActivity intro = nextActivity(IntroActivity.class);
        assertTrue(main.isFinishing());
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
        // The socket count is read on the server side. The close completes asynchronously, so the
        // test waits for zero.
        await("the socket closed", () -> ChatServer.connectedSockets("anna") == 0);
        // isShown requires the button and all its ancestors to be visible, so the intro must be at
        // its logged-out state.
        assertTrue(intro.findViewById(R.id.intro_intro_log_in_button).isShown());
    }

    /** The drawer's Settings, Join rooms and Create room rows open their screens. */
    @Test
    public void drawerRowsStartTheirScreens() {
        MainActivity main = logIn("anna");

        // Each nextActivity takes the start recorded for the preceding click, so every row is
        // checked against its own screen.
        drawerRow(main, R.string.drawer_settings).performClick();
        nextActivity(SettingsActivity.class);
        drawerRow(main, R.string.drawer_join_rooms).performClick();
        nextActivity(JoinRoomsActivity.class);
        drawerRow(main, R.string.create_new_room).performClick();
        // Create room starts no activity; it adds a RoomDialogFragment under the tag "dialog".
        await("the create room dialog", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof RoomDialogFragment);
    }

    /** Bob is in two organisations: the drawer lists both, and picking the other shows its name and chats. */
    @Test
    public void drawerSwitchesToTheOtherOrganization() {
        MainActivity main = logIn("bob");
        // Bob logs in to Acme, his first organisation, with four chats there.
        await("bob's Acme chats", () -> rows(main, CHATS).size() == 4);
        assertEquals("Acme", text(main, R.id.main_toolbar_title));

        // Organisation rows in the drawer hold only the organisation's name, so they match by
        // exact text.
        drawerRow(main, "Globex").performClick();

        // Both the count and the Lobby row are required, so the wait ends only once Acme's rows
        // have been replaced.
        await("the Globex lobby", () -> rows(main, CHATS).size() == 1 && row(main, CHATS, "Lobby") != null);
        assertEquals("Globex", text(main, R.id.main_toolbar_title));
        assertEquals("Globex", text(main, R.id.drawer_header_organization));
    }

    /** Removed from his current organisation, bob lands in the other; removed from his last, he is logged out. */
    @Test
    public void removalFromOrganizationsSwitchesThenLogsOut() {
        MainActivity main = logIn("bob");
        await("bob's Acme chats", () -> rows(main, CHATS).size() == 4);

        // Organisation 1 is Acme and 2 is Globex, as the titles after each removal show.
        ChatServer.removeFromOrganization("bob", 1);
        await("the Globex lobby", () -> "Globex".equals(text(main, R.id.main_toolbar_title)) && row(main, CHATS, "Lobby") != null);
        assertEquals(1, rows(main, CHATS).size());
        // The String overload returns null instead of throwing, so a row's absence can be
        // asserted.
        assertNull(drawerRow(main, "Acme"));

        ChatServer.removeFromOrganization("bob", 2);
        // Losing the last organisation finishes MainActivity, and the intro is started in its
        // place.
        await("the log-out", main::isFinishing);
        nextActivity(IntroActivity.class);
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
    }

    /** An organisation anna is added to appears in the drawer beside her first one. */
    @Test
    public void organizationUserIsAddedToAppearsInTheDrawer() {
        MainActivity main = logIn("anna");
        await("the chats", () -> rows(main, CHATS).size() == 5);
        // With a single organisation anna's drawer lists no organisation rows, so Acme shows only
        // once a second one arrives.
        assertNull(drawerRow(main, "Acme"));

        ChatServer.addToOrganization("anna", 2);

        await("the Globex row", () -> drawerRow(main, "Globex") != null);
        assertTrue(drawerRow(main, "Acme") != null);
    }

    /** A rename of the current organisation shows in the title and the drawer header. */
    @Test
    public void renamedOrganizationShowsInTheTitle() {
        MainActivity main = logIn("anna");
        await("the title", () -> "Acme".equals(text(main, R.id.main_toolbar_title)));

        // Renames organisation 1, anna's current one, on the server only.
        ChatServer.renameOrganization(1, "Acme Labs");

        await("the new title", () -> "Acme Labs".equals(text(main, R.id.main_toolbar_title)));
        assertEquals("Acme Labs", text(main, R.id.drawer_header_organization));
    }

    // region helpers

    private static String text(MainActivity main, int id) {
        // Assumes the view with this id is a TextView; any other view type fails the cast.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Types query into the toolbar's search, as the user does after tapping its icon. */
    private static void search(MainActivity main, String query) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // Expanding the item first sets up the search view as a tap on the icon does. setQuery
        // with submit false then fires only the text-change listener, just as typing does.
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setQuery(query, false);
    }

    private static View tabView(MainActivity main, int position) {
        // Page fragments carry the tag form that FragmentPagerAdapter gives them
        // ("android:switcher:<pager id>:<position>"). That lets a tab's fragment be found without
        // reaching into the adapter.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
    }

    /** The rows a tab shows, top to bottom, each as its visible texts joined by " | ". */
    private static List<String> rows(MainActivity main, int position) {
        RecyclerView list = tabView(main, position).findViewById(R.id.fragment_recyclerView);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as RecyclerView children are read, so rows that were never laid out
        // are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String row(MainActivity main, int position, String name) {
        View view = rowView(main, position, name);
        return view == null ? null : texts(view);
    }

    private static View rowView(MainActivity main, int position, String name) {
        RecyclerView list = tabView(main, position).findViewById(R.id.fragment_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The name must be the whole first text, followed by " |" or standing alone. So "Bob"
            // does not match "Bob Cole | …", since "Bob |" is not its prefix.
            if (texts(list.getChildAt(i)).startsWith(name + " |") || texts(list.getChildAt(i)).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        // Example: a row whose visible texts are "Random" and "Hello" flattens to "Random |
        // Hello". A hidden badge adds nothing.
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view cuts off its whole subtree, so hidden badges and hidden groups never add
        // text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so an empty badge leaves no trailing separator. Children
        // are visited depth-first in child order, which fixes the order of the texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String tabTitle(MainActivity main, int position) {
        // Assumes the tab layout's first child holds one TextView per tab, in pager order. Its
        // text includes the count in parentheses.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.material_tabs)).getChildAt(0);
        return ((TextView) tabs.getChildAt(position)).getText().toString();
    }

    private static View drawerRow(MainActivity main, int title) {
        // Resolves the resource string first, then uses the text lookup, which returns null when
        // no row matches.
        View row = drawerRow(main, main.getString(title));
        if (row == null) {
            throw new AssertionError("no drawer row " + main.getString(title));
        }
        return row;
    }

    /** The drawer's row showing text, or null. */
    private static View drawerRow(MainActivity main, String text) {
        RecyclerView drawer = main.findViewById(R.id.drawer_left_recyclerView);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // Exact equality, so a drawer row made of more than one text can never match.
            if (texts(drawer.getChildAt(i)).equals(text)) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    // endregion
}
