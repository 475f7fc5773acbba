/*
 * Base class for the file tests, giving them shared steps: opening a chat with storage and camera
 * already granted, finding shown views in its message list, sharing a file as another user through
 * the server's HTTP upload followed by a channel post, and building small encoded images. Each
 * helper works on the current Robolectric application, so the permissions it grants and the
 * activities it launches belong to the app of the test that is running. Uploads go over a real
 * OkHttp call to the local server, while the post and the token come from ChatServer.
 */
package com.welsabex.android.files;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.server.ChatServer;


import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;

/**
 * Base of the file tests: the host made new for each test's app, and the steps these tests share.
 */
abstract class FilesAppTest extends AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens a chat as the chat list does and waits for its history; storage and camera are allowed. */
    static ChannelActivity openChat(int channelId) {
        // Granted before launch so the chat opens with no permission screen in its way.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ChannelActivity channel = launch(ChannelActivity.class,
                new Intent(app(), ChannelActivity.class).putExtra(ChannelActivity.CHANNEL_ID, channelId));
        // Ready means the list has at least one row; a chat with an empty history would never
        // satisfy this.
        await("the history", () -> {
            RecyclerView list = channel.findViewById(R.id.fragment_recyclerView);
            return list != null && list.getChildCount() > 0;
        });
        return channel;
    }

    /** A shown view of that id in the chat's list, with that text if one is given, or null. */
    static View shownView(ChannelActivity channel, int id, String text) {
        // Only rows currently attached to the list are searched, so a row scrolled out of view is
        // not found.
        RecyclerView list = channel.findViewById(R.id.fragment_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // When a text is given, the view of that id must be a TextView or the cast fails.
            if (view != null && view.isShown()
                    && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return view;
            }
        }
        return null;
    }

    /** Another user shares a file in a room as their app does: the upload, then a message with it. */
    static String shareFileAs(String username, int channelId, String name, String type, byte[] bytes) throws IOException {
        // A multipart form carrying the organization, the channel id and the file part with its
        // name and media type.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("organization", "1")
                .addFormDataPart("channel", String.valueOf(channelId))
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse(type), bytes))
                .build();
        // Authenticated with the user's token from ChatServer, so the upload is made as that user.
        Request upload = new Request.Builder().url("https://localhost/api/files/upload/")
                .header("Authorization", "Token " + ChatServer.tokenFor(username))
                .post(body)
                .build();
        // The response is closed by try-with-resources; the id from its JSON body becomes the
        // attachment of the post, and the post's answer is returned as a string.
        try (Response response = new OkHttpClient().newCall(upload).execute()) {
            String fileId = JsonParser.parseString(response.body().string()).getAsJsonObject().get("id").getAsString();
            return ChatServer.call(username, "channels.post", channelId, "",
                    Collections.singletonMap("attachments", Collections.singletonList(fileId))).getAsString();
        }
    }

    static byte[] image(String format, int width, int height) throws IOException {
        // A new RGB image starts all zero; only the centre pixel is set, (15, 10) for a 30 by 20
        // image.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(width / 2, height / 2, 0xff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write writes nothing if it has no writer for the format, and the array returned
        // is then empty.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
