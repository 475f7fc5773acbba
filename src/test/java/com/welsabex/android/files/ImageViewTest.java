/*
 * Tests the full-screen image viewer opened from a chat. openImageOfBob has bob upload and post an
 * image, logs anna in, opens the chat and taps the preview, returning once the viewer's save item
 * shows. The tests then act through the toolbar's menu: tapMenuItem checks that an item is visible
 * before invoking it, and menuItem reads the same menu to show which items the current screen
 * offers. Saved and shared files are compared byte for byte with the uploaded image.
 */
package com.welsabex.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.welsabex.android.R;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.ImageViewFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** An image in the chat opens full screen, saves to Pictures and shares through the FileProvider. */
public class ImageViewTest extends FilesAppTest {

    /**
     * Bob's image opens full screen for anna; saved, it lands in Pictures even when back closes
     * the view at once, and back leaves the chat open.
     */
    @Test
    public void tappedImageOpensFullScreenAndSavesToPictures() throws IOException {
        // The same bytes are uploaded and later compared with what the device holds, so equality
        // shows the file passed through unchanged.
        byte[] chart = image("png", 30, 20);
        ChannelActivity channel = openImageOfBob(chart);
        assertTrue(viewer(channel).isVisible());
        // While the viewer is open the chat's call item is hidden.
        assertFalse(menuItem(channel, R.id.menu_call).isVisible());

        tapMenuItem(channel, R.id.save_image);
        // Back follows the save at once, so the save has to finish even after the viewer is gone.
        channel.onBackPressed();
        // The viewer fragment is looked up by its tag; null means back removed it.
        assertNull(viewer(channel));
        // The first back closes only the viewer, not the chat.
        assertFalse(channel.isFinishing());
        File grape = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Grape");
        // String.valueOf turns a missing toast into "null", so the poll never throws before any
        // toast appears.
        await("the saved image", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("Image saved in " + grape));
        File[] saved = grape.listFiles(File::isFile);
        // Exactly one file in the folder, so the save ran once.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertArrayEquals(chart, Files.readAllBytes(saved[0].toPath()));
        // With the viewer closed, the save item is hidden again.
        assertFalse(menuItem(channel, R.id.save_image).isVisible());
    }

    /** Sharing hands a copy of the image to the chooser as a FileProvider uri. */
    @Test
    public void sharedImageGoesOutThroughTheFileProvider() throws IOException {
        byte[] chart = image("png", 30, 20);
        ChannelActivity channel = openImageOfBob(chart);

        tapMenuItem(channel, R.id.share_image);
        // The chooser is the next activity the app asked to start.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welsabex.android.provider", stream.getAuthority());
        // The provider path is mapped back to a file by stripping its "/external/" prefix and
        // resolving the rest under external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), stream.getPath().substring("/external/".length()));
        assertArrayEquals(chart, Files.readAllBytes(copy.toPath()));
    }

    /** Bob shares the image in General; anna opens the chat and taps it. */
    private static ChannelActivity openImageOfBob(byte[] image) throws IOException {
        // Bob's image is in channel 10 before anna opens it.
        shareFileAs("bob", 10, "chart.png", "image/png", image);
        logIn("anna");
        ChannelActivity channel = openChat(10);
        // A null text matches any shown preview image.
        await("bob's image", () -> shownView(channel, R.id.chat_previewable_file_image_view, null) != null);
        shownView(channel, R.id.chat_previewable_file_image_view, null).performClick();
        // The save item showing is the sign that the viewer is open.
        await("the full image", () -> menuItem(channel, R.id.save_image).isVisible());
        return channel;
    }

    private static ImageViewFragment viewer(ChannelActivity channel) {
        return (ImageViewFragment) channel.getSupportFragmentManager().findFragmentByTag("IMAGE_VIEW_FRAGMENT");
    }

    /** The toolbar's menu item, as the screen last prepared it. */
    private static MenuItem menuItem(ChannelActivity channel, int id) {
        return ((Toolbar) channel.findViewById(R.id.main_toolbar)).getMenu().findItem(id);
    }

    private static void tapMenuItem(ChannelActivity channel, int id) {
        // Invoking a hidden item would act where a user could not, so the item must be visible
        // first.
        assertTrue(menuItem(channel, id).isVisible());
        ((Toolbar) channel.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(id, 0);
    }
}
