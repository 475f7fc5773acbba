/*
 * Replacement chat server written for this project's tests and start command: its in-memory
 * state (users, organisations, channels, messages, files, calls, tokens), loaded from
 * stubs/server/seed.json, and the JSON views of it in the shapes the app's deserializers read.
 */
package com.welsabex.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows. All reads and writes hold this object's monitor; the dispatcher
 * and the socket listeners go through {@link Procedures}, which takes it.
 */
public class State {

    /** Seed fields are snake_case in the file and camelCase here. */
    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final Gson GSON = new Gson();

    /** The app parses "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZ", e.g. 2024-05-01T09:00:00.000000+00:00. */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC);

    public static final int ROLE_ADMIN = 1;
    public static final int ROLE_GUEST = 3;
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_IN_CALL = 8;

    public static class User {
        public int id;
        public String username;
        public String password;
        /** When set, log-in also needs ?otp= with this code. */
        public String otp;
        public String firstName;
        public String lastName;
        public String email;
        public String whatIDo;
        public String phoneNumber;
        public String skypeUsername;
        public String skypeForBusinessEmail;
        public String language = "en";
        /** The organisations the user belongs to: any number, none included. */
        public List<Integer> organizations = new ArrayList<>();
        public int role;
        public int status;
        public List<String> fcmTokens = new ArrayList<>();

        public String displayName() {
            return (firstName + " " + lastName).trim();
        }
    }

    public static class Organization {
        public int id;
        public String subdomain;
        public String name;
        public String supportLink;
        public long messageEditTimeout;
        public JsonObject chatConfig;
    }

    public static class Channel {
        public int id;
        public int organization;
        /** "room" or "pm". */
        public String type;
        public String name;
        public String description;
        public String color;
        public boolean isPublic;
        public int creator;
        public String created;
        public LinkedHashSet<Integer> members = new LinkedHashSet<>();
        /** User id to the id of the last message that user read. */
        public Map<Integer, String> read = new HashMap<>();
        /** User id to that user's favourite position of this channel. */
        public Map<Integer, Integer> pins = new HashMap<>();
    }

    public static class Message {
        public String id;
        public String clientsideId;
        public int channel;
        public int author;
        public String text;
        public String time;
        public String userTime;
        public String edited;
        public String deleted;
        /** File ids (strings) or attachment objects, as stored or posted. */
        public List<JsonElement> attachments = new ArrayList<>();
    }

    public static class StoredFile {
        public String id;
        public String name;
        public String type;
        public int channel;
        public int author;
        public String time;
        public int width;
        public int height;
        /** Seed only: the file's text, or its bytes in base64. */
        public String content;
        public String contentBase64;
        public transient byte[] bytes;
    }

    public static class Call {
        public String id;
        public int channel;
        public int author;
        /** "calling", "active" or "finished". */
        public String state;
        public String created;
        public LinkedHashSet<Integer> members = new LinkedHashSet<>();
        public LinkedHashSet<Integer> invited = new LinkedHashSet<>();
        public Map<Integer, String> sessionKeys = new HashMap<>();
        /** User id to the wall time of that member's last keep-alive. */
        public Map<Integer, Long> lastAlive = new HashMap<>();
    }

    /** The shape of seed.json. */
    static class Seed {
        List<Organization> organizations = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        List<StoredFile> files = new ArrayList<>();
    }

    final Map<Integer, Organization> organizations = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    /** Messages in posting order, which is time order. */
    final List<Message> messages = new ArrayList<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** Channel id to the users typing in it. */
    final Map<Integer, Set<Integer>> typing = new HashMap<>();
    /** The host name clients reach the server by, taken from their requests. */
    String host = "localhost";
    private int mNextId;
    private int mNextChannelId;
    private Instant mLastTime = Instant.EPOCH;
    private final SecureRandom mRandom = new SecureRandom();

    /** Where the seed file is: -Dchatserver.seed, or stubs/server/seed.json under the working dir. */
    static Path seedPath() {
        return Paths.get(System.getProperty("chatserver.seed", "stubs/server/seed.json"));
    }

    static Seed readSeed() throws IOException {
        String json = new String(Files.readAllBytes(seedPath()), StandardCharsets.UTF_8);
        return SEED_GSON.fromJson(json, Seed.class);
    }

    /** Drops everything and loads the seed again. */
    synchronized void load(Seed seed) {
        organizations.clear();
        users.clear();
        channels.clear();
        messages.clear();
        files.clear();
        calls.clear();
        tokens.clear();
        typing.clear();
        mNextId = 1000;
        for (Organization o : seed.organizations) {
            organizations.put(o.id, o);
        }
        for (User u : seed.users) {
            users.put(u.id, u);
        }
        mNextChannelId = 1;
        for (Channel c : seed.channels) {
            channels.put(c.id, c);
            mNextChannelId = Math.max(mNextChannelId, c.id + 1);
        }
        for (StoredFile f : seed.files) {
            f.bytes = f.contentBase64 != null ? Base64.getDecoder().decode(f.contentBase64)
                    : f.content.getBytes(StandardCharsets.UTF_8);
            files.put(f.id, f);
        }
        messages.addAll(seed.messages);
        messages.sort((a, b) -> a.time.compareTo(b.time));
    }

    // region helpers

    /** Server time in the app's format, strictly increasing so that messages keep their order. */
    String now() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MICROS);
        if (!now.isAfter(mLastTime)) {
            now = mLastTime.plus(1, ChronoUnit.MICROS);
        }
        mLastTime = now;
        return TIME_FORMAT.format(now);
    }

    String nextId(String prefix) {
        return prefix + (mNextId++);
    }

    /** Channel ids count on from the seed's highest and are never given twice, deleted or not. */
    int nextChannelId() {
        return mNextChannelId++;
    }

    String randomKey() {
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    String baseUrl() {
        return "https://" + host + "/";
    }

    User userByName(String usernameOrEmail) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(usernameOrEmail)
                    || (u.email != null && u.email.equalsIgnoreCase(usernameOrEmail))) {
                return u;
            }
        }
        return null;
    }

    Message message(String id) {
        for (Message m : messages) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    List<Message> messagesOf(int channelId) {
        List<Message> result = new ArrayList<>();
        for (Message m : messages) {
            if (m.channel == channelId) {
                result.add(m);
            }
        }
        return result;
    }

    Message lastMessage(int channelId) {
        Message last = null;
        for (Message m : messages) {
            if (m.channel == channelId && m.deleted == null) {
                last = m;
            }
        }
        return last;
    }

    /** The private chat of two users, or null. */
    Channel pmOf(int userA, int userB) {
        for (Channel c : channels.values()) {
            if ("pm".equals(c.type) && c.members.contains(userA) && c.members.contains(userB)) {
                return c;
            }
        }
        return null;
    }

    Integer partnerOf(Channel pm, int userId) {
        for (int member : pm.members) {
            if (member != userId) {
                return member;
            }
        }
        return null;
    }

    /** Members see a channel; everyone in the organisation sees a public room. */
    boolean canSee(User user, Channel channel) {
        return channel.members.contains(user.id)
                || ("room".equals(channel.type) && channel.isPublic && user.organizations.contains(channel.organization));
    }

    boolean isAdmin(User user) {
        return user.role == ROLE_ADMIN;
    }

    List<Call> openCallsOf(int channelId) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls.values()) {
            if (call.channel == channelId && !"finished".equals(call.state)) {
                result.add(call);
            }
        }
        return result;
    }

    List<Integer> usersOf(int organizationId) {
        List<Integer> result = new ArrayList<>();
        for (User u : users.values()) {
            if (u.organizations.contains(organizationId)) {
                result.add(u.id);
            }
        }
        return result;
    }

    /** Everyone who shares an organisation with user, user included. */
    Set<Integer> colleaguesOf(User user) {
        Set<Integer> result = new LinkedHashSet<>();
        result.add(user.id);
        for (int organizationId : user.organizations) {
            result.addAll(usersOf(organizationId));
        }
        return result;
    }

    // endregion

    // region JSON views

    /** Builds a JSON object from key/value pairs, converted by {@link #toJson}. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add((String) keysAndValues[i], toJson(keysAndValues[i + 1]));
        }
        return json;
    }

    /**
     * Plain values, maps, lists and arrays to JSON; null stays JSON null. Done by hand because
     * Gson 2.8 cannot reflect into the JDK's immutable collections (Map.of, List.of) on Java 17.
     */
    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Map) {
            JsonObject json = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.add(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        } else if (value instanceof Iterable || value instanceof Object[]) {
            JsonArray json = new JsonArray();
            for (Object item : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Iterable<?>) value) {
                json.add(toJson(item));
            }
            return json;
        }
        return GSON.toJsonTree(value);
    }

    String avatarUrl(User user) {
        return baseUrl() + "avatars/" + user.id + "/";
    }

    /** A user as members lists and searches show it, seen by viewer (for the private chat id). */
    JsonObject memberJson(User user, User viewer) {
        Channel pm = viewer == null || viewer.id == user.id ? null : pmOf(viewer.id, user.id);
        return obj("id", user.id, "type", "user", "username", user.username,
                "first_name", user.firstName, "last_name", user.lastName,
                "display_name", user.displayName(), "avatar", avatarUrl(user), "avatar_url", avatarUrl(user),
                "email", user.email, "status", user.status, "role", user.role,
                "is_active", true, "read_only", false, "pm", pm == null ? null : pm.id);
    }

    /** The full user as UserDeserializer reads it, with organisations. */
    JsonObject userJson(User user, User viewer) {
        JsonObject json = memberJson(user, viewer);
        json.addProperty("what_i_do", user.whatIDo);
        json.addProperty("phone_number", user.phoneNumber);
        json.addProperty("skype_username", user.skypeUsername);
        json.addProperty("skype_for_business_email", user.skypeForBusinessEmail);
        json.addProperty("language", user.language);
        json.addProperty("hide_email_field", false);
        json.add("permissions", obj("can_create_pm", user.role != ROLE_GUEST));
        JsonArray organizationsJson = new JsonArray();
        for (int organizationId : user.organizations) {
            organizationsJson.add(organizationJson(organizations.get(organizationId), user));
        }
        json.add("organizations", organizationsJson);
        return json;
    }

    /** The organisation as OrganizationDeserializer reads it, with viewer's role and rights. */
    JsonObject organizationJson(Organization org, User viewer) {
        boolean admin = isAdmin(viewer);
        boolean member = viewer.role != ROLE_GUEST;
        JsonObject permissions = obj("can_invite_members", member, "can_manage_members", admin,
                "can_view_organization_settings", admin, "can_add_integration", admin,
                "can_use_grapesearch", member, "can_create_room", member,
                "can_create_pm_guest", member, "can_create_pm_user", true,
                "can_switch_organization", true);
        return obj("id", org.id, "subdomain", org.subdomain, "name", org.name, "role", viewer.role,
                "status", viewer.status, "logo", baseUrl() + "avatars/organization/" + org.id + "/",
                "message_edit_timeout", org.messageEditTimeout,
                "support_link", org.supportLink, "custom_emojis", new JsonObject(),
                "permissions", permissions,
                "defaults", obj("group_defaults", obj("visibility", "public")));
    }

    String fileUrl(StoredFile file) {
        return baseUrl() + "files/" + file.id + "/" + file.name;
    }

    /** An attachment as the app's Attachment and UploadResponse read it. */
    JsonObject fileJson(StoredFile file) {
        boolean image = file.type != null && file.type.startsWith("image");
        return obj("id", file.id, "name", file.name, "url", fileUrl(file), "type", file.type,
                "time", file.time, "thumbnail_url", image ? fileUrl(file) : null,
                "thumbnail_width", image ? file.width : 0, "thumbnail_height", image ? file.height : 0);
    }

    /** Resolves a stored attachment: a file id, or an object whose id may name a stored file. */
    JsonObject attachmentJson(JsonElement attachment) {
        String id = attachment.isJsonPrimitive() ? attachment.getAsString()
                : attachment.getAsJsonObject().has("id") ? attachment.getAsJsonObject().get("id").getAsString() : null;
        if (id != null && files.containsKey(id)) {
            return fileJson(files.get(id));
        }
        return attachment.isJsonObject() ? attachment.getAsJsonObject() : obj("id", id);
    }

    /** A message as ChannelMessage reads it, with what viewer may do to it. */
    JsonObject messageJson(Message m, User viewer) {
        User author = users.get(m.author);
        Channel channel = channels.get(m.channel);
        JsonArray attachments = new JsonArray();
        for (JsonElement attachment : m.attachments) {
            attachments.add(attachmentJson(attachment));
        }
        boolean own = viewer != null && viewer.id == m.author;
        boolean admin = viewer != null && isAdmin(viewer);
        JsonObject authorJson = obj("id", author.id, "type", "user", "username", author.username,
                "first_name", author.firstName, "display_name", author.displayName(),
                "avatar", avatarUrl(author));
        return obj("id", m.id, "clientside_id", m.clientsideId, "doc_type", "message",
                "text", m.deleted == null ? m.text : null, "plain_text", m.deleted == null ? m.text : null,
                "author", authorJson, "channel", m.channel,
                "organization", channel == null ? 0 : channel.organization,
                "attachments", attachments, "link_attachments", new JsonArray(),
                "time", m.time, "user_time", m.userTime == null ? m.time : m.userTime,
                "edited", m.edited, "deleted", m.deleted, "truncated", false,
                "permissions", obj("can_delete_message", own || admin, "can_update_message", own,
                        "can_pin_message", true, "can_quote_message", true));
    }

    private boolean isUnread(Message m, Channel channel, int userId) {
        String readId = channel.read.get(userId);
        Message read = readId == null ? null : message(readId);
        return m.deleted == null && m.author != userId && (read == null || m.time.compareTo(read.time) > 0);
    }

    int unreadCount(Channel channel, int userId) {
        int count = 0;
        for (Message m : messagesOf(channel.id)) {
            if (isUnread(m, channel, userId)) {
                count++;
            }
        }
        return count;
    }

    int mentionCount(Channel channel, User user) {
        int count = 0;
        for (Message m : messagesOf(channel.id)) {
            if (isUnread(m, channel, user.id) && m.text != null
                    && (m.text.contains("@" + user.username) || m.text.contains("|user|" + user.id))) {
                count++;
            }
        }
        return count;
    }

    /** The time a channel sorts by in the overview: its newest message, else its creation. */
    String activityTime(Channel channel) {
        Message last = lastMessage(channel.id);
        return last != null ? last.time : channel.created;
    }

    JsonObject callJson(Call call) {
        Channel channel = channels.get(call.channel);
        int maxUsers = organizations.get(channel.organization).chatConfig
                .getAsJsonObject("grapecall").get("max_users_call").getAsInt();
        return obj("id", call.id, "call_id", call.id, "channel", call.channel, "author_id", call.author,
                "state", call.state, "created", call.created, "members", call.members,
                "invited", call.invited, "max_members", maxUsers);
    }

    /** A channel as ChannelDeserializer reads it, from viewer's side (unread, pin, partner). */
    JsonObject channelJson(Channel c, User viewer) {
        boolean room = "room".equals(c.type);
        boolean manager = c.creator == viewer.id || isAdmin(viewer);
        boolean member = c.members.contains(viewer.id);
        Message last = lastMessage(c.id);
        String readId = c.read.get(viewer.id);
        Message read = readId == null ? null : message(readId);
        JsonArray calls = new JsonArray();
        for (Call call : openCallsOf(c.id)) {
            calls.add(callJson(call));
        }
        JsonObject permissions = obj("can_delete_channel", room && manager, "can_edit_channel", room && manager,
                "can_invite_members", room && member, "can_leave_channel", room && member,
                "can_post_messages", member, "can_remove_members", room && manager,
                "can_invite_guests", room && manager, "can_see_members_list", true,
                "can_start_videoconference", member, "can_add_users_to_call", room && member,
                "can_delete_any_message", isAdmin(viewer));
        JsonObject json = obj("id", c.id, "type", c.type, "name", c.name,
                "slug", c.name == null ? null : c.name.toLowerCase().replace(' ', '-'),
                "description", c.description, "is_public", room && c.isPublic, "creator", c.creator,
                "created", c.created, "organization", c.organization,
                "latest_message_time", last == null ? null : last.time,
                "pin", c.pins.get(viewer.id), "members_count", c.members.size(), "color", c.color,
                "unread", member ? unreadCount(c, viewer.id) : 0,
                "mentioned", member ? mentionCount(c, viewer) : 0,
                "calls", calls, "videoconference_url", baseUrl() + "call/" + c.id + "/",
                "LAST_READ_TIME", read == null ? null : read.time,
                "last_message", last == null ? null : messageJson(last, viewer),
                "permissions", permissions);
        if (!room) {
            User partner = users.get(partnerOf(c, viewer.id));
            json.addProperty("name", partner.displayName());
            json.add("partner", userJson(partner, viewer));
        }
        return json;
    }

    // endregion
}
