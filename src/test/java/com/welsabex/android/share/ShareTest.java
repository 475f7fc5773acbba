/*
 * Feeds the share-target activity ACTION_SEND intents, as another app would, and follows the flow:
 * the picker lists chats, a tap asks for confirmation, and confirming opens the chosen chat.
 * shareInto does the pick and the confirm and checks the confirmation text. rowShowing finds a
 * list row anywhere in the window by its visible text. chosenChat waits for the started chat
 * screen and takes it. The image test runs the upload service by hand, because Robolectric only
 * records a started service, and then reads the server's messages.
 */
package com.welsabex.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sybenex.uploadservice.UploadService;
import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.ShareWithChannelActivity;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.login.IntroActivity;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing from another app into a chat: the picker, the confirmation, and what the chosen chat
 * does with the text or image.
 */
public class ShareTest extends AppTest {

    /**
     * The chat every test shares into; its id is checked on the intent and used to read the
     * server's messages.
     */
    private static final int GENERAL = 10;

    private static Intent share(String type) {
        // Only the action and the MIME type are set here; each test adds its payload, or none.
        return new Intent(RuntimeEnvironment.getApplication(), ShareWithChannelActivity.class)
                .setAction(Intent.ACTION_SEND).setType(type);
    }

    /** Taps the chat of that name in the picker and confirms the share. */
    private static void shareInto(ShareWithChannelActivity picker, String name) {
        // The picker fills its list asynchronously, so the row is polled for.
        await("the chat " + name + " in the picker", () -> rowShowing(picker.getWindow().getDecorView(), name) != null);
        rowShowing(picker.getWindow().getDecorView(), name).performClick();
        await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().isAttachedToWindow());
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The message must name the chosen chat, formatted from the same string resource.
        assertEquals(picker.getString(R.string.share_in_room_question, name), shadowOf(confirmation).getMessage().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The row of a list under view that shows text. */
    private static View rowShowing(View view, String text) {
        // A matching TextView is walked up to the ancestor whose parent is a RecyclerView, and
        // that ancestor is the row to click.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            // Matching text outside any RecyclerView yields null, so the search goes on with later
            // siblings instead of returning a title or a label.
            return row.getParent() instanceof RecyclerView ? row : null;
        }
        // Depth-first in child order, so the first matching row wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = rowShowing(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    private static ChannelActivity chosenChat() {
        Application app = RuntimeEnvironment.getApplication();
        // Peeking leaves the started intent queued for nextActivity to take.
        await("the chat screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return nextActivity(ChannelActivity.class);
    }

    /** Text shared from another app lands in the input of the chosen chat. */
    @Test
    public void sharedTextLandsInTheChatInput() {
        logIn("anna");
        ShareWithChannelActivity picker = launch(ShareWithChannelActivity.class,
                share("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this launch plan"));
        shareInto(picker, "General");
        ChannelActivity chat = chosenChat();
        TextView input = chat.findViewById(R.id.main_new_message_input);
        // The text reaches the input only after the chat screen is set up, so it is polled.
        await("the shared text in the input", () -> "Look at this launch plan".contentEquals(input.getText()));
        // The chat was opened with the chosen chat's id.
        assertEquals(GENERAL, chat.getIntent().getIntExtra(ChannelActivity.CHANNEL_ID, -1));
    }

    /** An image shared from another app is uploaded into the chosen chat. */
    @Test
    public void sharedImageIsUploadedToTheChat() throws IOException {
        logIn("anna");
        // A real PNG file on disk gives the share a file URI that the app can open.
        File image = File.createTempFile("holiday", ".png");
        image.deleteOnExit();
        // A small solid bitmap keeps the file tiny; none of the checks depend on its pixels.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareWithChannelActivity picker = launch(ShareWithChannelActivity.class,
                share("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        shareInto(picker, "General");
        chosenChat();
        Application app = RuntimeEnvironment.getApplication();
        // The upload goes through a service whose start is only recorded, so the start is awaited
        // before it is run.
        await("the upload", () -> shadowOf(app).peekNextStartedService() != null);
        // Creating the service and handling the recorded intent runs the upload on the test
        // thread.
        Robolectric.buildIntentService(UploadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        await("the image in the chat", () -> {
            List<State.Message> messages = ChatServer.messages(GENERAL);
            // Only the newest message in the server's list is checked for an attachment.
            return !messages.get(messages.size() - 1).attachments.isEmpty();
        });
        State.Message message = ChatServer.messages(GENERAL).get(ChatServer.messages(GENERAL).size() - 1);
        // The message with the attachment is authored by the user who shared it.
        assertEquals(ChatServer.user("anna").id, message.author);
    }

    /** With no one logged in, a share goes to the intro. */
    @Test
    public void withoutTokenGoesToTheIntro() {
        ShareWithChannelActivity picker = launch(ShareWithChannelActivity.class,
                share("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello"));
        // With no login, the picker starts the intro screen and finishes itself.
        nextActivity(IntroActivity.class);
        assertTrue(picker.isFinishing());
    }

    /** A share that carries nothing says so and opens no chat. */
    @Test
    public void nothingToShareShowsItsMessage() {
        logIn("anna");
        // The intent has a type but no text or stream extra, so there is nothing to share.
        ShareWithChannelActivity picker = launch(ShareWithChannelActivity.class, share("text/plain"));
        shareInto(picker, "General");
        await("the message", () -> picker.getString(R.string.nothing_to_be_shared).equals(ShadowToast.getTextOfLatestToast()));
        // Null means no chat screen was started after the confirmation.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
