package com.welsabex.android.api.events;

/**
 * Event indicating that a websocket connection has been established to the server.
 *
 */
public class ConnectionEstablishedEvent {
}
