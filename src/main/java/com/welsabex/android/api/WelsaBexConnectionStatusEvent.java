/*
 * An event that carries the new status of the WAMP web-socket connection; the status is fixed at
 * construction and read through getWampConnectionStatus.
 */
package com.welsabex.android.api;

import de.tavendo.autobahn.WebSocketConnection;

public class WelsaBexConnectionStatusEvent {

    private final WebSocketConnection.Status wampConnectionStatus;

    public WelsaBexConnectionStatusEvent(WebSocketConnection.Status wampConnectionStatus) {
        this.wampConnectionStatus = wampConnectionStatus;
    }

    public WebSocketConnection.Status getWampConnectionStatus() {
        return wampConnectionStatus;
    }
}
