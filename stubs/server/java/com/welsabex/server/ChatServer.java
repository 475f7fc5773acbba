/*
 * Replacement chat server written for this project's tests and start command: an in-memory chat
 * server on loopback port 443 (HTTPS and a WebSocket, OkHttp's mockwebserver with okhttp-tls),
 * seeded from stubs/server/seed.json. This class starts and stops it, makes the JVM trust its
 * certificate, and gives tests their handle on it.
 */
package com.welsabex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import com.welsabex.server.State.Call;
import com.welsabex.server.State.Channel;
import com.welsabex.server.State.Message;
import com.welsabex.server.State.Organization;
import com.welsabex.server.State.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Static handle on the one server of this JVM. Tests call {@link #start()} (again is harmless),
 * {@link #reset()} between tests, and act as other users through {@link #call}.
 */
public final class ChatServer {

    /** The app's server setting holds a bare host name, so the server takes the default HTTPS port. */
    public static final int PORT = 443;
    private static final String TRUST_STORE_PASSWORD = "chat-server";

    /** mockwebserver logs each connection at INFO, which would drown the start command's output. */
    private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);
    }

    private static ChatServer sInstance;
    private static HeldCertificate sRootCertificate;
    private static HeldCertificate sServerCertificate;

    private final State mState = new State();
    private final Sockets mSockets = new Sockets();
    private final Procedures mProcedures = new Procedures(mState, mSockets);
    private final ChatDispatcher mDispatcher = new ChatDispatcher(mState, mProcedures, mSockets);
    private MockWebServer mServer;

    private ChatServer() throws IOException {
        mSockets.setProcedures(mProcedures);
        mState.load(State.readSeed());
    }

    // region lifecycle

    /** Loads the seed, trusts the certificate and listens on loopback port 443. */
    public static synchronized void start() {
        try {
            if (sInstance == null) {
                sInstance = new ChatServer();
            }
            trustCertificate(sInstance.mState);
            // The JVM resolves the server's names through -Djdk.net.hosts.file (see pom.xml).
            String hostsFile = System.getProperty("jdk.net.hosts.file");
            if (hostsFile != null) {
                HostsFile.write(java.nio.file.Paths.get(hostsFile));
            }
            if (sInstance.mServer == null) {
                sInstance.serve();
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Chat server could not start", e);
        }
    }

    /** Stops listening and forgets all state; a later start() begins from the seed again. */
    public static synchronized void shutdown() {
        if (sInstance != null) {
            stopAccepting();
            sInstance = null;
        }
    }

    /** Back to the seed: all messages, rooms, calls and log-ins made since are gone, sockets closed. */
    public static synchronized void reset() {
        try {
            server().mState.load(State.readSeed());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server().mSockets.closeAll();
    }

    /** The server goes away: connections drop and new ones are refused. State is kept. */
    public static synchronized void stopAccepting() {
        ChatServer server = server();
        if (server.mServer != null) {
            try {
                server.mServer.shutdown();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.mServer = null;
        }
    }

    /** The server comes back on the same port with the state it had. */
    public static synchronized void restart() {
        try {
            if (server().mServer == null) {
                server().serve();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized boolean isRunning() {
        return sInstance != null && sInstance.mServer != null;
    }

    private static ChatServer server() {
        if (sInstance == null) {
            throw new IllegalStateException("ChatServer.start() first");
        }
        return sInstance;
    }

    private void serve() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(mDispatcher);
        server.setProtocolNegotiationEnabled(false);
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(sServerCertificate, sRootCertificate.certificate())
                .build().sslSocketFactory(), false);
        server.start(InetAddress.getLoopbackAddress(), PORT);
        mServer = server;
    }

    /**
     * Makes one certificate for localhost, *.localhost and each organisation's subdomain, signed
     * by a root of its own, and makes this JVM trust that root: a PKCS12 trust store named by the
     * javax.net.ssl properties, the default SSLContext and HttpsURLConnection's socket factory.
     */
    private static void trustCertificate(State state) throws IOException, GeneralSecurityException {
        if (sRootCertificate != null) {
            return;
        }
        HeldCertificate root = new HeldCertificate.Builder()
                .rsa2048()
                .certificateAuthority(0)
                .commonName("Replacement chat server test root")
                .build();
        HeldCertificate.Builder serverCertificate = new HeldCertificate.Builder()
                .rsa2048()
                .signedBy(root)
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("*.localhost");
        synchronized (state) {
            for (Organization org : state.organizations.values()) {
                serverCertificate.addSubjectAlternativeName(org.subdomain + ".localhost");
            }
        }
        sServerCertificate = serverCertificate.build();
        sRootCertificate = root;

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, TRUST_STORE_PASSWORD.toCharArray());
        trustStore.setCertificateEntry("chat-server-root", root.certificate());
        File file = File.createTempFile("chat-server-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);

        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate())
                .build();
        // An engine made now sets up the JDK's TLS tables before Robolectric puts Conscrypt first
        // among the providers (Conscrypt can't describe the JDK's binary-field curves).
        client.sslContext().createSSLEngine();
        SSLContext.setDefault(client.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
    }

    // endregion

    // region acting as a user

    /** Logs username in as the log-in URL does and returns their new token. */
    public static String tokenFor(String username) {
        return server().mDispatcher.newToken(user(username));
    }

    /**
     * Runs a procedure ("<ns>.<action>") as username, with the same logic and events as the app's
     * calls, e.g. call("bob", "channels.post", 10, "Hi", Map.of()). Args go through Gson.
     * A refused call throws IllegalStateException with the error type and message.
     */
    public static JsonElement call(String username, String proc, Object... args) {
        JsonArray json = State.toJson(args).getAsJsonArray();
        try {
            return server().mProcedures.call(user(username).id, proc, json);
        } catch (Procedures.RpcError e) {
            throw new IllegalStateException(e.type + ": " + e.getMessage(), e);
        }
    }

    /** Posts text to a channel as username; returns the new message's id. */
    public static String post(String username, int channelId, String text) {
        return call(username, "channels.post", channelId, text, Collections.emptyMap()).getAsString();
    }

    // endregion

    // region acting as an organisation's admin

    /** Adds username to an organisation; the topic reaches them and its connected members. */
    public static void addToOrganization(String username, int organizationId) {
        server().mProcedures.addToOrganization(user(username), organization(organizationId));
    }

    /** Removes username from an organisation; the topic reaches them and its connected members. */
    public static void removeFromOrganization(String username, int organizationId) {
        server().mProcedures.removeFromOrganization(user(username), organization(organizationId));
    }

    /** Renames an organisation; the topic reaches its connected members. */
    public static void renameOrganization(int organizationId, String name) {
        server().mProcedures.renameOrganization(organization(organizationId), name);
    }

    private static Organization organization(int organizationId) {
        synchronized (server().mState) {
            return server().mState.organizations.get(organizationId);
        }
    }

    // endregion

    // region state for assertions

    public static User user(String username) {
        synchronized (server().mState) {
            User user = server().mState.userByName(username);
            if (user == null) {
                throw new IllegalArgumentException("No user " + username);
            }
            return user;
        }
    }

    public static Channel channel(int channelId) {
        synchronized (server().mState) {
            return server().mState.channels.get(channelId);
        }
    }

    /** The room of that name (rooms only; private chats have none), or null. */
    public static Channel room(String name) {
        synchronized (server().mState) {
            for (Channel channel : server().mState.channels.values()) {
                if (name.equals(channel.name)) {
                    return channel;
                }
            }
            return null;
        }
    }

    /** The private chat of two users, or null. */
    public static Channel privateChat(String username, String otherUsername) {
        synchronized (server().mState) {
            return server().mState.pmOf(user(username).id, user(otherUsername).id);
        }
    }

    /** A channel's messages, oldest first, deleted ones included (their deleted time set). */
    public static List<Message> messages(int channelId) {
        synchronized (server().mState) {
            return server().mState.messagesOf(channelId);
        }
    }

    public static Message message(String messageId) {
        synchronized (server().mState) {
            return server().mState.message(messageId);
        }
    }

    /** The user names of a channel's members, in joining order. */
    public static List<String> members(int channelId) {
        synchronized (server().mState) {
            List<String> names = new ArrayList<>();
            for (int id : server().mState.channels.get(channelId).members) {
                names.add(server().mState.users.get(id).username);
            }
            return names;
        }
    }

    /** The id of the last message username read in a channel, or null. */
    public static String readMessageId(String username, int channelId) {
        synchronized (server().mState) {
            return server().mState.channels.get(channelId).read.get(user(username).id);
        }
    }

    /** The user names typing in a channel now. */
    public static List<String> typing(int channelId) {
        synchronized (server().mState) {
            List<String> names = new ArrayList<>();
            for (int id : server().mState.typing.getOrDefault(channelId, Collections.emptySet())) {
                names.add(server().mState.users.get(id).username);
            }
            return names;
        }
    }

    /** The push tokens the app registered for username. */
    public static List<String> fcmTokens(String username) {
        synchronized (server().mState) {
            return new ArrayList<>(user(username).fcmTokens);
        }
    }

    /** Every call placed since the seed, oldest first, finished ones included. */
    public static List<Call> calls() {
        synchronized (server().mState) {
            return new ArrayList<>(server().mState.calls.values());
        }
    }

    /** How many sockets username has open now. */
    public static int connectedSockets(String username) {
        return server().mSockets.count(user(username).id);
    }

    // endregion
}
