/*
 * Sends a message to the server as a persistent background job that needs the network; it is built
 * with the nested Builder and queued through JobManagerWrapper. When added it clears the message's
 * client-side id from the canceled set. When run it publishes only if the message is still in the
 * buffer database, then reports the server id and marks it read. Every thrown error is retried
 * until the limit of five, after which onCancel records the failure and puts the id back into the
 * canceled set.
 */
package com.welsabex.android.channels.messages.scheduling;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.JobManagerWrapper;
import com.welsabex.android.api.lp.ResponseWrapper;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import retrofit2.Response;

public class PublishMessageJob extends BaseJob {
    private static final String TAG = "PublishMessageJob";
    private static final int PRIORITY = 1;

    private final String mMessageText;
    private final String mClientSideMessageId;
    private final int mChannelId;
    private final Object mAttachments;

    private PublishMessageJob(String messageText, String clientSideMessageId, int channelId, Object attach) {
        // A persisted job is stored and queued again after a process restart, so these fields must
        // hold everything the run needs; requireNetwork holds the job until a connection is
        // available.
        super(new Params(PRIORITY).requireNetwork().persist());

        mMessageText = messageText;
        mClientSideMessageId = clientSideMessageId;
        mChannelId = channelId;
        mAttachments = attach;
    }

    public static void publishMessage(PublishMessageJob publishMessageJob) {
        JobManagerWrapper.addJobInBackground(publishMessageJob);
    }

    @Override
    public void onAdded() {
        Utils.isMainThread("PublishMessageJob - onAdded");
        WelsaBexAPI.getInstance().removeCanceledMessageClientSideIds(mClientSideMessageId);


    }

    @Override
    public void onRun() throws Throwable {
        Utils.isMainThread("PublishMessageJob - onRun");
        // A message no longer in the buffer database is skipped, and the job then ends as a
        // success without sending a request.
        if (WelsaBexAPI.getInstance().isMessageInBufferDb(mClientSideMessageId)) {
            Response<ResponseWrapper<String>> response = WelsaBexAPIClient.getInstance().publishMessage(mChannelId, mClientSideMessageId, mMessageText, mAttachments).execute();
            CLog.e(TAG, "ON RUN - RESULT OF PUBLISH MESSAGE : " + response.body());
            // An empty body is treated as failure, so the job retries and is canceled at the limit.
            if (response.body() != null) {
                String messageId = response.body().response;
                // Links the local client-side id to the server-assigned id before the read mark is
                // sent for that id.
                WelsaBexAPI.getInstance().onMessagePublished(mClientSideMessageId, messageId);
                WelsaBexAPIClient.getInstance().publishMessageRead(mChannelId, messageId);
            } else {
                throw new RuntimeException("Publish message failed with HTTP " + response.code());
            }
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        CLog.e(TAG, "shouldReRunOnThrowable - runCount = " + runCount);
        // Every failure is retried whatever its type; only the retry limit ends the attempts.
        return RetryConstraint.RETRY;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        CLog.e(TAG, "onCancel");
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("PublishMessageJob canceled!"));
        // Marking the id canceled records that the message failed; onAdded removes it again if the
        // same message is queued anew.
        WelsaBexAPI.getInstance().addCanceledMessageClientSideIds(mClientSideMessageId);
    }

    @Override
    protected int getRetryLimit() {
        return 5;
    }

    public static class Builder {
        private final int channelId;
        private final String clientSideMessageId;
        /**
         * Defaults are empty text and no attachments, so build works with only the channel and
         * client-side id.
         */
        private String messageText = "";

        private Object attachments = null;

        public Builder(int channelId, String clientSideMessageId) {
            this.channelId = channelId;
            this.clientSideMessageId = clientSideMessageId;
        }

        public Builder messageText(String messageText) {
            this.messageText = messageText;
            return this;
        }

        public Builder attachments(Object attachments) {
            this.attachments = attachments;
            return this;
        }

        public PublishMessageJob build() {
            return new PublishMessageJob(messageText, clientSideMessageId, channelId, attachments);
        }
    }

}
