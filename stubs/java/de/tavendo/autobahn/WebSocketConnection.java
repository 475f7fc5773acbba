/*
 * Replacement, written for this project, of the Autobahn WebSocket client variant the app was
 * built against: an RPC and event client on OkHttp 3's WebSocket, speaking the JSON text frames of
 * the project's wire spec (calls with ids, results, errors, events by topic).
 */
package de.tavendo.autobahn;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One WebSocket connection that carries remote procedure calls and server events.
 * <p>
 * Frames sent: {"type":"call","id":..,"proc":..,"args":[..]}. Frames received: {"type":"result"},
 * {"type":"error"} (matched to the call by id) and {"type":"event","topic":..,"data":..} (handed
 * to the handler subscribed to the topic). All callbacks run on OkHttp's reader thread.
 */
public class WebSocketConnection {

    /**
     * Connection handler close codes.
     */
    public static final int CLOSE_NORMAL = 1;
    public static final int CLOSE_CANNOT_CONNECT = 2;
    public static final int CLOSE_CONNECTION_LOST = 3;
    /** The server refused the handshake's credentials (HTTP 401). */
    public static final int CLOSE_UNAUTHORIZED = 4;

    public enum Status {
        UNSTARTED_OR_COMPLETELY_CLOSED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Result of one call. onResult gets an object whose toString() is the JSON text of the result
     * ("null" included); onCancelOrFail runs when the call could not be sent or the socket closed
     * before its answer came.
     */
    public interface CallHandler {
        void onResult(Object result);

        void onError(String errorUri, String errorDesc);

        void onCancelOrFail();
    }

    /**
     * Receives the data of one event topic, as a Gson JsonElement.
     */
    public interface EventHandler {
        void onEvent(String topicUri, Object event);
    }

    /**
     * Told when the socket opens, and when it closes or fails (not after disconnect()).
     */
    public interface ConnectionHandler {
        void onOpen();

        void onClose(int code, String reason);
    }

    private final OkHttpClient mClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    private final Gson mGson = new Gson();
    private final AtomicLong mNextCallId = new AtomicLong();
    private final Map<String, CallHandler> mPendingCalls = new ConcurrentHashMap<>();
    private final Map<String, EventHandler> mEventHandlers = new ConcurrentHashMap<>();

    private WebSocket mWebSocket;
    private ConnectionHandler mConnectionHandler;
    private volatile Status mStatus = Status.UNSTARTED_OR_COMPLETELY_CLOSED;

    /**
     * Opens wsUri (ws:// or wss://) with the given handshake headers. A connection still open is
     * dropped first, as by disconnect().
     */
    public synchronized void connect(String wsUri, Map<String, String> headers, ConnectionHandler connectionHandler) {
        disconnect();
        Request.Builder request = new Request.Builder().url(wsUri);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        mConnectionHandler = connectionHandler;
        mStatus = Status.CONNECTING;
        mWebSocket = mClient.newWebSocket(request.build(), new Listener());
    }

    /**
     * Closes the socket without telling the connection handler; pending calls are failed.
     */
    public synchronized void disconnect() {
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
            mWebSocket = null;
        }
        mStatus = Status.UNSTARTED_OR_COMPLETELY_CLOSED;
        failPendingCalls();
    }

    public boolean isConnected() {
        return mStatus == Status.CONNECTED;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Events of topicUri go to handler from now on, replacing an earlier one. The server pushes
     * every event, so no frame is sent.
     */
    public void subscribe(String topicUri, EventHandler handler) {
        mEventHandlers.put(topicUri, handler);
    }

    /**
     * Calls procUri with the arguments, each sent as its Gson JSON (a JsonElement as it is).
     */
    public void call(String procUri, CallHandler callHandler, Object... arguments) {
        JsonArray args = new JsonArray();
        for (Object argument : arguments) {
            args.add(argument instanceof JsonElement ? (JsonElement) argument : mGson.toJsonTree(argument));
        }
        String id = String.valueOf(mNextCallId.incrementAndGet());
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "call");
        frame.addProperty("id", id);
        frame.addProperty("proc", procUri);
        frame.add("args", args);

        boolean sent = false;
        synchronized (this) {
            if (mWebSocket != null && mStatus == Status.CONNECTED) {
                mPendingCalls.put(id, callHandler);
                sent = mWebSocket.send(frame.toString());
            }
        }
        if (!sent) {
            mPendingCalls.remove(id);
            callHandler.onCancelOrFail();
        }
    }

    private void failPendingCalls() {
        List<CallHandler> handlers = new ArrayList<>(mPendingCalls.values());
        mPendingCalls.clear();
        for (CallHandler handler : handlers) {
            handler.onCancelOrFail();
        }
    }

    /**
     * Turns one received text frame into the call handler or event handler it is for.
     */
    private void onFrame(String text) {
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        String type = frame.get("type").getAsString();
        if ("event".equals(type)) {
            EventHandler handler = mEventHandlers.get(frame.get("topic").getAsString());
            if (handler != null) {
                JsonElement data = frame.get("data");
                handler.onEvent(frame.get("topic").getAsString(), data == null ? JsonNull.INSTANCE : data);
            }
            return;
        }
        CallHandler handler = mPendingCalls.remove(frame.get("id").getAsString());
        if (handler == null) {
            return;
        }
        if ("result".equals(type)) {
            JsonElement result = frame.get("result");
            handler.onResult(result == null ? JsonNull.INSTANCE : result);
        } else {
            handler.onError(frame.has("uri") ? frame.get("uri").getAsString() : null,
                    frame.has("desc") ? frame.get("desc").getAsString() : null);
        }
    }

    /**
     * Listener of one socket; callbacks of a socket that was since replaced or disconnected are
     * dropped.
     */
    private class Listener extends WebSocketListener {

        private boolean isCurrent(WebSocket webSocket) {
            synchronized (WebSocketConnection.this) {
                return webSocket == mWebSocket;
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ConnectionHandler handler;
            synchronized (WebSocketConnection.this) {
                if (webSocket != mWebSocket) {
                    return;
                }
                mStatus = Status.CONNECTED;
                handler = mConnectionHandler;
            }
            handler.onOpen();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (isCurrent(webSocket)) {
                onFrame(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            closed(webSocket, CLOSE_CONNECTION_LOST, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket, response != null && response.code() == 401 ? CLOSE_UNAUTHORIZED
                    : mStatus == Status.CONNECTED ? CLOSE_CONNECTION_LOST : CLOSE_CANNOT_CONNECT, String.valueOf(t));
        }

        private void closed(WebSocket webSocket, int code, String reason) {
            ConnectionHandler handler;
            synchronized (WebSocketConnection.this) {
                if (webSocket != mWebSocket) {
                    return;
                }
                mWebSocket = null;
                mStatus = Status.UNSTARTED_OR_COMPLETELY_CLOSED;
                handler = mConnectionHandler;
            }
            failPendingCalls();
            handler.onClose(code, reason);
        }
    }
}
