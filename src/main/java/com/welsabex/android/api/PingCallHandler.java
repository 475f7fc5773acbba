/*
 * Handles the reply to a heartbeat ping sent over the WAMP connection.
 */
package com.welsabex.android.api;

import com.welsabex.android.utils.CLog;

import de.tavendo.autobahn.WebSocketConnection;

class PingCallHandler implements WebSocketConnection.CallHandler {

    final WelsaBexAPI api;

    PingCallHandler(WelsaBexAPI api) {
        this.api = api;
    }

    @Override
    public void onResult(Object result) {
        // Only a successful ping schedules the next heartbeat, 15 seconds later on the API's
        // handler; an error or a cancel is logged and schedules nothing, so the loop stops there.
        api.mHeartbeatHandler.postDelayed(api.mHeartbeatRunnable, 15000L);
    }

    @Override
    public void onError(String errorUri, String errorDesc) {
        CLog.e(WelsaBexAPI.TAG, "ping - onError - errorUri=" + errorUri + ", errorDesc=" + errorDesc);
    }

    @Override
    public void onCancelOrFail() {
        CLog.e("ping - OnCancelOrFail", "startHeartbeat");
    }
}
