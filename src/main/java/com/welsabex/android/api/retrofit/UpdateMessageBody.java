/*
 * Builds the "channels"/"update_message" request that replaces a message's text.
 */
package com.welsabex.android.api.retrofit;

public class UpdateMessageBody extends LongPollingBody {
    private UpdateMessageBody(Object... args) {
        super("channels", "update_message", args);
    }

    public static class Builder {
        private final int channelId;
        private final String messageId;
        private final String newText;

        public Builder(int channelId, String messageId, String newText) {
            this.channelId = channelId;
            this.messageId = messageId;
            this.newText = newText;
        }

        public UpdateMessageBody build() {
            // Args are [channelId, messageId, newText], sent by position, so their order must
            // match what the server reads.
            return new UpdateMessageBody(channelId, messageId, newText);
        }
    }

}
