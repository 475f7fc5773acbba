/*
 * Builds the body for "rooms" / "create". The Builder constructor requires name and organization,
 * while is_public, description and users are added only when their setters run.
 */
package com.welsabex.android.api.retrofit;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateRoomBody extends LongPollingBody {

    private CreateRoomBody(Object... params) {
        super("rooms", "create", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        public Builder(String name, int organization) {
            this.paramsMap = new HashMap<>();
            paramsMap.put("name", name);
            paramsMap.put("organization", organization);
        }

        public Builder isPublic(boolean aPublic) {
            paramsMap.put("is_public", aPublic);
            return this;
        }

        public Builder description(String description) {
            paramsMap.put("description", description);
            return this;
        }

        /**
         * The list is stored under the "users" key.
         */
        public Builder userEmails(ArrayList<String> users) {
            paramsMap.put("users", users);
            return this;
        }

        /**
         * Optional keys that were never set are left out rather than sent with defaults, so
         * is_public is missing unless isPublic was called.
         */
        public CreateRoomBody build() {
            return new CreateRoomBody(paramsMap);
        }
    }
}
