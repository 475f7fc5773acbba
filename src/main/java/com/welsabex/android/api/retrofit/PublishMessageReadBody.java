/*
 * Builds the "channels"/"read" request that marks a channel read up to a given message.
 */
package com.welsabex.android.api.retrofit;

public class PublishMessageReadBody extends LongPollingBody {

    private PublishMessageReadBody(Object... args) {
        super("channels", "read", args);
    }

    public static class Builder {
        private final int channelId;
        private final String messageId;

        public Builder(int channelId, String messageId) {
            this.channelId = channelId;
            this.messageId = messageId;
        }

        public PublishMessageReadBody build() {
            // Args are [channelId, messageId], sent by position.
            return new PublishMessageReadBody(channelId, messageId);
        }
    }

}
