/*
 * Builds the "rooms"/"rename" request with positional args: channel id, then new name.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class RenameRoomBody extends LongPollingBody {

    private RenameRoomBody(Object... args) {
        super("rooms", "rename", args);
    }

    public static class Builder {

        /**
         * The map only holds the two values until build; its keys are never sent.
         */
        private final HashMap<String, Object> paramsMap = new HashMap<>();

        public Builder(String channelNewName, int channelId) {
            paramsMap.put("roomname", channelNewName);
            paramsMap.put("ch_id", channelId);
        }

        public RenameRoomBody build() {
            // Order is [ch_id, roomname], the reverse of the constructor's parameters.
            return new RenameRoomBody(paramsMap.get("ch_id"), paramsMap.get("roomname"));
        }

    }

}
