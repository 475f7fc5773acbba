/*
 * Builds the body for "channels" / "delete_message" from a channel id and a message id.
 */
package com.welsabex.android.api.retrofit;

public class DeleteMessageBody extends LongPollingBody {

    private DeleteMessageBody(Object... params) {
        super("channels", "delete_message", params);
    }

    public static class Builder {

        private final int channelId;
        private final String messageId;

        public Builder(int channelId, String messageId) {
            this.channelId = channelId;
            this.messageId = messageId;
        }

        /**
         * Passes them positionally as the two-element array [channelId, messageId].
         */
        public DeleteMessageBody build() {
            return new DeleteMessageBody(channelId, messageId);
        }
    }
}
