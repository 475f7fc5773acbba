/*
 * EventResponse typed to JoinMultipleRoomsResponse, holding either that response or an error.
 */
package com.welsabex.android.api.events;

import com.welsabex.android.api.JoinMultipleRoomsResponse;

public class EventMulitpleRoomsJoined extends EventResponse<JoinMultipleRoomsResponse> {
}
