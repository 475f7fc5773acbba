/*
 * Feeds call pushes into the app's FCM service the way the host would and checks what follows: the
 * call notification, the GrapeCallingActivity it opens, and the server's call state. bobCalls has
 * Bob start a call on the server. push builds the push intent from that call and runs
 * MyFcmListenerService with it. ring combines both steps, so most tests start from a ringing
 * screen and then answer, reject, cancel, miss, time out or hand over to a phone call.
 * Notifications are read back through Robolectric's shadow NotificationManager by their tag.
 */
package com.welsabex.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.jitsi.GrapeCallActivity;
import com.welsabex.android.jitsi.GrapeCallingActivity;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A call that reaches the user as a push: the ringing notification and screen, answer, reject,
 * the caller giving up, a missed call, and a phone call taken meanwhile.
 */
public class IncomingCallTest extends AppTest {

    /** Bob calls a chat of his (20 is his private chat with Anna); the server's call. */
    private static State.Call bobCalls(int channelId) {
        // calls.call returns a JSON object, and only its string id is kept; the call itself is
        // looked up again in ChatServer.calls so that tests can watch its live fields.
        String id = ChatServer.call("bob", "calls.call", Map.of("channel_id", channelId)).getAsJsonObject().get("id").getAsString();
        for (State.Call call : ChatServer.calls()) {
            if (call.id.equals(id)) {
                return call;
            }
        }
        // The returned id should always match a listed call; failing here points at the server
        // data rather than at the app.
        throw new AssertionError("no call " + id);
    }

    /** The host delivers a push of the given matched types about Bob's call to the app's push service. */
    private static MyFcmListenerService push(String matchedTypes, State.Call call, long expiration) {
        // Every push describes Bob's call, so the author fields always hold Bob's id and display
        // name whatever the channel is.
        State.User bob = ChatServer.user("bob");
        State.Channel channel = ChatServer.channel(call.channel);
        // All extras are strings, ids and expiration included, as in a data message; expiration is
        // in epoch seconds.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("matched_types", matchedTypes)
                .putExtra("call_id", call.id)
                .putExtra("url", "https://localhost/call/" + call.id + "/")
                .putExtra("channel_type", channel.type)
                .putExtra("channel_name", channel.name)
                .putExtra("channel_id", String.valueOf(channel.id))
                .putExtra("notification_title", bob.displayName())
                .putExtra("author_id", String.valueOf(bob.id))
                .putExtra("author_avatar_url", "https://localhost/avatars/" + bob.id + "/")
                .putExtra("expiration", String.valueOf(expiration));
        // As on a device, the started service is among the running ones (Ion loads the avatar with it).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Registers the push service as running in the shadow ActivityManager before it starts.
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), MyFcmListenerService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(List.of(running));
        // create then startCommand runs the service's intent handling; the service is returned so
        // a test can check whether it stopped itself.
        return Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Epoch seconds offset from now, e.g. a clock at 1,700,000,000,500 ms with 30 gives
     * 1,700,000,000 + 30 = 1,700,000,030. A negative offset gives a time in the past.
     */
    private static long inSeconds(int seconds) {
        return System.currentTimeMillis() / 1000 + seconds;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Bob's call rings: the push posts the call notification, whose full-screen intent shows the ringing screen. */
    private GrapeCallingActivity ring(State.Call call, String shownName) {
        push("incoming_call", call, inSeconds(30));
        // The push is handled asynchronously, so the call notification is polled for by its tag.
        await("the call notification", () -> notifications().getNotification(MyFcmListenerService.CALL_NOTIFICATION_TAG) != null);
        Notification notification = notifications().getNotification(MyFcmListenerService.CALL_NOTIFICATION_TAG);
        // The two actions are checked only by count here; the ringing screen is then driven by its
        // own buttons.
        assertEquals(2, notification.actions.length);
        // The full-screen intent is a PendingIntent. Its saved intent launches the ringing screen
        // the way the system would show it over the lock screen.
        GrapeCallingActivity ringing = launch(GrapeCallingActivity.class, shadowOf(notification.fullScreenIntent).getSavedIntent());
        assertEquals(shownName, ((TextView) ringing.findViewById(R.id.calling_name)).getText().toString());
        assertFalse(ringing.isFinishing());
        return ringing;
    }

    /**
     * A private call shows the caller's name; a group call passes the channel name instead.
     */
    private GrapeCallingActivity ring(State.Call call) {
        return ring(call, "Bob Cole");
    }

    /** Answering joins Anna to Bob's call and opens the call screen. */
    @Test
    public void answerJoinsTheCall() {
        logIn("anna");
        State.Call call = bobCalls(20);
        GrapeCallingActivity ringing = ring(call);

        ringing.findViewById(R.id.calling_answer).performClick();
        // Answering joins on the server, which turns the private call active once Anna is a
        // member.
        await("anna in the active call", () -> call.members.contains(ChatServer.user("anna").id) && "active".equals(call.state));
        await("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextActivity(GrapeCallActivity.class);
        assertTrue(ringing.isFinishing());
        // Answering must also remove the call notification, not just finish the ringing screen.
        assertNull(notifications().getNotification(MyFcmListenerService.CALL_NOTIFICATION_TAG));
    }

    /** Invited to Bob's call in General, Anna answers from the ringing screen and joins it. */
    @Test
    public void answerJoinsAGroupCall() {
        logIn("anna");
        State.Call call = bobCalls(10);
        // In a group call Anna rings only once invited, so the invite precedes the push.
        ChatServer.call("bob", "calls.invite", Map.of("call_id", call.id, "users", List.of(ChatServer.user("anna").id)));
        GrapeCallingActivity ringing = ring(call, "General");

        ringing.findViewById(R.id.calling_answer).performClick();
        await("anna in the call", () -> call.members.contains(ChatServer.user("anna").id));
        // A joined invitee is no longer in the call's invited set.
        assertTrue(call.invited.isEmpty());
        await("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextActivity(GrapeCallActivity.class);
    }

    /** Rejecting ends the private call for Bob too. */
    @Test
    public void rejectEndsTheCallForTheCaller() {
        logIn("anna");
        State.Call call = bobCalls(20);
        GrapeCallingActivity ringing = ring(call);

        ringing.findViewById(R.id.calling_reject).performClick();
        await("the call finished", () -> "finished".equals(call.state));
        assertTrue(ringing.isFinishing());
        // Rejecting finishes the call on the server without Anna ever having joined it.
        assertFalse(call.members.contains(ChatServer.user("anna").id));
    }

    /** Bob gives up before Anna answers: the ringing stops. */
    @Test
    public void callerCancellingStopsTheRinging() {
        logIn("anna");
        State.Call call = bobCalls(20);
        GrapeCallingActivity ringing = ring(call);

        // The cancel only reaches the app through the server, and the ringing screen must notice
        // it and close.
        ChatServer.call("bob", "calls.cancel", Map.of("call_id", call.id));
        await("the ringing to stop", ringing::isFinishing);
    }

    /** A missed call stops the ringing and leaves a notification to call back or write. */
    @Test
    public void missedCallLeavesItsNotification() {
        logIn("anna");
        State.Call call = bobCalls(20);
        GrapeCallingActivity ringing = ring(call);

        // Expiration 0 lies in the past, yet the missed-call push must still be acted on.
        push("missed_call", call, 0);
        await("the ringing to stop", ringing::isFinishing);
        await("the missed-call notification", () -> notifications().getNotification(MyFcmListenerService.CALL_MISSED_NOTIFICATION_TAG) != null);
        Notification missed = notifications().getNotification(MyFcmListenerService.CALL_MISSED_NOTIFICATION_TAG);
        assertEquals(2, missed.actions.length);
        // The action order matters: callBackFromTheMissedCall fires actions[0] as the call-back.
        assertEquals("Call back", missed.actions[0].title.toString());
        assertEquals("Send message", missed.actions[1].title.toString());
    }

    /** A phone call taken on the device stops the ringing. */
    @Test
    public void phoneCallAnsweredStopsTheRinging() {
        logIn("anna");
        GrapeCallingActivity ringing = ring(bobCalls(20));

        // An off-hook phone state broadcast means a phone call was taken on the device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        await("the ringing to stop", ringing::isFinishing);
    }

    /** Calling back from the missed-call notification places a new call and clears the notification. */
    @Test
    public void callBackFromTheMissedCall() {
        logIn("anna");
        State.Call call = bobCalls(20);
        // Bob gives up first, so the missed push arrives with nothing ringing.
        ChatServer.call("bob", "calls.cancel", Map.of("call_id", call.id));
        push("missed_call", call, 0);
        await("the missed-call notification", () -> notifications().getNotification(MyFcmListenerService.CALL_MISSED_NOTIFICATION_TAG) != null);
        Notification missed = notifications().getNotification(MyFcmListenerService.CALL_MISSED_NOTIFICATION_TAG);

        // The call-back action starts GrapeCallingActivity, which places a new call and then opens
        // the call screen.
        launch(GrapeCallingActivity.class, shadowOf(missed.actions[0].actionIntent).getSavedIntent());
        await("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextActivity(GrapeCallActivity.class);
        // The new call is authored by Anna and still calling; the old call keeps its own id and
        // author.
        await("anna's call", () -> ChatServer.calls().stream().anyMatch(c -> c.author == ChatServer.user("anna").id && "calling".equals(c.state)));
        assertNull(notifications().getNotification(MyFcmListenerService.CALL_MISSED_NOTIFICATION_TAG));
    }

    /** A call nobody answers stops ringing after the waiting interval. */
    @Test
    public void unansweredCallStopsRinging() {
        logIn("anna");
        GrapeCallingActivity ringing = ring(bobCalls(20));

        // Advances the main looper's clock by exactly the waiting interval, so the timeout fires
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GrapeCallingActivity.INCOMING_CALL_WAITING_INTERVAL));
        assertTrue(ringing.isFinishing());
        assertNull(notifications().getNotification(MyFcmListenerService.CALL_NOTIFICATION_TAG));
    }

    /** A push that arrives after its call expired does not ring. */
    @Test
    public void expiredCallPushDoesNotRing() {
        logIn("anna");
        // inSeconds(-1) is one second in the past when the service reads it, so the push counts as
        // expired.
        MyFcmListenerService service = push("incoming_call", bobCalls(20), inSeconds(-1));
        // The service stopping itself marks the push as fully handled, so the absence of a
        // notification is not just a matter of timing.
        await("the push handled", () -> shadowOf(service).isStoppedBySelf());
        assertNull(notifications().getNotification(MyFcmListenerService.CALL_NOTIFICATION_TAG));
    }
}
