/*
 * Drives the chat screen's three ways of attaching a file (document picker, camera capture, in-app
 * file list) through the upload service, then checks the result on the chat server. Robolectric
 * only records the services the screen starts, so each test creates and starts the UploadService
 * itself after feeding the screen its picker result or file. Every flow follows the same order:
 * the button click, one or more permission screens, the picker started for a result, the result
 * delivered back, then the service run. The stored message is read back through the other user's
 * API call to check the name, MIME type and thumbnail size.
 */
package com.welsabex.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.karumi.dexter.DexterActivity;
import com.sybenex.uploadservice.UploadService;
import com.sybenex.uploadservice.UploadServiceProgressEvent;
import com.welsabex.android.R;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.server.ChatServer;
import com.welsabex.server.State;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A file attached from the chat screen is uploaded with progress and reaches the room. */
public class UploadTest extends FilesAppTest {

    /** A photo picked in the gallery uploads with progress and reaches bob as an image. */
    @Test
    public void pickedImageUploadsWithProgressAndReachesTheOtherUser() throws IOException {
        logIn("anna");
        ChannelActivity channel = openChat(10);
        byte[] photo = image("png", 40, 30);
        ProgressRecorder progress = new ProgressRecorder();
        // Registered on the default EventBus before the pick, so the service's progress events are
        // recorded from the first one; registering after the upload had run would miss them.
        EventBus.getDefault().register(progress);

        pickFromGallery(channel, "beach.png", photo);
        runUpload();

        // The attachment is read as the other user receives it, so this checks that the server
        // stored it for the room and not only for the uploader.
        JsonObject attachment = attachmentAsSeenBy("bob", awaitFileMessage(10, "anna"));
        assertEquals("beach.png", attachment.get("name").getAsString());
        assertEquals("image/png", attachment.get("type").getAsString());
        // 40 is the width passed to image(...) above, so the thumbnail dimensions come from the
        // uploaded image itself.
        assertEquals(40, attachment.get("thumbnail_width").getAsInt());
        // The first progress event already carries the full size, photo.length bytes, which is the
        // same array the resolver's stream serves.
        assertEquals(photo.length, progress.events.get(0).getTotalBytes());
        // The last event must report 100; the events in between are not checked.
        assertEquals(100, progress.events.get(progress.events.size() - 1).getProgress());
    }

    /** A photo taken with the camera app (request 848) uploads from the file it wrote. */
    @Test
    public void cameraPhotoUploads() throws IOException {
        logIn("anna");
        ChannelActivity channel = openChat(10);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE, so a package manager query for the
        // capture intent finds a handler, as on a device with a camera app.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        channel.findViewById(R.id.camera_button).performClick();
        // Two permission screens come before the camera here. Each grantInDexter call waits for
        // one started activity and consumes it, so the number of calls must match what the screen
        // starts.
        grantInDexter();
        grantInDexter();
        ShadowActivity.IntentForResult camera = awaitStartedForResult(channel);
        assertEquals(848, camera.requestCode);
        // The camera app writes its photo where the app's FileProvider uri points (its cache root).
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.welsabex.android.provider/cache/" + output.getLastPathSegment(), output.toString());
        // The test acts as the camera: it writes a 64x48 JPEG into the cache dir under the uri's
        // last segment, the file that the provider uri resolves to.
        Files.write(new File(app().getCacheDir(), output.getLastPathSegment()).toPath(), image("jpg", 64, 48));
        // receiveResult finds the request code by matching the started intent, so camera.intent
        // must be passed back. The null data intent stands for a camera that returns nothing,
        // which leaves the screen to read the file it named in EXTRA_OUTPUT.
        shadowOf(channel).receiveResult(camera.intent, Activity.RESULT_OK, null);
        runUpload();

        JsonObject attachment = attachmentAsSeenBy("bob", awaitFileMessage(10, "anna"));
        // The name is generated by the screen, not taken from the file, so only its JPEG_ prefix
        // and .jpg suffix are fixed.
        assertTrue(attachment.get("name").getAsString().matches("JPEG_.*\\.jpg"));
        assertEquals("image/jpeg", attachment.get("type").getAsString());
        // 48 is the height of the image written above, so the 64x48 photo yields a thumbnail
        // height of 48.
        assertEquals(48, attachment.get("thumbnail_height").getAsInt());
    }

    /** A file chosen in the in-app file list uploads and shows in the chat as a file row. */
    @Test
    public void fileChosenInTheFileListUploads() throws IOException {
        // The file is written to external storage before the chat opens, so the file list built
        // later includes it.
        File report = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4 quarterly numbers".getBytes(StandardCharsets.UTF_8));
        logIn("anna");
        ChannelActivity channel = openChat(10);

        channel.findViewById(R.id.file_storage_button).performClick();
        grantInDexter();
        await("the file list", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView files = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // position stays -1 when no adapter item equals the file; when several items are equal,
        // the last one wins.
        int position = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // report.equals uses File.equals, which holds only for a File item with the same path.
            if (report.equals(files.getAdapter().getItem(i))) {
                position = i;
            }
        }
        // Clicking the row picks the file directly; unlike the gallery and camera flows, no result
        // intent is involved.
        shadowOf(files).performItemClick(position);
        runUpload();

        JsonObject attachment = attachmentAsSeenBy("bob", awaitFileMessage(10, "anna"));
        assertEquals("report.pdf", attachment.get("name").getAsString());
        assertEquals("application/pdf", attachment.get("type").getAsString());
        // The server's message takes the pending one's place: the name without the progress donut.
        await("the sent file row", () -> shownView(channel, R.id.chat_file_unpreviewable_text_view, "report.pdf") != null
                && shownView(channel, R.id.file_upload_progress_wheel, null) == null);
    }

    /** Tapping the progress donut cancels the upload: nothing is sent, and retry sends it. */
    @Test
    public void cancelledUploadSendsNothingUntilRetried() throws IOException {
        logIn("anna");
        ChannelActivity channel = openChat(10);
        // Counted before the pick, so any message that the cancelled upload did send would show up
        // as a difference.
        int messagesBefore = ChatServer.messages(10).size();
        pickFromGallery(channel, "plan.png", image("png", 20, 20));
        // The service is created but not given its command yet, so the upload stays pending and
        // its donut can be tapped. takeUploadService consumes this started intent, so the retry
        // below must start a new one.
        ServiceController<UploadService> upload = Robolectric.buildService(UploadService.class, takeUploadService()).create();

        await("the upload donut", () -> shownView(channel, R.id.file_upload_progress_wheel, null) != null);
        shownView(channel, R.id.file_upload_progress_wheel, null).performClick();
        // Idling the main looper lets the cancel click's work finish before startCommand gives the
        // service its command.
        shadowOf(Looper.getMainLooper()).idle();
        upload.startCommand(0, 1);
        await("the retry offer", () -> shownView(channel, R.id.file_upload_retry_relative_layout, null) != null);
        // Equal counts show that the cancelled upload posted nothing to the channel.
        assertEquals(messagesBefore, ChatServer.messages(10).size());

        // The retry tap must start the upload service again, because runUpload takes a fresh
        // started intent from the queue.
        shownView(channel, R.id.file_upload_retry_relative_layout, null).performClick();
        runUpload();
        assertEquals("plan.png", attachmentAsSeenBy("bob", awaitFileMessage(10, "anna")).get("name").getAsString());
    }

    // region helpers

    /** Collects the progress the upload reports to the chat screen. */
    public static class ProgressRecorder {
        /**
         * A CopyOnWriteArrayList lets the test read the list while events are added on whatever
         * thread EventBus posts them from.
         */
        final List<UploadServiceProgressEvent> events = new CopyOnWriteArrayList<>();

        /**
         * This EventBus dispatches to public methods named onEvent, chosen by parameter type, so
         * the name and signature must stay as they are.
         */
        public void onEvent(UploadServiceProgressEvent event) {
            events.add(event);
        }
    }

    /**
     * The gallery button, the permission check, then the document picker handing back an image
     * of the gallery app: its name and bytes behind the uri, as the screen's resolver reads them.
     */
    private static void pickFromGallery(ChannelActivity channel, String name, byte[] bytes) {
        // name.hashCode() gives different names different uris. The shadow resolver's cursor and
        // stream are both keyed by this uri.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + name.hashCode());
        RoboCursor cursor = new RoboCursor();
        // Only DISPLAY_NAME is served, in a single row holding name; the uri does not contain the
        // name, so the upload's file name can only come from this column.
        cursor.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{name}});
        shadowOf(channel.getContentResolver()).setCursor(picked, cursor);
        shadowOf(channel.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));

        channel.findViewById(R.id.gallery_button).performClick();
        grantInDexter();
        ShadowActivity.IntentForResult picker = awaitStartedForResult(channel);
        // The screen starts a chooser, and the actual document intent sits in its EXTRA_INTENT.
        Intent chooser = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        // receiveResult looks up the request code through picker.intent, then delivers the picked
        // uri as the result data.
        shadowOf(channel).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Dexter's screen, as the host starts it; the permissions are granted already. */
    private static void grantInDexter() {
        // Waits until some activity has been started, then nextActivity takes it as the permission
        // screen.
        await("the permission check", () -> shadowOf(app()).peekNextStartedActivity() != null);
        nextActivity(DexterActivity.class);
    }

    private static ShadowActivity.IntentForResult awaitStartedForResult(ChannelActivity channel) {
        // peek leaves the recorded start in place, so the following get returns that same one and
        // consumes it.
        await("the picker", () -> shadowOf(channel).peekNextStartedActivityForResult() != null);
        return shadowOf(channel).getNextStartedActivityForResult();
    }

    private static Intent takeUploadService() {
        // getNextStartedService removes the intent from the shadow's queue, so each upload start
        // can be taken only once; null means the screen started no upload.
        Intent service = shadowOf(app()).getNextStartedService();
        assertNotNull("no upload started", service);
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    /** Runs the upload service the screen started, as the host would. */
    private static void runUpload() {
        // create() and startCommand(0, 1) run the service's lifecycle on the test thread, as the
        // system would after startService.
        Robolectric.buildService(UploadService.class, takeUploadService()).create().startCommand(0, 1);
    }

    /** Waits for a new message of username's in the channel that carries an attachment. */
    private static State.Message awaitFileMessage(int channelId, String username) {
        int author = ChatServer.user(username).id;
        // Polls until the newest message in the channel has a client-side id, the expected author
        // and at least one attachment. get(size - 1) needs the channel to hold at least one
        // message.
        await("the file message", () -> {
            List<State.Message> messages = ChatServer.messages(channelId);
            State.Message last = messages.get(messages.size() - 1);
            return last.clientsideId != null && last.author == author && !last.attachments.isEmpty();
        });
        // The list is fetched again after the wait, so the returned message is the newest at that
        // moment.
        List<State.Message> messages = ChatServer.messages(channelId);
        return messages.get(messages.size() - 1);
    }

    /** The message's first attachment as the other user's history gets it. */
    private static JsonObject attachmentAsSeenBy(String username, State.Message message) {
        // Asks the server, acting as username, for the message by channel and id, then takes the
        // first element of its attachments array.
        return ChatServer.call(username, "channels.get_message", message.channel, message.id).getAsJsonObject()
                .getAsJsonArray("attachments").get(0).getAsJsonObject();
    }

    // endregion
}
