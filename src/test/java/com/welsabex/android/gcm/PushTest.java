/*
 * Builds push data bundles from messages that are really posted to the test chat server and hands
 * them to the push service, then checks what the notification manager holds. Notification ids are
 * predictable, so each test looks its notification up directly and treats null as "nothing shown".
 * The tap, inline-reply and dismiss paths fire the notification's own PendingIntents, as the
 * system would. The reply and dismiss tests then deliver another push to show that the chat's
 * stacked history was dropped.
 */
package com.welsabex.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.login.LoginConnectActivity;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Pushes as Firebase hands them to MyFcmListenerService, for Anna logged in: the notification,
 * when none is shown, inline reply, dismiss, and the registration of the push token.
 */
public class PushTest extends AppTest {

    /** Anna's private chat with Bob; its notification id is organisation id plus channel id. */
    private static final int CHAT = 20;
    /**
     * Chat 20 belongs to organisation 1, so the id is 1 + 20 = 21.
     */
    private static final int CHAT_NOTIFICATION = 1 + CHAT;

    /** Posts author's message to channelId and returns the push that tells Anna of it: the data keys the service reads. */
    private static Bundle messagePush(String author, int channelId, String text) {
        // Posting first gives the push the server's real message id and time, which a real push
        // would carry.
        State.Message message = ChatServer.message(ChatServer.post(author, channelId, text));
        State.User user = ChatServer.user(author);
        State.Channel channel = ChatServer.channel(channelId);
        Bundle data = new Bundle();
        data.putString("notification_title", user.displayName());
        data.putString("notification_message", text);
        // Every value is a string, ids included, because push data arrives as string pairs.
        data.putString("author_id", String.valueOf(user.id));
        data.putString("channel_id", String.valueOf(channelId));
        data.putString("organization_id", String.valueOf(channel.organization));
        data.putString("message_id", message.id);
        data.putString("time", message.time);
        data.putString("type", channel.type);
        // matched_types is a JSON array inside a string: ["pm"] for private chats, ["message"] for
        // everything else.
        data.putString("matched_types", "pm".equals(channel.type) ? "[\"pm\"]" : "[\"message\"]");
        // A private chat is titled by the other person, so room_name takes the author's display
        // name; other rooms use the channel name.
        data.putString("room_name", "pm".equals(channel.type) ? user.displayName() : channel.name);
        data.putString("organization_name", "Acme");
        return data;
    }

    /** Types text into the notification's reply action and sends it, as the system does. */
    private static void replyInline(Notification notification, String text) throws PendingIntent.CanceledException {
        // Action 0 is taken as the reply action, so the notification must list that action first.
        NotificationCompat.Action reply = NotificationCompat.getAction(notification, 0);
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(MyFcmListenerService.REPLY_RESULT_KEY, text);
        // addResultsToIntent stores the typed text under the reply key in the results bundle that
        // RemoteInput.getResultsFromIntent reads back on the receiving side.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        // Sending with answer as the fill-in intent merges its extras into the PendingIntent's
        // intent, which is how a typed reply is delivered.
        reply.getActionIntent().send(RuntimeEnvironment.getApplication(), 0, answer);
    }

    private static Notification chatNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null when no notification with that id is posted, and the null
        // checks below rely on that.
        return shadowOf(manager).getNotification(CHAT_NOTIFICATION);
    }

    /** A push for a closed chat notifies with the sender as title and the message as text. */
    @Test
    public void pushForClosedChatShowsSenderAndText() {
        logIn("anna");
        // The chat is not open on screen, so the push is allowed to notify.
        deliver(messagePush("bob", CHAT, "Lunch at noon?"));
        Notification notification = chatNotification();
        assertNotNull(notification);
        assertEquals("Bob Cole", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch at noon?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A second message in the same chat turns the notification into an inbox of both. */
    @Test
    public void secondPushTurnsIntoInbox() {
        logIn("anna");
        deliver(messagePush("bob", CHAT, "Lunch at noon?"));
        deliver(messagePush("bob", CHAT, "Or at one?"));
        Notification notification = chatNotification();
        // A style records its class name under EXTRA_TEMPLATE, so this shows that the second push
        // rebuilt the same id as an inbox.
        assertEquals(Notification.InboxStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The two lines are in arrival order, so the history is kept per chat between pushes.
        assertEquals(2, lines.length);
        assertEquals("Lunch at noon?", lines[0].toString());
        assertEquals("Or at one?", lines[1].toString());
    }

    /** Tapping the notification opens its chat, which clears the notification. */
    @Test
    public void tappingOpensTheChat() throws Exception {
        logIn("anna");
        deliver(messagePush("bob", CHAT, "Lunch at noon?"));
        // send() fires the content PendingIntent, as a tap on the notification would.
        chatNotification().contentIntent.send();
        nextActivity(ChannelActivity.class);
        await("the chat", () -> WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel() != null);
        assertEquals(CHAT, WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().getId());
        // Opening the chat cancels its notification, so the lookup now returns null.
        assertNull(chatNotification());
    }

    /** A push from bob's other organisation opens its chat, and that organisation becomes the current one, also in the chat list. */
    @Test
    public void pushFromTheOtherOrganizationMakesItCurrent() throws Exception {
        MainActivity main = logIn("bob");
        // Organisation 1 is current right after logging in; the push has to change that.
        assertEquals(1, WelsaBexAPI.getCurrentOrganizationId());
        deliver(messagePush("gina", 30, "Standup at ten"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel 30 is in organisation 2, so its notification id is 2 + 30 = 32.
        shadowOf(manager).getNotification(2 + 30).contentIntent.send();
        ChannelActivity lobby = nextActivity(ChannelActivity.class);
        await("the lobby", () -> WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel() != null);
        assertEquals(30, WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().getId());
        assertEquals(2, WelsaBexAPI.getCurrentOrganizationId());
        assertEquals("Globex", WelsaBexAPI.getInstance().getCurrentOrganization().getName());

        // Going back to the main screen shows whether the organisation switch reached that screen
        // too, not only the chat.
        lobby.onBackPressed();
        returnTo(main);
        assertEquals("Globex", ((TextView) main.findViewById(R.id.main_toolbar_title)).getText().toString());
    }

    /** A push for the chat on screen shows nothing. */
    @Test
    public void pushForOpenChatShowsNone() {
        logIn("anna");
        launch(ChannelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra(ChannelActivity.CHANNEL_ID, CHAT));
        // Waiting until the current channel is set makes sure the push arrives while the chat
        // counts as open.
        await("the chat", () -> WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel() != null);
        deliver(messagePush("bob", CHAT, "Lunch at noon?"));
        assertNull(chatNotification());
    }

    /** Anna's own message, and a message of an organisation she is not in, show nothing. */
    @Test
    public void pushNotForTheUserShowsNone() {
        logIn("anna");
        // The author is the logged-in user, so no notification may appear for the user's own
        // message.
        deliver(messagePush("anna", CHAT, "Sent from my laptop"));
        assertNull(chatNotification());
        Bundle otherOrganisation = messagePush("bob", CHAT, "Hello, other company");
        // Only the organisation id changes, and the rest stays a valid push for chat 20, so the
        // organisation alone has to suppress it.
        otherOrganisation.putString("organization_id", "2");
        deliver(otherOrganisation);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // size() counts every posted notification, so 0 also rules out one under the changed id, 2
        // + 20 = 22.
        assertEquals(0, shadowOf(manager).size());
    }

    /** An inline reply is posted to its own chat, not a later push's, and clears that notification and its history. */
    @Test
    public void inlineReplyPostsToTheChat() throws Exception {
        logIn("anna");
        deliver(messagePush("bob", CHAT, "Lunch at noon?"));
        // The second chat's push arrives last, so a reply routed to the latest push would land in
        // channel 21.
        deliver(messagePush("carla", 21, "Logo draft is up"));
        replyInline(chatNotification(), "Sure, see you there");
        await("the reply on the server", () -> {
            List<State.Message> messages = ChatServer.messages(CHAT);
            return "Sure, see you there".equals(messages.get(messages.size() - 1).text);
        });
        await("the success toast", () -> RuntimeEnvironment.getApplication().getString(R.string.reply_notification_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The reply is posted as the logged-in user.
        assertEquals(ChatServer.user("anna").id, ChatServer.messages(CHAT).get(ChatServer.messages(CHAT).size() - 1).author);
        // Channel 21's newest message is still the pushed one, so the reply did not go there.
        assertEquals("Logo draft is up", ChatServer.messages(21).get(ChatServer.messages(21).size() - 1).text);
        assertNull(chatNotification());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The other chat's notification, id 1 + 21 = 22, stays posted.
        assertNotNull(shadowOf(manager).getNotification(1 + 21));
        // The history went with it: the next message stands alone again.
        deliver(messagePush("bob", CHAT, "Great"));
        assertEquals("Great", chatNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With the history cleared, the text is the single message and there are no inbox lines.
        assertNull(chatNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    /** A reply the server refuses, here to a room left since the push, is told as failed. */
    @Test
    public void refusedInlineReplyIsToldAsFailed() throws Exception {
        logIn("anna");
        deliver(messagePush("bob", 11, "Chess at five?"));
        // Leaving the room through the server after the push is what makes the server refuse the
        // reply.
        ChatServer.call("anna", "channels.leave", 11);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel 11 in organisation 1 gives id 1 + 11 = 12.
        replyInline(shadowOf(manager).getNotification(1 + 11), "Sure");
        await("the failure toast", () -> RuntimeEnvironment.getApplication().getString(R.string.reply_notification_failure)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Dismissing the notification clears its history: the next message stands alone. */
    @Test
    public void dismissClearsTheHistory() throws Exception {
        logIn("anna");
        deliver(messagePush("bob", CHAT, "Lunch at noon?"));
        // deleteIntent is what the system fires when the notification is swiped away.
        chatNotification().deleteIntent.send();
        // Idling the main looper lets the dismissal be handled before the next push is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        deliver(messagePush("bob", CHAT, "Or at one?"));
        assertEquals("Or at one?", chatNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(chatNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    /** Logging in registers the device's push token with the server. */
    @Test
    public void logInRegistersThePushToken() {
        WelsaBexAPI.getInstance().setServerUrl("localhost");
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        ((TextView) connect.findViewById(R.id.login_username)).setText("anna");
        ((TextView) connect.findViewById(R.id.login_password)).setText("anna-pass");
        connect.findViewById(R.id.login_login_button).performClick();
        Application app = RuntimeEnvironment.getApplication();
        await("the registration service", () -> shadowOf(app).peekNextStartedService() != null);
        // getNextStartedService consumes the registration start, and the test then runs that
        // service itself.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // create() and handleIntent() run the intent service's work on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // Exactly one token is stored for the user, so the registration sent it once.
        await("the token on the server", () -> ChatServer.fcmTokens("anna").size() == 1);
        // The token only has to be non-empty; its value is not checked.
        assertTrue(ChatServer.fcmTokens("anna").get(0).length() > 0);
    }
}
