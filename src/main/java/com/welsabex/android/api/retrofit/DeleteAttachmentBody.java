/*
 * Builds the body for "channels" / "delete_attachment" from four positional values rather than a
 * map.
 */
package com.welsabex.android.api.retrofit;

public class DeleteAttachmentBody extends LongPollingBody {

    private DeleteAttachmentBody(Object... params) {
        super("channels", "delete_attachment", params);
    }

    public static class Builder {

        private final int channelId;
        private final String messageId;
        private final String attachmentId;
        private final int action;

        public Builder(int channelId, String messageId, String attachmentId, int action) {
            this.channelId = channelId;
            this.messageId = messageId;
            this.attachmentId = attachmentId;
            this.action = action;
        }

        /**
         * Order matters here: params is exactly [channelId, messageId, attachmentId, action], and
         * swapping arguments would put values into the wrong slots.
         */
        public DeleteAttachmentBody build() {
            return new DeleteAttachmentBody(channelId, messageId, attachmentId, action);
        }
    }
}
