/*
 * Exercises the connection end to end against ChatServer: events delivered through EventBus,
 * request and error callbacks from WelsaBexAPIClient, and the unreachable-server banner across a
 * stop and restart of the server. Each test first logs in as anna and drives the main looper
 * through await, except the Try now test, which idles without moving the clock.
 */
package com.welsabex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.channels.messages.events.NewMessageEvent;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The app's connection to the server: events, socket calls, the reconnect banner and
 * what a reconnect catches up with.
 */
public class ConnectionTest extends AppTest {

    /** Receives what the app posts for a new message, as a screen would. */
    public static class NewMessageSubscriber {
        /**
         * Holds the latest event and stays null until the first one arrives.
         */
        final AtomicReference<NewMessageEvent> mEvent = new AtomicReference<>();

        /**
         * EventBus finds this method by its onEventMainThread name and its event type, and runs it
         * on the main looper that await idles.
         */
        public void onEventMainThread(NewMessageEvent event) {
            mEvent.set(event);
        }
    }

    /** A message another user posts reaches subscribers as a NewMessageEvent. */
    @Test
    public void serverEventReachesSubscriberAsItsEvent() {
        logIn("anna");
        NewMessageSubscriber subscriber = new NewMessageSubscriber();
        // Registered only after login, so events from logging in are not captured; the finally
        // block unregisters it so the default bus keeps no stale subscriber.
        EventBus.getDefault().register(subscriber);
        try {
            // The server returns the id of the posted message, and the event must carry that id.
            String messageId = ChatServer.post("bob", 11, "Coffee at four?");

            await("the new message event", () -> subscriber.mEvent.get() != null);
            assertEquals(messageId, subscriber.mEvent.get().message.getMessageId());
            assertEquals(11, subscriber.mEvent.get().message.getChannelId());
            assertEquals("Coffee at four?", subscriber.mEvent.get().message.getMessageText());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** A call made while connected goes over the socket and its result reaches the callback. */
    @Test
    public void socketCallResultReachesItsCallback() {
        logIn("anna");
        // A precondition: logIn left the socket open, so the call below goes over it instead of
        // waiting for a connection.
        assertTrue(WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());
        AtomicReference<EventResponse<Channel>> response = new AtomicReference<>();

        // Channel 11 is in the seed under the name Random, as the last assertion checks.
        WelsaBexAPIClient.getInstance().getChannel(11, response::set);

        await("the channel", () -> response.get() != null);
        assertNull(response.get().getError());
        assertEquals("Random", response.get().getResponse().getName());
    }

    /** A call the server refuses reaches the callback as an error with the server's message. */
    @Test
    public void socketCallErrorReachesItsCallback() {
        logIn("anna");
        AtomicReference<EventResponse<Channel>> response = new AtomicReference<>();

        // The server is expected to refuse channel 99 from its seed, so the response carries an
        // error and no channel.
        WelsaBexAPIClient.getInstance().getChannel(99, response::set);

        await("the error", () -> response.get() != null);
        assertTrue(response.get().getError() != null);
        assertNull(response.get().getResponse());
        assertTrue(response.get().getServerErrorMessage() != null);
    }

    /** A lost server shows the banner; once it is back, the app reconnects and hides it. */
    @Test
    public void lostConnectionShowsBannerAndReconnectHidesIt() {
        MainActivity main = logIn("anna");
        String banner = main.getString(R.string.error_server_uncreachable);

        ChatServer.stopAccepting();
        await("the banner", () -> shows(main, banner));
        // The banner is awaited first, and by then the connected flag is expected to be false
        // already.
        assertTrue(!WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());

        ChatServer.restart();
        await("the reconnect", () -> WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());
        await("the banner gone", () -> !shows(main, banner));
        // Exactly one socket for anna, so the reconnect replaced the old socket instead of adding
        // a second one.
        assertEquals(1, ChatServer.connectedSockets("anna"));
    }

    /**
     * The banner's "Try now" connects at once: the app's clock stands still here, so no
     * scheduled reconnect can be what connects.
     */
    @Test
    public void tryNowOnTheBannerReconnectsAtOnce() {
        MainActivity main = logIn("anna");
        ChatServer.stopAccepting();
        await("the banner", () -> shows(main, main.getString(R.string.error_server_uncreachable)));
        ChatServer.restart();

        findText(main.getWindow().getDecorView(), main.getString(R.string.try_now)).performClick();

        // Unlike await, this loop calls idle, which runs only tasks that are already due and never
        // moves the looper clock, so no delayed reconnect attempt can fire.
        long end = System.currentTimeMillis() + 15000;
        // Both conditions must hold, connected and banner gone, and the deadline is checked on
        // every pass.
        while (!WelsaBexAPI.getInstance().isConnectedToWelsaBexServers() || shows(main, main.getString(R.string.error_server_uncreachable))) {
            assertTrue("timed out waiting for the reconnect", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What was posted while the connection was down shows in the chat list after the reconnect. */
    @Test
    public void reconnectCatchesUpWithMessagesPostedOffline() {
        MainActivity main = logIn("anna");
        ChatServer.stopAccepting();
        // The app has to notice the disconnect before the post, so the message is missed rather
        // than delivered live.
        await("the lost connection", () -> !WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());

        ChatServer.post("bob", 11, "Did you see the news?");
        ChatServer.restart();

        // Found among the visible views, so the chat list must have fetched and drawn the message
        // after the reconnect.
        await("the missed message in the list", () -> shows(main, "Did you see the news?"));
    }

    /** Whether a visible view of the screen shows text. */
    private static boolean shows(Activity activity, String text) {
        // Searches the whole window from its decor view; dialogs are left out because they have
        // windows of their own.
        return findText(activity.getWindow().getDecorView(), text) != null;
    }
}
