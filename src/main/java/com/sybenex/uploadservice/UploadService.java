/*
 * Requests wait in a static map keyed by client-side message id. startUpload stores one and starts
 * the service; onHandleIntent, on the worker thread, looks it up and sends one multipart POST
 * through OkHttp, then drops the entry and any cancel mark for that id whatever the outcome.
 * Cancels arrive on the main thread through the receiver registered in onCreate: they leave a mark
 * in a shared set and cancel the call on the wire when its tag matches. Refused, failed and
 * cancelled uploads all end in onUploadFailed.
 */
package com.sybenex.uploadservice;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.api.UploadResponse;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.utils.CLog;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads the files of pending file messages, one at a time on the IntentService's worker thread,
 * and stops itself when no upload is left. Progress and the end of each upload go out on EventBus
 * as UploadServiceProgressEvent and UploadServiceCompletedEvent, keyed by the client-side message
 * id; the "CANCEL_UPLOAD_KEY" broadcast stops one.
 */
public class UploadService extends IntentService {

    /**
     * Also names the IntentService worker thread, through the super(TAG) call in the constructor.
     */
    private static final String TAG = "UploadService";

    /**
     * Action and extra of the broadcast ChannelMessagesAdapter sends when the progress donut is
     * tapped.
     */
    public static final String CANCEL_UPLOAD_KEY = "CANCEL_UPLOAD_KEY";
    /**
     * The receiver reads the id from this extra; a broadcast without it, or for an id with no
     * pending request, is ignored.
     */
    public static final String CANCEL_UPLOAD_CLIENT_SIDE_MESSAGE_ID = "CANCEL_UPLOAD_CLIENT_SIDE_MESSAgE_ID";

    private static final String CLIENT_SIDE_MESSAGE_ID = "CLIENT_SIDE_MESSAGE_ID";

    /**
     * Requests wait here, by client-side message id, until the worker takes them: an Intent can
     * carry only the id, not the file and context of the request.
     */
    private static final Map<String, UploadRequest> sUploadRequests = new ConcurrentHashMap<>();

    /**
     * Server replies of finished uploads, until getUploadResponse hands each over once.
     */
    private static final Map<String, UploadResponse> sUploadResponses = new ConcurrentHashMap<>();

    /**
     * Ids whose upload was cancelled, so the worker stops one that has not reached the network yet.
     */
    private static final Set<String> sCanceledClientSideMessageIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Both fields are written by UploadService_MembersInjector, so they stay non-private.
     */
    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    MessagesDataSource mMessagesDataSource;

    private OkHttpClient mOkHttpClient;

    /**
     * The upload on the wire, so a cancel from the main thread can stop it.
     */
    private volatile Call mCurrentCall;

    /**
     * Runs on the main thread. The mark is added before mCurrentCall is read, so if the worker
     * publishes its call after this read, the check in upload still sees the mark and cancels the
     * call itself. A request still waiting in the queue is stopped the same way when its turn
     * comes.
     */
    private final BroadcastReceiver mCancelUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String clientSideMessageId = intent.getStringExtra(CANCEL_UPLOAD_CLIENT_SIDE_MESSAGE_ID);
            if (clientSideMessageId == null || !sUploadRequests.containsKey(clientSideMessageId)) {
                return;
            }
            CLog.i(TAG, "Cancelling upload " + clientSideMessageId);
            sCanceledClientSideMessageIds.add(clientSideMessageId);
            // The failed call ends the upload on the worker thread, which reports it.
            Call call = mCurrentCall;
            // The tag is the client-side id set in upload, so a cancel for a queued upload never
            // stops the different one on the wire.
            if (call != null && clientSideMessageId.equals(call.request().tag())) {
                call.cancel();
            }
        }
    };

    public UploadService() {
        super(TAG);
    }

    /**
     * Starts the service with the request; its progress and end come back as events with the
     * request's client-side message id. Used for first uploads and for retries.
     */
    public static void startUpload(UploadRequest request) {
        String clientSideMessageId = request.getClientSideMessageId();
        // A retry reuses the id, so an old mark would cancel it at once.
        sCanceledClientSideMessageIds.remove(clientSideMessageId);
        // Stored before startService, so the worker always finds it; starting the same id again
        // replaces the request.
        sUploadRequests.put(clientSideMessageId, request);

        Context context = request.getContext();
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(CLIENT_SIDE_MESSAGE_ID, clientSideMessageId);
        context.startService(intent);
    }

    /**
     * Returns the server's reply for a finished upload once (null after that, or for an unknown
     * id), so the file is published as an attachment only once.
     */
    public static UploadResponse getUploadResponse(String clientSideMessageId) {
        // remove hands over and deletes in one step, so two callers never both get the same reply.
        return sUploadResponses.remove(clientSideMessageId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WelsaBexApp.getInstance().getAppComponent().inject(this);
        mOkHttpClient = new OkHttpClient();
        // Registered for the service's lifetime and unregistered in onDestroy; a cancel sent while
        // the service is not running reaches no one.
        registerReceiver(mCancelUploadReceiver, new IntentFilter(CANCEL_UPLOAD_KEY));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mCancelUploadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String clientSideMessageId = intent.getStringExtra(CLIENT_SIDE_MESSAGE_ID);
        // Null for a duplicate Intent whose request an earlier run already handled and removed;
        // such Intents end here with no event.
        UploadRequest request = clientSideMessageId != null ? sUploadRequests.get(clientSideMessageId) : null;
        if (request == null) {
            return;
        }
        try {
            UploadResponse uploadResponse = upload(request);
            // Null means the server answered but refused the file; it is reported like a failure.
            if (uploadResponse != null) {
                // Kept before the event, so the listener finds it.
                sUploadResponses.put(clientSideMessageId, uploadResponse);
                EventBus.getDefault().post(new UploadServiceCompletedEvent(clientSideMessageId,
                        request.getChannelId(), request.getOrganizationId(), true));
            } else {
                onUploadFailed(request);
            }
        } catch (IOException e) {
            // A cancelled call ends here too.
            CLog.e(TAG, "Upload of " + clientSideMessageId + " failed", e);
            onUploadFailed(request);
        } finally {
            mCurrentCall = null;
            // Removes only if the entry is still this request. Example: request A runs, B is
            // stored under the same id, then A ends; the map keeps B, and the next Intent uploads
            // it.
            sUploadRequests.remove(clientSideMessageId, request);
            // Drops the mark of this id, so the set does not keep ids of finished uploads.
            sCanceledClientSideMessageIds.remove(clientSideMessageId);
        }
    }

    /**
     * Posts the file as multipart form data with the request's token, organization and channel.
     * Returns the parsed reply, or null when the server refused the file.
     */
    private UploadResponse upload(UploadRequest request) throws IOException {
        final String clientSideMessageId = request.getClientSideMessageId();
        final File file = request.getFileToUpload();

        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        // The listener runs on the worker thread inside writeTo, each time the whole percent
        // changes. It stores the progress for the message, then posts the event with the file's
        // current size.
        RequestBody fileBody = new ProgressRequestBody(file,
                MediaType.parse(contentType != null ? contentType : "application/octet-stream"),
                progress -> {
                    mMessagesDataSource.updateProgressOfChannelMessage(clientSideMessageId, progress);
                    EventBus.getDefault().post(new UploadServiceProgressEvent(clientSideMessageId, progress,
                            file.length(), request.getChannelId(), request.getOrganizationId()));
                });

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("organization", String.valueOf(request.getOrganizationId()))
                .addFormDataPart("channel", String.valueOf(request.getChannelId()))
                .addFormDataPart("file", file.getName(), fileBody)
                .build();

        Request httpRequest = new Request.Builder()
                .url("https://" + WelsaBexAPI.getInstance().getServerUrlWithoutHttps() + "/api/files/upload/")
                .header("Authorization", "Token " + request.getAuthToken())
                .tag(clientSideMessageId)
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(httpRequest);
        // Published before the mark is checked: a cancel either finds this call in mCurrentCall or
        // leaves a mark that the check below sees.
        mCurrentCall = call;
        // A cancel that came before the call was set is honoured here.
        if (sCanceledClientSideMessageIds.contains(clientSideMessageId)) {
            call.cancel();
        }

        // execute blocks the worker thread and throws IOException on a network failure or after a
        // cancel; try-with-resources closes the response on every path.
        try (Response response = call.execute()) {
            // Any status outside 200–299, e.g. 413, is logged with its code and gives null,
            // without reading the body.
            if (!response.isSuccessful() || response.body() == null) {
                CLog.e(TAG, "Upload of " + clientSideMessageId + " refused: " + response.code());
                return null;
            }
            return new Gson().fromJson(response.body().charStream(), UploadResponse.class);
        }
    }

    /**
     * Marks the pending message failed, in the buffer and for the screen, so it offers a retry.
     */
    private void onUploadFailed(UploadRequest request) {
        // The stored mark outlives the event, so a screen opened later still sees the message as
        // failed; the event carries success false.
        mMessagesDataSource.markUploadFailedForMessageInBuffer(request.getClientSideMessageId(), true);
        EventBus.getDefault().post(new UploadServiceCompletedEvent(request.getClientSideMessageId(),
                request.getChannelId(), request.getOrganizationId(), false));
    }

    /**
     * Streams the file and reports each new whole percent written.
     */
    private static class ProgressRequestBody extends RequestBody {

        interface ProgressListener {
            void onProgress(int progress);
        }

        private static final int SEGMENT_SIZE = 8192;

        private final File mFile;
        private final MediaType mContentType;
        private final ProgressListener mProgressListener;

        ProgressRequestBody(File file, MediaType contentType, ProgressListener progressListener) {
            mFile = file;
            mContentType = contentType;
            mProgressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return mContentType;
        }

        @Override
        public long contentLength() {
            return mFile.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long totalBytes = contentLength();
            long bytesWritten = 0;
            // -1 makes sure the first computed percent, even 0, is always reported.
            int lastProgress = -1;
            try (Source source = Okio.source(mFile)) {
                long read;
                while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                    // Flushing after each segment hands the bytes on, so progress follows what
                    // left the buffer rather than what was only read.
                    sink.flush();
                    bytesWritten += read;
                    // long arithmetic keeps bytesWritten * 100 from overflowing past about 21 MB.
                    // Example: for a 50000-byte file, a first read of 8192 gives 819200 / 50000 =
                    // 16. An empty file never enters the loop, so it reports nothing.
                    int progress = totalBytes > 0 ? (int) (bytesWritten * 100 / totalBytes) : 100;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mProgressListener.onProgress(progress);
                    }
                }
            }
        }
    }
}
