/*
 * Replacement chat server written for this project's tests and start command: the WebSocket side
 * (wss://<host>/ws/). It runs the client's "call" frames through the same procedures as lp/rpc/,
 * answers "ping", and pushes "event" frames to every open socket of the users a change concerns.
 */
package com.welsabex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static com.welsabex.server.State.obj;

/** The open sockets by user, and the listener each upgraded connection gets. */
class Sockets {

    private final Map<Integer, Set<WebSocket>> mByUser = new HashMap<>();
    private Procedures mProcedures;

    void setProcedures(Procedures procedures) {
        mProcedures = procedures;
    }

    /** The listener for one socket of an authenticated user. */
    WebSocketListener listenerFor(int userId) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (Sockets.this) {
                    mByUser.computeIfAbsent(userId, id -> new LinkedHashSet<>()).add(webSocket);
                }
                mProcedures.online(userId, true);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                if (!"call".equals(frame.get("type").getAsString())) {
                    return;
                }
                String id = frame.get("id").getAsString();
                JsonArray args = frame.has("args") && frame.get("args").isJsonArray() ? frame.getAsJsonArray("args") : null;
                try {
                    JsonElement result = mProcedures.call(userId, frame.get("proc").getAsString(), args);
                    webSocket.send(obj("type", "result", "id", id, "result", result).toString());
                } catch (Procedures.RpcError e) {
                    webSocket.send(obj("type", "error", "id", id, "uri", e.type, "desc", e.getMessage()).toString());
                } catch (RuntimeException e) {
                    webSocket.send(obj("type", "error", "id", id, "uri", "UnknownError", "desc", String.valueOf(e)).toString());
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                closed(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                closed(webSocket);
            }

            private void closed(WebSocket webSocket) {
                boolean last;
                synchronized (Sockets.this) {
                    Set<WebSocket> sockets = mByUser.getOrDefault(userId, new LinkedHashSet<>());
                    last = sockets.remove(webSocket) && sockets.isEmpty();
                }
                if (last) {
                    mProcedures.online(userId, false);
                }
            }
        };
    }

    synchronized boolean isConnected(int userId) {
        return !mByUser.getOrDefault(userId, new LinkedHashSet<>()).isEmpty();
    }

    synchronized int count(int userId) {
        return mByUser.getOrDefault(userId, new LinkedHashSet<>()).size();
    }

    /** Sends one event to every socket of each user, with data computed for that user. */
    synchronized void push(Collection<Integer> userIds, String topic, Function<Integer, JsonElement> dataFor) {
        for (int userId : new LinkedHashSet<>(userIds)) {
            Set<WebSocket> sockets = mByUser.get(userId);
            if (sockets == null || sockets.isEmpty()) {
                continue;
            }
            String frame = obj("type", "event", "topic", topic, "data", dataFor.apply(userId)).toString();
            for (WebSocket socket : sockets) {
                socket.send(frame);
            }
        }
    }

    /** Closes every socket, as a reset does; each one leaves the registry through its listener. */
    void closeAll() {
        List<WebSocket> all = new ArrayList<>();
        synchronized (this) {
            for (Set<WebSocket> sockets : mByUser.values()) {
                all.addAll(sockets);
            }
        }
        for (WebSocket socket : all) {
            socket.close(1001, "Server going away");
        }
    }
}
