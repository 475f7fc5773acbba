/*
 * Builds the body for "channels" / "get_message" from a channel id and a message id.
 */
package com.welsabex.android.api.retrofit;

public class GetMessageBody extends LongPollingBody {

    /**
     * Unlike the other body constructors here, this one is public, so callers may pass any params
     * directly and bypass the Builder.
     */
    public GetMessageBody(Object... params) {
        super("channels", "get_message", params);
    }

    public static class Builder {

        private final int channelId;
        private final String messageId;

        public Builder(int channelId, String messageId) {
            this.channelId = channelId;
            this.messageId = messageId;
        }

        public GetMessageBody build() {
            return new GetMessageBody(channelId, messageId);
        }
    }
}
