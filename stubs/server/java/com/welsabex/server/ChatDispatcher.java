/*
 * Replacement chat server written for this project's tests and start command: the one
 * mockwebserver Dispatcher. It routes every HTTPS request the app makes (log-in, Google token,
 * lp/rpc/, chat config, upload, files, push token, call redirect, avatars, the /ws/ upgrade) and
 * computes each answer from the state.
 */
package com.welsabex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.welsabex.server.State.Call;
import com.welsabex.server.State.Channel;
import com.welsabex.server.State.Organization;
import com.welsabex.server.State.StoredFile;
import com.welsabex.server.State.User;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static com.welsabex.server.State.obj;

/**
 * Answers each mock-web-server request by matching its path and method, and builds a JSON, PNG,
 * text or redirect response from the shared State, which this class only touches while
 * synchronized on it. Every request first passes through noteHost, which records the host in the
 * state and picks the organisation whose subdomain prefixes it. Log-in, Google token, file, avatar
 * and video-room requests need no token; every later route, the 404 fallback included, needs an
 * "Authorization: Token <key>" that newToken registered, and without one gets 401. RPC posts go to
 * Procedures as "ns.action" with their args, and the socket upgrade uses the listener Sockets
 * gives for the user. An RpcError thrown anywhere becomes a JSON error with its own code and type,
 * and any other runtime or IO failure becomes a 500 "UnknownError".
 */
class ChatDispatcher extends Dispatcher {

    private final State mState;
    private final Procedures mProcedures;
    private final Sockets mSockets;

    ChatDispatcher(State state, Procedures procedures, Sockets sockets) {
        mState = state;
        mProcedures = procedures;
        mSockets = sockets;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            return route(request);
        } catch (Procedures.RpcError e) {
            return json(e.code, obj("message", e.getMessage(), "type", e.type));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            return json(500, obj("message", String.valueOf(e), "type", "UnknownError"));
        }
    }

    private MockResponse route(RecordedRequest request) throws Procedures.RpcError, IOException {
        HttpUrl url = HttpUrl.get("https://server" + request.getPath());
        String path = url.encodedPath();
        List<String> segments = url.pathSegments();
        String method = request.getMethod();
        Organization subdomainOrganization = noteHost(request.getHeader("Host"));

        if (path.equals("/accounts/token/") && method.equals("GET")) {
            return logIn(request.getHeader("Authorization"), url.queryParameter("otp"));
        }
        if (path.equals("/accounts/google/token/") && method.equals("POST")) {
            return googleLogIn(request.getBody().readUtf8());
        }
        if (segments.get(0).equals("files") && segments.size() >= 2 && method.equals("GET")) {
            return file(segments.get(1));
        }
        if (segments.get(0).equals("avatars") && method.equals("GET")) {
            return avatar(String.join("/", segments));
        }
        if (segments.get(0).equals("meet") && method.equals("GET")) {
            return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                    .setBody("Video room " + segments.get(1));
        }

        Integer userId = userOf(request.getHeader("Authorization"));
        if (userId == null) {
            return json(401, obj("detail", "Invalid token."));
        }
        if (path.equals("/ws/") && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(mSockets.listenerFor(userId));
        }
        if (path.equals("/lp/rpc/") && method.equals("POST")) {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            String proc = body.get("ns").getAsString() + "." + body.get("action").getAsString();
            JsonArray args = body.has("args") && body.get("args").isJsonArray() ? body.getAsJsonArray("args") : null;
            return json(200, obj("response", mProcedures.call(userId, proc, args)));
        }
        if (path.equals("/api/chat/config/") && method.equals("GET")) {
            return chatConfig(userId, subdomainOrganization);
        }
        if (path.equals("/api/files/upload/") && method.equals("POST")) {
            return upload(userId, request.getHeader("Content-Type"), request.getBody());
        }
        if (path.equals("/api/push/fcm/") && method.equals("POST")) {
            return fcmToken(userId, JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
        }
        if (segments.get(0).equals("call") && segments.size() >= 2 && method.equals("GET")) {
            return callRedirect(segments.get(1));
        }
        return json(404, obj("detail", "Not found."));
    }

    /** Remembers the host clients use; returns the organisation when the host is its subdomain. */
    private Organization noteHost(String hostHeader) {
        if (hostHeader == null) {
            return null;
        }
        String host = hostHeader.replaceFirst(":\\d+$", "");
        synchronized (mState) {
            for (Organization org : mState.organizations.values()) {
                if (host.startsWith(org.subdomain + ".")) {
                    mState.host = host.substring(org.subdomain.length() + 1);
                    return org;
                }
            }
            mState.host = host;
        }
        return null;
    }

    private Integer userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Token ")) {
            return null;
        }
        synchronized (mState) {
            return mState.tokens.get(authorization.substring("Token ".length()).trim());
        }
    }

    /** Basic user:password, plus the one-time code for a user that has one. */
    private MockResponse logIn(String authorization, String otp) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return json(400, obj("detail", "Invalid username or password."));
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        synchronized (mState) {
            User user = colon < 0 ? null : mState.userByName(credentials.substring(0, colon));
            if (user == null || !user.password.equals(credentials.substring(colon + 1))) {
                return json(400, obj("detail", "Invalid username or password."));
            }
            if (user.otp != null && !user.otp.equals(otp)) {
                return json(400, obj("detail", otp == null
                        ? "Invalid OTP---otp_required---Enter the code from your authenticator app."
                        : "Invalid OTP---otp_invalid---That code is not right. Enter the current code."));
            }
            return json(200, obj("authtoken", newToken(user), "user", mState.userJson(user, user)));
        }
    }

    /**
     * {"access_token"} from the Google sign-in stand-in: "gstandin.<base64url of the Google
     * account name>.<n>". The account name is an e-mail address; the user with that e-mail is
     * signed in, an unknown one is asked to sign up. Anything else is no Google token: 400.
     */
    private MockResponse googleLogIn(String body) {
        String email = null;
        try {
            String[] token = JsonParser.parseString(body).getAsJsonObject().get("access_token").getAsString().split("\\.");
            if (token.length == 3 && token[0].equals("gstandin")) {
                email = new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            email = null;
        }
        if (email == null) {
            return json(400, obj("detail", "Invalid Google access token."));
        }
        synchronized (mState) {
            User user = mState.userByName(email);
            if (user != null) {
                return json(200, obj("authtoken", newToken(user), "user", mState.userJson(user, user),
                        "next", new JsonArray()));
            }
        }
        JsonArray next = new JsonArray();
        next.add("signup");
        return json(200, obj("authtoken", "", "user", obj("first_name", "", "last_name", "", "avatar_url", "",
                "email", email), "next", next));
    }

    /** Logs a user in: a new token that every later request and the socket present. */
    String newToken(User user) {
        synchronized (mState) {
            String token = mState.randomKey();
            mState.tokens.put(token, user.id);
            return token;
        }
    }

    private MockResponse chatConfig(int userId, Organization org) {
        synchronized (mState) {
            User user = mState.users.get(userId);
            if (org == null || !user.organizations.contains(org.id)) {
                return json(404, obj("detail", "No chat config for this host."));
            }
            JsonObject config = org.chatConfig.deepCopy();
            JsonObject userConfig = config.has("user") ? config.getAsJsonObject("user") : new JsonObject();
            userConfig.addProperty("languageCode", user.language);
            config.add("user", userConfig);
            return json(200, config);
        }
    }

    /** multipart/form-data with "organization", "channel" and the "file" part: stores the bytes. */
    private MockResponse upload(int userId, String contentType, Buffer body) throws Procedures.RpcError, IOException {
        Map<String, Part> parts = parseMultipart(body.readByteArray(), contentType);
        Part file = parts.get("file");
        if (file == null || !parts.containsKey("channel")) {
            return json(400, obj("message", "The file and channel fields are required.", "type", "InvalidOperation"));
        }
        int channelId = Integer.parseInt(new String(parts.get("channel").bytes, StandardCharsets.UTF_8).trim());
        synchronized (mState) {
            Channel channel = mState.channels.get(channelId);
            if (channel == null || !channel.members.contains(userId)) {
                return json(403, obj("message", "You are not a member of this channel.", "type", "NotAuthorized"));
            }
            StoredFile stored = new StoredFile();
            stored.id = mState.nextId("f");
            stored.name = file.filename == null ? "file" : file.filename.replaceAll("[/\\\\]", "_");
            String partType = file.contentType == null ? null : file.contentType.split(";")[0].trim();
            stored.type = partType != null && !partType.equals("application/octet-stream")
                    ? partType : URLConnection.guessContentTypeFromName(stored.name);
            stored.type = stored.type == null ? "application/octet-stream" : stored.type;
            stored.channel = channelId;
            stored.author = userId;
            stored.time = mState.now();
            stored.bytes = file.bytes;
            BufferedImage image = stored.type.startsWith("image") ? ImageIO.read(new ByteArrayInputStream(file.bytes)) : null;
            if (image != null) {
                stored.width = image.getWidth();
                stored.height = image.getHeight();
            }
            mState.files.put(stored.id, stored);
            return json(201, mState.fileJson(stored));
        }
    }

    private MockResponse file(String id) {
        synchronized (mState) {
            StoredFile file = mState.files.get(id);
            if (file == null) {
                return json(404, obj("detail", "Not found."));
            }
            return new MockResponse().setHeader("Content-Type", file.type).setBody(new Buffer().write(file.bytes));
        }
    }

    /** A square in a colour of its own for each user or organisation, as PNG. */
    private MockResponse avatar(String key) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((key.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    private MockResponse fcmToken(int userId, JsonObject body) {
        String token = body.get("registration_id").getAsString();
        boolean active = !body.has("active") || body.get("active").getAsBoolean();
        synchronized (mState) {
            User user = mState.users.get(userId);
            user.fcmTokens.remove(token);
            if (active) {
                user.fcmTokens.add(token);
            }
        }
        return json(201, obj("registration_id", token, "active", active));
    }

    /** /call/<call id or channel id>/ redirects to the video room of that channel. */
    private MockResponse callRedirect(String key) {
        synchronized (mState) {
            Call call = mState.calls.get(key);
            Channel channel = call != null ? mState.channels.get(call.channel)
                    : key.matches("\\d+") ? mState.channels.get(Integer.parseInt(key)) : null;
            if (channel == null) {
                return json(404, obj("detail", "Not found."));
            }
            String room = mState.organizations.get(channel.organization).subdomain + "-" + channel.id;
            return new MockResponse().setResponseCode(302).setHeader("Location", mState.baseUrl() + "meet/" + room);
        }
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    // region multipart

    /** One part of a multipart/form-data body. */
    private static class Part {
        String filename;
        String contentType;
        byte[] bytes;
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits the body at the boundary the Content-Type names; parts by their field name. */
    private static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it.
        int position = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (position >= -2) {
            int headersStart = position + delimiter.length;
            if (headersStart + 1 >= body.length || (body[headersStart] == '-' && body[headersStart + 1] == '-')) {
                break;
            }
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            part.bytes = Arrays.copyOfRange(body, headersEnd + 4, next);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            part.filename = filename.find() ? filename.group(1) : null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            if (name.find()) {
                parts.put(name.group(1), part);
            }
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // endregion
}
