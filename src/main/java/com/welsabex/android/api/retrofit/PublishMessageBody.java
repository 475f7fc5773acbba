package com.welsabex.android.api.retrofit;

import java.util.HashMap;

/**
 * This body is used to publish message, request args:<br>
 * <code>{"ns": "channels", "action": "post", "args": [channel_id, message, params]}</code>
 * <br><br>
 * params is JSON object with data:<br>
 * <code>"clientside_id":  string - local id of the message<br>
 * "attachments": attachments of the message</code>
 */
public class PublishMessageBody extends LongPollingBody {

    /**
     * Keys that were never set are left out of the params map, so an empty map is sent when
     * neither setter is used.
     */
    private PublishMessageBody(Object... args) {
        super("channels", "post", args);
    }

    public static class Builder {
        private final int channelId;
        private final String message;
        private final HashMap<String, Object> paramsMap = new HashMap<>();

        public Builder(int channelId, String message) {
            this.channelId = channelId;
            this.message = message;
        }

        public Builder clientSideId(String clientSideId) {
            paramsMap.put("clientside_id", clientSideId);
            return this;
        }

        /**
         * The value is stored as given and serialized by Gson in whatever shape the caller passes.
         */
        public Builder attachments(Object attachments) {
            paramsMap.put("attachments", attachments);
            return this;
        }

        public PublishMessageBody build() {
            return new PublishMessageBody(channelId, message, paramsMap);
        }
    }
}
