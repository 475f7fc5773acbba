/*
 * Tests the shared-files list of a room and the detail screen a tapped file opens. Files reach the
 * list from the server, page by page as the user scrolls, and are read from the device's stored
 * table when offline. Tapping a file goes through the storage permission screen, downloads it into
 * Downloads, then either shows an image preview or offers "open with" through the FileProvider.
 * The helpers open the screens as the app does and read the rows currently attached to the
 * RecyclerView, so names of rows scrolled out of view are not returned.
 */
package com.welsabex.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.welsabex.android.R;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.channeldetails.ChannelDetailsActivity;
import com.welsabex.android.filebrowser.SharedFilesActivity;
import com.welsabex.android.filebrowser.SharedFilesDetailActivity;
import com.welsabex.server.ChatServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A room's shared files, listed from the server, downloaded and opened with another app. */
public class SharedFilesTest extends FilesAppTest {

    /**
     * The expected contents of the notes file already present in channel 10's starting files.
     */
    private static final String NOTES = "Meeting notes\n- Ship the beta on Friday\n- Review the new logo\n";

    /** The room's details lead to its files, newest first: bob's image, then the seed's notes. */
    @Test
    public void roomsFilesAreListedFromItsDetails() throws IOException {
        shareFileAs("bob", 10, "chart.png", "image/png", image("png", 30, 20));
        logIn("anna");
        SharedFilesActivity files = openSharedFilesFromDetails(openChat(10));
        await("both files", () -> fileNames(files).size() == 2);
        // Newest first: bob's image, shared during the test, comes before the notes.
        assertEquals(Arrays.asList("chart.png", "meeting-notes.txt"), fileNames(files));
        // With files listed, the blank state stays hidden.
        assertFalse(files.findViewById(R.id.blank_state_layout).isShown());
    }

    /** Scrolling to the end loads the next page of files; past the last one the list says so. */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        // Fifty-five posts, each carrying an attachment described in full instead of an uploaded
        // file id.
        for (int i = 1; i <= 55; i++) {
            Map<String, String> scan = new HashMap<>();
            scan.put("id", "scan" + i);
            scan.put("name", "scan-" + i + ".pdf");
            scan.put("url", "https://localhost/files/scan" + i + "/scan-" + i + ".pdf");
            scan.put("type", "application/pdf");
            ChatServer.call("bob", "channels.post", 10, "", Collections.singletonMap("attachments", Collections.singletonList(scan)));
        }
        logIn("anna");
        SharedFilesActivity files = openSharedFiles(10);
        // The first page holds 50 of the 56 files.
        await("the first page", () -> list(files).getAdapter().getItemCount() == 50);
        // Scrolls on every poll because only a scroll reaching the end asks for the next page; 56
        // is the 55 scans plus the notes.
        await("the second page", () -> {
            scrollToTheEnd(files);
            return list(files).getAdapter().getItemCount() == 56;
        });
        // A further scroll past the last file gets the toast instead of a request.
        await("the end of the files", () -> {
            scrollToTheEnd(files);
            return "No more files".equals(ShadowToast.getTextOfLatestToast());
        });
        // The extra scrolls added no rows, so no page was loaded twice.
        assertEquals(56, list(files).getAdapter().getItemCount());
    }

    /** Offline, the files listed before come from the device's own table. */
    @Test
    public void filesListedOnceShowOffline() {
        logIn("anna");
        // The first visit, online, stores the list on the device.
        SharedFilesActivity online = openSharedFiles(10);
        await("the notes", () -> fileNames(online).contains("meeting-notes.txt"));
        online.finish();
        ChatServer.stopAccepting();
        // The server refuses and the device also reports no active network, so the app takes its
        // offline path.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            SharedFilesActivity offline = openSharedFiles(10);
            await("the stored notes", () -> fileNames(offline).contains("meeting-notes.txt"));
        } finally {
            ChatServer.restart();
        }
    }

    /** A tapped file downloads into Downloads and, being no image, is offered to another app. */
    @Test
    public void tappedFileDownloadsAndOpensWithAnotherApp() throws IOException {
        // Registers an activity that accepts ACTION_VIEW for text/plain in the default category,
        // so the view intent has an app to resolve to.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter views = IntentFilter.create(Intent.ACTION_VIEW, "text/plain");
        views.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, views);
        logIn("anna");

        SharedFilesDetailActivity detail = tapFile(openSharedFiles(10), "meeting-notes.txt");
        // The detail screen asks for storage through the Dexter library's DexterActivity before
        // downloading.
        nextActivity(DexterActivity.class);
        View openWith = awaitOpenWith(detail);
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "meeting-notes.txt");
        // The download holds exactly the notes, read back as UTF-8.
        assertEquals(NOTES, new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8));

        openWith.performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The file is passed as the provider's content uri for the download, not as a file path.
        assertEquals(Uri.parse("content://com.welsabex.android.provider/external/Download/meeting-notes.txt"), view.getData());
    }

    /** A tapped image downloads and shows as a preview in place of the download row. */
    @Test
    public void tappedImageShowsItsPreview() throws IOException {
        shareFileAs("bob", 10, "chart.png", "image/png", image("png", 30, 20));
        logIn("anna");
        SharedFilesDetailActivity detail = tapFile(openSharedFiles(10), "chart.png");
        nextActivity(DexterActivity.class);
        // The layout may not be inflated yet, hence the null check; a gone download row means the
        // preview took its place.
        await("the preview", () -> detail.findViewById(R.id.file_download_linear_layout) != null
                && detail.findViewById(R.id.file_download_linear_layout).getVisibility() == View.GONE);
        // Images get no "open with" button.
        assertFalse(detail.findViewById(R.id.file_open_with_text_view).isShown());
    }

    /** A file downloaded once opens from the device the next time, with no second download. */
    @Test
    public void downloadedFileOpensFromTheDeviceNextTime() throws IOException {
        logIn("anna");
        SharedFilesActivity files = openSharedFiles(10);
        SharedFilesDetailActivity first = tapFile(files, "meeting-notes.txt");
        nextActivity(DexterActivity.class);
        awaitOpenWith(first);
        // Only the first detail screen closes; the list stays open for the second tap.
        first.finish();

        SharedFilesDetailActivity again = tapFile(files, "meeting-notes.txt");
        awaitOpenWith(again);
        // No activity was started on the second tap, so no permission screen was shown.
        assertNull("asked for storage again", shadowOf(app()).getNextStartedActivity());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Downloads still holds only the one file, so nothing was downloaded again.
        assertEquals(Arrays.asList("meeting-notes.txt"), Arrays.asList(downloads.list()));
    }

    /** A room where nothing was shared shows the empty state once the server has answered. */
    @Test
    public void roomWithoutFilesShowsTheEmptyState() {
        logIn("anna");
        SharedFilesActivity files = openSharedFiles(11);
        // Polled because the empty state waits for the server's answer.
        await("the empty state", () -> files.findViewById(R.id.blank_state_layout).isShown());
        assertEquals("No shared files", ((TextView) files.findViewById(R.id.blank_state_title_text_view)).getText().toString());
    }

    /** A person with no chat yet (channel -1, as their profile opens it) has no files to ask for. */
    @Test
    public void noChatYetShowsTheEmptyStateOnly() {
        logIn("anna");
        // Channel -1 makes no request, so the empty state shows at once and no fragment is added.
        SharedFilesActivity files = openSharedFiles(-1);
        assertTrue(files.findViewById(R.id.blank_state_layout).isShown());
        assertTrue(files.getSupportFragmentManager().getFragments().isEmpty());
    }

    /** The room deleted while its files show: the screen closes with 851, so the details close too. */
    @Test
    public void deletedRoomClosesTheFilesWith851() {
        logIn("anna");
        SharedFilesActivity files = openSharedFiles(12);
        // The room is deleted while its files are on screen.
        ChatServer.call("anna", "channels.delete", 12, "Secret Plans");
        await("the screen to close", files::isFinishing);
        assertEquals(851, shadowOf(files).getResultCode());
    }

    // region helpers

    /** Opens the room's files as its details screen does. */
    private static SharedFilesActivity openSharedFiles(int channelId) {
        // Only storage is granted, unlike the chat helper, which also grants the camera.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch(SharedFilesActivity.class,
                new Intent(app(), SharedFilesActivity.class).putExtra(SharedFilesActivity.CHANNEL_ID, channelId));
    }

    /** The chat's title opens the room's details; their files row opens the files. */
    private static SharedFilesActivity openSharedFilesFromDetails(ChannelActivity channel) {
        // Clicking the chat's toolbar opens the room's details.
        channel.findViewById(R.id.main_toolbar_layout).performClick();
        ChannelDetailsActivity details = nextActivity(ChannelDetailsActivity.class);
        // The files row appears only after the details screen has loaded.
        await("the files row", () -> details.findViewById(R.id.file_browser_list_button) != null);
        details.findViewById(R.id.file_browser_list_button).performClick();
        return nextActivity(SharedFilesActivity.class);
    }

    private static RecyclerView list(SharedFilesActivity files) {
        return files.findViewById(R.id.recycler_view);
    }

    /** The user's swipe up to the last row, from a little above it. */
    private static void scrollToTheEnd(SharedFilesActivity files) {
        // Moving up 200 first means the far scroll down always moves the list, so it reaches the
        // end as a real scroll even when the list already sits there.
        list(files).scrollBy(0, -200);
        list(files).scrollBy(0, 100000);
    }

    /** The file names the list shows, top down. */
    private static List<String> fileNames(SharedFilesActivity files) {
        List<String> names = new ArrayList<>();
        // Attached rows only, in child order, which is top down on screen.
        for (int i = 0; i < list(files).getChildCount(); i++) {
            names.add(((TextView) list(files).getChildAt(i).findViewById(R.id.file_browser_list_item_file_name)).getText().toString());
        }
        return names;
    }

    /** Taps the file's row and opens the detail screen it starts. */
    private static SharedFilesDetailActivity tapFile(SharedFilesActivity files, String name) {
        await(name + " in the list", () -> fileNames(files).contains(name));
        // The index in fileNames is also the child index, since both walk the same attached rows
        // in order.
        list(files).getChildAt(fileNames(files).indexOf(name)).findViewById(R.id.file_browser_list_item_layout).performClick();
        return nextActivity(SharedFilesDetailActivity.class);
    }

    /** The "open with" button the detail offers for a file that is no image. */
    private static View awaitOpenWith(SharedFilesDetailActivity detail) {
        await("open with", () -> detail.findViewById(R.id.file_open_with_text_view).isShown());
        return detail.findViewById(R.id.file_open_with_text_view);
    }

    // endregion
}
