package com.welsabex.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.GrapeCallManager;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.jitsi.GrapeCallActivity;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Calls placed from the chat screen: the server's call, its keep-alive and its end.
 */
public class CallTest extends AppTest {

    /** The user opens a chat: its toolbar, once the call button shows. */
    private static Toolbar openChat(int channelId) {
        ChannelActivity chat = launch(ChannelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra(ChannelActivity.CHANNEL_ID, channelId));
        Toolbar toolbar = chat.findViewById(R.id.main_toolbar);
        await("the call button", () -> {
            MenuItem item = toolbar.getMenu().findItem(R.id.menu_call);
            return item != null && item.isVisible();
        });
        return toolbar;
    }

    /** The user taps the call button of a chat: the call screen, once shown. */
    private static GrapeCallActivity callFromChat(int channelId) {
        openChat(channelId).getMenu().performIdentifierAction(R.id.menu_call, 0);
        await("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        GrapeCallActivity screen = nextActivity(GrapeCallActivity.class);
        await("the call shown", () -> !screen.getSupportFragmentManager().getFragments().isEmpty()
                && screen.getSupportFragmentManager().getFragments().get(0).isResumed());
        return screen;
    }

    private static State.Call callIn(int channelId) {
        for (State.Call call : ChatServer.calls()) {
            if (call.channel == channelId) {
                return call;
            }
        }
        return null;
    }

    /** A private call rings the partner, is active once answered, keeps alive, and ends on hang-up. */
    @Test
    public void privateCallIsActiveUntilHungUp() {
        logIn("anna");
        GrapeCallActivity screen = callFromChat(20);
        await("the server's call", () -> callIn(20) != null);
        State.Call call = callIn(20);
        assertEquals("calling", call.state);
        assertTrue(call.invited.contains(ChatServer.user("bob").id));

        ChatServer.call("bob", "calls.join", Map.of("call_id", call.id));
        assertEquals("active", call.state);
        long answered = call.lastAlive.get(ChatServer.user("anna").id);
        await("anna's keep-alive", () -> call.lastAlive.get(ChatServer.user("anna").id) > answered);
        assertEquals("active", call.state);

        screen.onBackPressed();
        await("the call finished", () -> "finished".equals(call.state));
        assertTrue(screen.isFinishing());
    }

    /** A call screen whose channel comes while the user is in another app shows the call on return. */
    @Test
    public void callLoadedInTheBackgroundShowsOnReturn() {
        logIn("anna");
        openChat(20).getMenu().performIdentifierAction(R.id.menu_call, 0);
        await("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<GrapeCallActivity> controller = startAndLeave(GrapeCallActivity.class, intent);
        await("the call added", () -> !controller.get().getSupportFragmentManager().getFragments().isEmpty());
        controller.restart().resume().visible();

        await("the call shown", () -> controller.get().getSupportFragmentManager().getFragments().get(0).isResumed());
    }

    /** The partner hanging up ends the private call on this side too: the call screen closes. */
    @Test
    public void partnerHangingUpClosesTheCallScreen() {
        logIn("anna");
        GrapeCallActivity screen = callFromChat(20);
        await("the server's call", () -> callIn(20) != null);
        State.Call call = callIn(20);
        ChatServer.call("bob", "calls.join", Map.of("call_id", call.id));

        ChatServer.call("bob", "calls.hangup", Map.of("call_id", call.id));
        await("the call screen to close", screen::isFinishing);
        assertEquals("finished", call.state);
    }

    /** While the partner is in another call, a private call can't be started. */
    @Test
    public void partnerInAnotherCallCannotBeCalled() {
        logIn("anna");
        ChatServer.call("bob", "calls.call", Map.of("channel_id", 13));
        openChat(20).getMenu().performIdentifierAction(R.id.menu_call, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_cannot_start), ShadowToast.getTextOfLatestToast());
        assertNull(callIn(20));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** Anna invites Bob to her call in General: he rings in the strip over the call until he joins. */
    @Test
    public void invitedUserRingsThenJoins() {
        logIn("anna");
        GrapeCallActivity screen = callFromChat(10);
        State.Call call = inviteBob(screen);
        RecyclerView strip = screen.findViewById(R.id.rv_invited);
        await("bob ringing in the strip", () -> strip.getAdapter().getItemCount() == 1);

        ChatServer.call("bob", "calls.join", Map.of("call_id", call.id));
        await("the strip emptied", () -> strip.getAdapter().getItemCount() == 0);
        assertTrue(call.members.contains(ChatServer.user("bob").id));
        assertEquals("Bob Cole " + screen.getString(R.string.call_user_accepted), ShadowToast.getTextOfLatestToast());
    }

    /** Cancelling a ringing invite from the strip stops it on the server, without a "missed" toast. */
    @Test
    public void cancellingAnInviteStopsTheRinging() {
        logIn("anna");
        GrapeCallActivity screen = callFromChat(10);
        State.Call call = inviteBob(screen);
        RecyclerView strip = screen.findViewById(R.id.rv_invited);
        await("bob ringing in the strip", () -> strip.getAdapter().getItemCount() == 1);
        int toasts = ShadowToast.shownToastCount();

        row(strip, "Bob Cole").findViewById(R.id.invited_member_cancel).performClick();
        await("the strip emptied", () -> strip.getAdapter().getItemCount() == 0);
        assertTrue(call.invited.isEmpty());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** In a group call, picks Bob in the invite list and invites him; the server's call. */
    private State.Call inviteBob(GrapeCallActivity screen) {
        await("the invite button", () -> screen.findViewById(R.id.iv_invite_call) != null);
        State.Call call = callIn(screen.getIntent().getIntExtra(GrapeCallManager.GRAPE_CHANNEL_ID, -1));
        screen.findViewById(R.id.iv_invite_call).performClick();
        await("the invite list", () -> {
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter().getItemCount() == 3;
        });
        row(screen.findViewById(R.id.recycler_view), "Bob Cole").performClick();
        screen.findViewById(R.id.iv_invite).performClick();
        await("bob invited", () -> call.invited.contains(ChatServer.user("bob").id));
        return call;
    }

    /** The row of list that shows name, laid out as on a phone screen. */
    private static View row(RecyclerView list, String name) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
