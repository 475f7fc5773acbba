/*
 * Call-finished response whose userId stays -1 unless the int constructor is used.
 */
package com.welsabex.android.api.events;

import com.google.gson.JsonObject;

public class EventCallFinished extends EventResponse<JsonObject> {

    public EventCallFinished() {

    }

    public EventCallFinished(int userId) {
        this.userId = userId;
    }

    public int userId = -1;
}
