/*
 * Builds the body for "channels" / "delete" with two positional values.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class DeleteRoomBody extends LongPollingBody {

    private DeleteRoomBody(Object... params) {
        super("channels", "delete", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        public Builder(String roomName, int channelId) {
            this.paramsMap = new HashMap<>();
            paramsMap.put("roomname", roomName);
            paramsMap.put("ch_id", channelId);
        }

        public DeleteRoomBody build() {
            // The map only holds the values: build reads them back so that params becomes
            // [channelId, roomName], the reverse of the constructor's argument order.
            return new DeleteRoomBody(paramsMap.get("ch_id"), paramsMap.get("roomname"));
        }
    }
}
