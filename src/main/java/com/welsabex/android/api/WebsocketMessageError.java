package com.welsabex.android.api;

/**
 * Error received over the websocket.
 */
public class WebsocketMessageError extends Throwable {
}
