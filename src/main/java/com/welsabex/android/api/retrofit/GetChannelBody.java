/*
 * Builds the body for "channels" / "get", whose only param is the channel id, passed as a
 * one-element array.
 */
package com.welsabex.android.api.retrofit;

public class GetChannelBody extends LongPollingBody {

    private GetChannelBody(Object... params) {
        super("channels", "get", params);
    }

    public static class Builder {

        private final int channelId;

        public Builder(int channelId) {
            this.channelId = channelId;
        }

        public GetChannelBody build() {
            return new GetChannelBody(channelId);
        }
    }
}
