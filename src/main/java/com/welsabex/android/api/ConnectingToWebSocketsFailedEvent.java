/*
 * An empty marker event: its type alone reports that a web-socket connection attempt failed.
 */
package com.welsabex.android.api;

public class ConnectingToWebSocketsFailedEvent {

}
