/*
 * Replacement chat server written for this project's tests and start command: the procedures
 * ("<ns>.<action>" with positional args) that POST lp/rpc/ and the WebSocket both run, grouped by
 * namespace, each computing its result from the state and pushing the events its change causes.
 */
package com.welsabex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.welsabex.server.State.Call;
import com.welsabex.server.State.Channel;
import com.welsabex.server.State.Message;
import com.welsabex.server.State.Organization;
import com.welsabex.server.State.StoredFile;
import com.welsabex.server.State.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.welsabex.server.State.obj;

/**
 * Runs one procedure for one user. Every call holds the state's monitor for its whole run, so a
 * procedure and the events it pushes are one step.
 */
class Procedures {

    /** A failed procedure: REST answers it with code and {"message","type"}, the socket with an error frame. */
    static class RpcError extends Exception {
        final int code;
        final String type;

        RpcError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    private final State mState;
    private final Sockets mSockets;

    Procedures(State state, Sockets sockets) {
        mState = state;
        mSockets = sockets;
    }

    /** Runs proc ("<ns>.<action>", or "ping") as user with the positional args. */
    JsonElement call(int userId, String proc, JsonArray args) throws RpcError {
        synchronized (mState) {
            User me = mState.users.get(userId);
            if (me == null) {
                throw new RpcError(401, "NotAuthorized", "Unknown user.");
            }
            if ("ping".equals(proc)) {
                return new JsonPrimitive("pong");
            }
            Args a = new Args(args == null ? new JsonArray() : args);
            String ns = proc.contains(".") ? proc.substring(0, proc.indexOf('.')) : proc;
            String action = proc.substring(proc.indexOf('.') + 1);
            switch (ns) {
                case "channels":
                    return channels(me, action, a);
                case "rooms":
                    return rooms(me, action, a);
                case "pm":
                    return pm(me, action, a);
                case "users":
                    return users(me, action, a);
                case "organizations":
                    return organizations(me, action, a);
                case "search":
                    return search(me, action, a);
                case "calls":
                    return calls(me, action, a);
                default:
                    throw unknown(proc);
            }
        }
    }

    private static RpcError unknown(String proc) {
        return new RpcError(404, "NotFoundError", "Unknown procedure " + proc + ".");
    }

    // region channels

    private JsonElement channels(User me, String action, Args a) throws RpcError {
        switch (action) {
            case "get":
                return mState.channelJson(visibleChannel(me, a.integer(0)), me);
            case "get_message":
                return mState.messageJson(messageIn(visibleChannel(me, a.integer(0)), a.string(1)), me);
            case "get_history":
                return history(me, visibleChannel(me, a.integer(0)), a.map(1));
            case "get_bulk_history": {
                JsonObject result = new JsonObject();
                for (JsonElement id : a.array(0)) {
                    result.add(id.getAsString(), history(me, visibleChannel(me, id.getAsInt()), a.map(1)));
                }
                return result;
            }
            case "get_overview":
                return overview(me, a.integer(0), a.map(1), false);
            case "get_pinned_overview":
                return overview(me, a.integer(0), a.map(1), true);
            case "post":
                return new JsonPrimitive(post(me, memberChannel(me, a.integer(0)), a.string(1), a.map(2)));
            case "read": {
                Channel channel = memberChannel(me, a.integer(0));
                Message message = messageIn(channel, a.string(1));
                channel.read.put(me.id, message.id);
                push(channel.members, "channel.read", u -> obj("channel", channel.id, "message", message.id,
                        "user", me.id, "time", mState.now()));
                return new JsonPrimitive(message.id);
            }
            case "set_typing": {
                Channel channel = memberChannel(me, a.integer(0));
                boolean typing = a.bool(1, true);
                Set<Integer> typingUsers = mState.typing.computeIfAbsent(channel.id, id -> new HashSet<>());
                if (typing) {
                    typingUsers.add(me.id);
                } else {
                    typingUsers.remove(me.id);
                }
                push(channel.members, "channel.typing", u -> obj("channel", channel.id, "user", me.id,
                        "user_data", obj("id", me.id, "display_name", me.displayName(), "first_name", me.firstName,
                                "avatar", mState.avatarUrl(me)),
                        "time", mState.now(), "typing", typing));
                return new JsonPrimitive(typing);
            }
            case "update_message": {
                Channel channel = memberChannel(me, a.integer(0));
                Message message = messageIn(channel, a.string(1));
                if (message.author != me.id) {
                    throw new RpcError(403, "NotAuthorized", "Only the author can edit a message.");
                }
                long timeout = mState.organizations.get(channel.organization).messageEditTimeout;
                if (timeout > 0 && Instant.now().getEpochSecond() - epochSeconds(message.time) > timeout) {
                    throw new RpcError(400, "MessageEditTimeoutExceeded", "This message can no longer be edited.");
                }
                message.text = a.string(2);
                message.edited = mState.now();
                pushMessage(channel, message, "message.updated");
                return mState.messageJson(message, me);
            }
            case "delete_message": {
                Channel channel = memberChannel(me, a.integer(0));
                Message message = messageIn(channel, a.string(1));
                if (message.author != me.id && !mState.isAdmin(me)) {
                    throw new RpcError(403, "NotAuthorized", "You cannot delete this message.");
                }
                message.deleted = mState.now();
                JsonObject removed = obj("id", message.id, "channel", channel.id, "time", message.deleted);
                push(channel.members, "message.removed", u -> removed);
                return removed;
            }
            case "delete_attachment": {
                Channel channel = memberChannel(me, a.integer(0));
                Message message = messageIn(channel, a.string(1));
                if (message.author != me.id) {
                    throw new RpcError(403, "NotAuthorized", "Only the author can remove an attachment.");
                }
                int index = -1;
                for (int i = 0; i < message.attachments.size(); i++) {
                    if (a.string(2).equals(mState.attachmentJson(message.attachments.get(i)).get("id").getAsString())) {
                        index = i;
                    }
                }
                index = index >= 0 ? index : a.integer(3);
                if (index < 0 || index >= message.attachments.size()) {
                    throw new RpcError(404, "NotFoundError", "No such attachment.");
                }
                message.attachments.remove(index);
                pushMessage(channel, message, "message.updated");
                return mState.messageJson(message, me);
            }
            case "join":
                return mState.channelJson(join(me, a.integer(0)), me);
            case "join_multiple": {
                JsonArray joined = new JsonArray();
                JsonArray notJoined = new JsonArray();
                for (JsonElement id : a.array(0)) {
                    try {
                        join(me, id.getAsInt());
                        joined.add(id.getAsInt());
                    } catch (RpcError e) {
                        notJoined.add(id.getAsInt());
                    }
                }
                return obj("joined", joined, "not_joined", notJoined);
            }
            case "leave": {
                Channel channel = room(memberChannel(me, a.integer(0)));
                Set<Integer> concerned = new LinkedHashSet<>(channel.members);
                channel.members.remove(me.id);
                push(concerned, "channel.left", u -> obj("time", mState.now(), "channel", channel.id,
                        "user", me.id, "channel_data", mState.channelJson(channel, u)));
                return new JsonPrimitive(true);
            }
            case "invite": {
                Channel channel = room(memberChannel(me, a.integer(0)));
                for (JsonElement name : a.array(1)) {
                    User user = mState.userByName(name.getAsString());
                    if (user == null || !user.organizations.contains(channel.organization)) {
                        throw new RpcError(404, "NotFoundError", "No user " + name.getAsString() + ".");
                    }
                    addMember(channel, user);
                }
                return mState.channelJson(channel, me);
            }
            case "delete": {
                Channel channel = room(memberChannel(me, a.integer(0)));
                if (channel.creator != me.id && !mState.isAdmin(me)) {
                    throw new RpcError(403, "NotAuthorized", "Only the creator can delete this room.");
                }
                String typed = a.string(1);
                if (typed == null || !channel.name.equals(typed.trim())) {
                    throw new RpcError(400, "InvalidOperation", "Type the room's name to delete it.");
                }
                mState.channels.remove(channel.id);
                mState.messages.removeIf(m -> m.channel == channel.id);
                push(channel.members, "channel.removed", u -> obj("time", mState.now(), "channel", channel.id));
                return new JsonPrimitive(true);
            }
            default:
                throw unknown("channels." + action);
        }
    }

    /** Newest first: the latest page, or the page before time_to / after time_from. */
    private JsonArray history(User me, Channel channel, JsonObject params) {
        boolean includeDeleted = params.has("include_deleted") && params.get("include_deleted").getAsBoolean();
        String from = params.has("time_from") ? params.get("time_from").getAsString() : null;
        String to = params.has("time_to") ? params.get("time_to").getAsString() : null;
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 50;
        List<Message> all = mState.messagesOf(channel.id);
        JsonArray result = new JsonArray();
        for (int i = all.size() - 1; i >= 0 && result.size() < limit; i--) {
            Message m = all.get(i);
            if ((includeDeleted || m.deleted == null)
                    && (to == null || compareTimes(m.time, to) < 0)
                    && (from == null || compareTimes(m.time, from) > 0)) {
                result.add(mState.messageJson(m, me));
            }
        }
        return result;
    }

    /** The member's channels of the organisation, newest activity first, paged by [time, id]. */
    private JsonObject overview(User me, int organizationId, JsonObject params, boolean pinned) {
        boolean excludePinned = params.has("exclude_pinned") && params.get("exclude_pinned").getAsBoolean();
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 50;
        JsonArray cursor = params.has("older_then") ? params.getAsJsonArray("older_then") : null;
        List<Channel> list = new ArrayList<>();
        for (Channel c : mState.channels.values()) {
            boolean isPinned = c.pins.containsKey(me.id);
            if (c.organization == organizationId && c.members.contains(me.id)
                    && (pinned ? isPinned : !(excludePinned && isPinned))) {
                list.add(c);
            }
        }
        list.sort((x, y) -> {
            int byTime = compareTimes(mState.activityTime(y), mState.activityTime(x));
            return byTime != 0 ? byTime : Integer.compare(y.id, x.id);
        });
        JsonArray channels = new JsonArray();
        for (Channel c : list) {
            if (channels.size() >= limit) {
                break;
            }
            if (cursor != null && !cursor.get(0).isJsonNull()) {
                int byTime = compareTimes(mState.activityTime(c), cursor.get(0).getAsString());
                if (byTime > 0 || (byTime == 0 && c.id >= cursor.get(1).getAsInt())) {
                    continue;
                }
            }
            channels.add(mState.channelJson(c, me));
        }
        return obj("channels", channels);
    }

    /** Stores a message (once per client-side id) and pushes it to the channel's members. */
    String post(User me, Channel channel, String text, JsonObject params) {
        String clientsideId = params.has("clientside_id") ? params.get("clientside_id").getAsString() : null;
        for (Message m : mState.messagesOf(channel.id)) {
            if (clientsideId != null && clientsideId.equals(m.clientsideId) && m.author == me.id) {
                return m.id;
            }
        }
        Message message = new Message();
        message.id = mState.nextId("m");
        message.clientsideId = clientsideId;
        message.channel = channel.id;
        message.author = me.id;
        message.text = text;
        message.time = mState.now();
        if (params.has("attachments") && params.get("attachments").isJsonArray()) {
            for (JsonElement attachment : params.getAsJsonArray("attachments")) {
                message.attachments.add(attachment);
            }
        }
        mState.messages.add(message);
        channel.read.put(me.id, message.id);
        mState.typing.getOrDefault(channel.id, new HashSet<>()).remove(me.id);
        pushMessage(channel, message, "message.new");
        return message.id;
    }

    private void pushMessage(Channel channel, Message message, String topic) {
        push(channel.members, topic, u -> mState.messageJson(message, u));
    }

    private Channel join(User me, int channelId) throws RpcError {
        Channel channel = room(visibleChannel(me, channelId));
        addMember(channel, me);
        return channel;
    }

    private void addMember(Channel channel, User user) {
        if (channel.members.add(user.id)) {
            push(channel.members, "channel.joined", u -> obj("time", mState.now(), "channel", channel.id,
                    "user", user.id, "channel_data", mState.channelJson(channel, u)));
        }
    }

    // endregion

    // region rooms and private chats

    private JsonElement rooms(User me, String action, Args a) throws RpcError {
        switch (action) {
            case "get_rooms": {
                JsonObject params = a.map(1);
                Boolean membership = params.has("membership") ? params.get("membership").getAsBoolean() : null;
                String query = params.has("query") && !params.get("query").isJsonNull()
                        ? params.get("query").getAsString().toLowerCase() : "";
                int page = params.has("page") ? Math.max(1, params.get("page").getAsInt()) : 1;
                int pageSize = params.has("page_size") ? params.get("page_size").getAsInt() : 25;
                List<Channel> rooms = new ArrayList<>();
                for (Channel c : mState.channels.values()) {
                    if ("room".equals(c.type) && c.organization == a.integer(0) && mState.canSee(me, c)
                            && (membership == null || membership == c.members.contains(me.id))
                            && c.name.toLowerCase().contains(query)) {
                        rooms.add(c);
                    }
                }
                rooms.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
                JsonArray results = new JsonArray();
                for (int i = (page - 1) * pageSize; i < Math.min(rooms.size(), page * pageSize); i++) {
                    results.add(mState.channelJson(rooms.get(i), me));
                }
                return obj("results", results, "count", rooms.size());
            }
            case "list_members": {
                Channel channel = visibleChannel(me, a.integer(0));
                JsonObject params = a.map(1);
                int limit = params.has("limit") ? params.get("limit").getAsInt() : 25;
                int after = params.has("after") ? Integer.parseInt(params.get("after").getAsString()) : 0;
                List<Integer> ids = new ArrayList<>(channel.members);
                ids.sort(Integer::compare);
                JsonArray results = new JsonArray();
                int last = 0;
                for (int id : ids) {
                    if (id > after && results.size() < limit) {
                        results.add(mState.memberJson(mState.users.get(id), me));
                        last = id;
                    }
                }
                boolean more = !ids.isEmpty() && ids.get(ids.size() - 1) > last && results.size() == limit;
                return obj("total", ids.size(), "results", results,
                        "next_page", more ? obj("limit", limit, "after", String.valueOf(last)) : null);
            }
            case "create": {
                JsonObject params = a.map(0);
                String name = params.get("name").getAsString().trim();
                int organizationId = params.get("organization").getAsInt();
                if (me.role == State.ROLE_GUEST) {
                    throw new RpcError(403, "NotAuthorized", "Guests cannot create rooms.");
                }
                refuseTakenName(organizationId, name, null);
                Channel channel = new Channel();
                channel.id = mState.nextChannelId();
                channel.organization = organizationId;
                channel.type = "room";
                channel.name = name;
                channel.description = params.has("description") ? params.get("description").getAsString() : null;
                channel.isPublic = !params.has("is_public") || params.get("is_public").getAsBoolean();
                channel.creator = me.id;
                channel.created = mState.now();
                channel.color = "#3e6b89";
                channel.members.add(me.id);
                if (params.has("users")) {
                    for (JsonElement name2 : params.getAsJsonArray("users")) {
                        User user = mState.userByName(name2.getAsString());
                        if (user != null && user.organizations.contains(organizationId)) {
                            channel.members.add(user.id);
                        }
                    }
                }
                mState.channels.put(channel.id, channel);
                push(channel.members, "channel.new", u -> obj("time", channel.created,
                        "channel", mState.channelJson(channel, u), "user", me.id));
                return mState.channelJson(channel, me);
            }
            case "rename": {
                Channel channel = room(memberChannel(me, a.integer(0)));
                if (channel.creator != me.id && !mState.isAdmin(me)) {
                    throw new RpcError(403, "NotAuthorized", "Only the creator can rename this room.");
                }
                String name = a.string(1).trim();
                refuseTakenName(channel.organization, name, channel);
                channel.name = name;
                push(channel.members, "channel.updated", u -> obj("time", mState.now(),
                        "channel", mState.channelJson(channel, u)));
                return mState.channelJson(channel, me);
            }
            default:
                throw unknown("rooms." + action);
        }
    }

    /** Refuses a name that another room of the organisation than self has already. */
    private void refuseTakenName(int organizationId, String name, Channel self) throws RpcError {
        for (Channel c : mState.channels.values()) {
            if (c != self && "room".equals(c.type) && c.organization == organizationId && c.name.equalsIgnoreCase(name)) {
                throw new RpcError(400, "InvalidOperation", "A room named " + name + " exists already.");
            }
        }
    }

    private JsonElement pm(User me, String action, Args a) throws RpcError {
        if (!"open".equals(action)) {
            throw unknown("pm." + action);
        }
        User partner = mState.users.get(a.integer(1));
        int organizationId = a.integer(0);
        if (partner == null || !partner.organizations.contains(organizationId) || partner.id == me.id) {
            throw new RpcError(404, "NotFoundError", "No such user.");
        }
        Channel channel = mState.pmOf(me.id, partner.id);
        if (channel == null) {
            channel = new Channel();
            channel.id = mState.nextChannelId();
            channel.organization = organizationId;
            channel.type = "pm";
            channel.creator = me.id;
            channel.created = mState.now();
            channel.members.add(me.id);
            channel.members.add(partner.id);
            mState.channels.put(channel.id, channel);
            Channel created = channel;
            push(channel.members, "channel.new", u -> obj("time", created.created,
                    "channel", mState.channelJson(created, u), "user", me.id));
        }
        return mState.channelJson(channel, me);
    }

    // endregion

    // region users and organisations

    private JsonElement users(User me, String action, Args a) throws RpcError {
        switch (action) {
            case "get_profile": {
                User user = a.isNull(0) ? me : mState.users.get(a.integer(0));
                if (user == null) {
                    throw new RpcError(404, "NotFoundError", "No such user.");
                }
                return mState.userJson(user, me);
            }
            case "get_user": {
                User user = mState.users.get(a.integer(1));
                if (user == null || !user.organizations.contains(a.integer(0))) {
                    throw new RpcError(404, "NotFoundError", "No such user.");
                }
                return mState.userJson(user, me);
            }
            case "set_profile": {
                JsonObject params = a.map(0);
                me.firstName = text(params, "first_name", me.firstName);
                me.lastName = text(params, "last_name", me.lastName);
                me.whatIDo = text(params, "what_i_do", me.whatIDo);
                me.phoneNumber = text(params, "phone_number", me.phoneNumber);
                me.skypeUsername = text(params, "skype_username", me.skypeUsername);
                me.skypeForBusinessEmail = text(params, "skype_for_business_email", me.skypeForBusinessEmail);
                me.language = text(params, "language", me.language);
                push(mState.colleaguesOf(me), "user.updated", u -> obj("time", mState.now(),
                        "user", mState.userJson(me, mState.users.get(u.id))));
                return mState.userJson(me, me);
            }
            default:
                throw unknown("users." + action);
        }
    }

    private JsonElement organizations(User me, String action, Args a) throws RpcError {
        if (!"get_organization".equals(action)) {
            throw unknown("organizations." + action);
        }
        Organization org = mState.organizations.get(a.integer(0));
        if (org == null || !me.organizations.contains(org.id)) {
            throw new RpcError(404, "NotFoundError", "No such organization.");
        }
        JsonObject params = a.map(1);
        JsonObject json = mState.organizationJson(org, me);
        if (params.has("return_users") && params.get("return_users").getAsBoolean()) {
            JsonArray users = new JsonArray();
            for (int id : mState.usersOf(org.id)) {
                users.add(mState.memberJson(mState.users.get(id), me));
            }
            json.add("users", users);
        }
        if (params.has("return_channels") && params.get("return_channels").getAsBoolean()) {
            JsonArray channels = new JsonArray();
            for (Channel c : mState.channels.values()) {
                if (c.organization == org.id && mState.canSee(me, c)) {
                    channels.add(mState.channelJson(c, me));
                }
            }
            json.add("channels", channels);
        }
        return json;
    }

    // endregion

    // region search

    private JsonElement search(User me, String action, Args a) throws RpcError {
        switch (action) {
            case "search_channels": {
                String query = a.string(1) == null ? "" : a.string(1).toLowerCase();
                int limit = a.integer(2);
                JsonArray results = new JsonArray();
                int total = 0;
                for (Channel c : mState.channels.values()) {
                    if ("room".equals(c.type) && c.organization == a.integer(0) && mState.canSee(me, c)
                            && c.name.toLowerCase().contains(query)) {
                        total++;
                        if (results.size() < limit) {
                            results.add(mState.channelJson(c, me));
                        }
                    }
                }
                for (User user : matchingUsers(me, a.integer(0), query)) {
                    total++;
                    if (results.size() < limit) {
                        results.add(mState.userJson(user, me));
                    }
                }
                return obj("query", a.string(1) == null ? "" : a.string(1), "results", results, "total", total);
            }
            case "search_users":
                return userResults(me, matchingUsers(me, a.integer(0), a.string(1)), a.string(1), a.integer(2));
            case "search_files": {
                Channel channel = visibleChannel(me, a.integer(1));
                boolean imagesOnly = a.bool(2, false);
                int limit = a.integer(3);
                int offset = a.size() > 4 ? a.integer(4) : 0;
                List<JsonObject> found = new ArrayList<>();
                List<Message> messages = mState.messagesOf(channel.id);
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Message m = messages.get(i);
                    for (JsonElement attachment : m.deleted == null ? m.attachments : new ArrayList<JsonElement>()) {
                        JsonObject file = sharedFileJson(m, mState.attachmentJson(attachment));
                        if (!imagesOnly || file.get("mime_type").getAsString().startsWith("image")) {
                            found.add(file);
                        }
                    }
                }
                JsonArray results = new JsonArray();
                for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
                    results.add(found.get(i));
                }
                return obj("results", results, "total", found.size());
            }
            case "search_channel": {
                Channel channel = visibleChannel(me, a.integer(0));
                String query = a.string(1) == null ? "" : a.string(1).toLowerCase();
                JsonArray results = new JsonArray();
                for (Message m : mState.messagesOf(channel.id)) {
                    if (m.deleted == null && m.text != null && m.text.toLowerCase().contains(query)) {
                        results.add(mState.messageJson(m, me));
                    }
                }
                return obj("query", a.string(1), "results", results, "total", results.size());
            }
            case "autocomplete": {
                String term = a.string(0) == null ? "" : a.string(0).toLowerCase();
                // A service tag puts "<service>:" before the query; this server's one service is files.
                if (term.startsWith("files:")) {
                    term = term.substring("files:".length()).trim();
                }
                int count = a.integer(3);
                List<StoredFile> files = new ArrayList<>();
                for (StoredFile file : mState.files.values()) {
                    Channel channel = mState.channels.get(file.channel);
                    if (channel != null && channel.organization == a.integer(1) && mState.canSee(me, channel)
                            && file.name.toLowerCase().contains(term)) {
                        files.add(file);
                    }
                }
                JsonArray results = new JsonArray();
                for (StoredFile file : files.subList(0, Math.min(count, files.size()))) {
                    results.add(searchResultJson(file, false));
                }
                JsonArray services = new JsonArray();
                if (a.bool(4, false)) {
                    services.add(obj("id", "files", "search", "files", "key", "files", "label", "Files",
                            "count", files.size()));
                }
                return obj("services", services, "results", results);
            }
            case "get_object_detail": {
                StoredFile file = mState.files.get(a.string(0));
                if (file == null) {
                    throw new RpcError(404, "NotFoundError", "No such object.");
                }
                return searchResultJson(file, true);
            }
            default:
                throw unknown("search." + action);
        }
    }

    private List<User> matchingUsers(User me, int organizationId, String query) {
        String q = query == null ? "" : query.toLowerCase();
        List<User> result = new ArrayList<>();
        for (User user : mState.users.values()) {
            if (user.organizations.contains(organizationId) && user.id != me.id
                    && (user.username.toLowerCase().contains(q) || user.displayName().toLowerCase().contains(q))) {
                result.add(user);
            }
        }
        return result;
    }

    private JsonObject userResults(User me, List<User> users, String query, int limit) {
        JsonArray results = new JsonArray();
        for (User user : users.subList(0, Math.min(limit, users.size()))) {
            JsonObject member = mState.memberJson(user, me);
            member.addProperty("highlight", highlight(user.displayName(), query));
            results.add(member);
        }
        return obj("q", query, "results", results, "total", users.size());
    }

    /** The name with the first match of query in bold, as search results mark it. */
    private static String highlight(String name, String query) {
        int start = query == null || query.isEmpty() ? -1 : name.toLowerCase().indexOf(query.toLowerCase());
        return start < 0 ? name : name.substring(0, start) + "<b>" + name.substring(start, start + query.length())
                + "</b>" + name.substring(start + query.length());
    }

    /** One row of the shared-files list: the attachment with its message and author. */
    private JsonObject sharedFileJson(Message m, JsonObject attachment) {
        User author = mState.users.get(m.author);
        String type = attachment.has("type") && !attachment.get("type").isJsonNull()
                ? attachment.get("type").getAsString() : "application/octet-stream";
        return obj("id", attachment.get("id"), "message_id", m.id, "channel", m.channel,
                "name", attachment.get("name"), "url", attachment.get("url"),
                "mime_type", type, "type", type, "category", type.startsWith("image") ? "image" : "file",
                "time", m.time, "thumbnail_url", attachment.get("thumbnail_url"),
                "thumbnail_width", attachment.get("thumbnail_width"),
                "thumbnail_height", attachment.get("thumbnail_height"),
                "author", obj("id", author.id, "type", "user", "display_name", author.displayName(),
                        "first_name", author.firstName, "avatar", mState.avatarUrl(author)));
    }

    /** A stored file as a smart-search hit, with its detail when asked. */
    private JsonObject searchResultJson(StoredFile file, boolean withDetail) {
        Channel channel = mState.channels.get(file.channel);
        JsonObject image = obj("url", mState.fileUrl(file), "width", file.width, "height", file.height);
        boolean isImage = file.type.startsWith("image");
        JsonObject json = obj("id", file.id, "container", channel.name, "name", file.name, "service", "files",
                "url", mState.fileUrl(file), "type", file.type, "mimeType", file.type,
                "highlighted", file.name, "thumb", isImage ? image : null);
        if (withDetail) {
            User author = mState.users.get(file.author);
            json.add("detail", obj("title", file.name, "subtitle", channel.name,
                    "description", author.displayName() + ", " + file.time,
                    "meta", List.of(obj("label", "Size", "value", file.bytes.length + " bytes")),
                    "preview", isImage ? obj("image", image, "embeddable", true) : null));
        }
        return json;
    }

    // endregion

    // region calls

    private JsonElement calls(User me, String action, Args a) throws RpcError {
        JsonObject p = a.map(0);
        switch (action) {
            case "call": {
                Channel channel = memberChannel(me, p.get("channel_id").getAsInt());
                List<Call> open = mState.openCallsOf(channel.id);
                if (!open.isEmpty()) {
                    Call call = open.get(0);
                    if ("pm".equals(channel.type)) {
                        throw new RpcError(400, "InvalidOperation", "A call is already going on in this chat.");
                    }
                    joinCall(me, call);
                    return callResult(call, me);
                }
                Call call = new Call();
                call.id = mState.nextId("call-");
                call.channel = channel.id;
                call.author = me.id;
                call.created = mState.now();
                call.state = "pm".equals(channel.type) ? "calling" : "active";
                mState.calls.put(call.id, call);
                joinCall(me, call);
                if ("pm".equals(channel.type)) {
                    invite(me, call, List.of(mState.partnerOf(channel, me.id)));
                } else {
                    push(channel.members, "call.group_started", u -> obj("channel", mState.channelJson(channel, u)));
                }
                return callResult(call, me);
            }
            case "join": {
                Call call = openCall(p);
                memberChannel(me, call.channel);
                joinCall(me, call);
                call.state = "active";
                push(concerned(call), "call.answered", u -> obj("call_id", call.id, "author_id", me.id));
                pushCallUpdated(call);
                return callResult(call, me);
            }
            case "reject": {
                Call call = openCall(p);
                call.invited.remove(me.id);
                push(concerned(call, me.id), "call.rejected", u -> obj("call_id", call.id, "author_id", me.id));
                if ("pm".equals(mState.channels.get(call.channel).type)) {
                    finishCall(call, me);
                } else {
                    pushCallUpdated(call);
                }
                return JsonNull.INSTANCE;
            }
            case "cancel": {
                Call call = openCall(p);
                Set<Integer> concerned = concerned(call);
                push(concerned, "call.cancelled", u -> obj("call_id", call.id, "author_id", me.id));
                for (int invited : call.invited) {
                    push(concerned, "call.missed", u -> obj("call_id", call.id, "user_id", invited));
                }
                call.invited.clear();
                leaveCall(me, call);
                return JsonNull.INSTANCE;
            }
            case "cancel_invitation": {
                Call call = openCall(p);
                boolean manual = p.has("manual") && p.get("manual").getAsBoolean();
                for (JsonElement id : p.getAsJsonArray("users")) {
                    int user = id.getAsInt();
                    if (call.invited.remove(user)) {
                        push(concerned(call, user), "call.missed", u -> obj("call_id", call.id, "user_id", user,
                                "manual", manual));
                    }
                }
                pushCallUpdated(call);
                return JsonNull.INSTANCE;
            }
            case "hangup": {
                Call call = openCall(p);
                leaveCall(me, call);
                return JsonNull.INSTANCE;
            }
            case "alive": {
                Call call = openCall(p);
                if (!call.members.contains(me.id)) {
                    throw new RpcError(400, "InvalidOperation", "You are not in this call.");
                }
                call.lastAlive.put(me.id, System.currentTimeMillis());
                return callResult(call, me);
            }
            case "get": {
                Call call = mState.calls.get(p.has("call_id") && !p.get("call_id").isJsonNull()
                        ? p.get("call_id").getAsString() : "");
                if (call == null) {
                    throw new RpcError(404, "NotFoundError", "No such call.");
                }
                return mState.callJson(call);
            }
            case "get_calls": {
                JsonArray result = new JsonArray();
                for (Call call : mState.calls.values()) {
                    Channel channel = mState.channels.get(call.channel);
                    if (!"finished".equals(call.state) && channel != null
                            && channel.organization == p.get("organization_id").getAsInt()
                            && channel.members.contains(me.id)) {
                        result.add(mState.callJson(call));
                    }
                }
                return result;
            }
            case "get_token": {
                Channel channel = memberChannel(me, p.get("channel_id").getAsInt());
                return obj("token", "call-token-" + channel.id + "-" + me.id);
            }
            case "invite": {
                Call call = openCall(p);
                List<Integer> users = new ArrayList<>();
                for (JsonElement id : p.getAsJsonArray("users")) {
                    users.add(id.getAsInt());
                }
                int max = mState.callJson(call).get("max_members").getAsInt();
                if (call.members.size() + call.invited.size() + users.size() > max) {
                    throw new RpcError(400, "OutOfRangeError", "A call holds at most " + max + " people.");
                }
                invite(me, call, users);
                return JsonNull.INSTANCE;
            }
            case "search_users": {
                String text = p.has("search_text") ? p.get("search_text").getAsString() : "";
                Integer channelId = p.has("channel_id") && !p.get("channel_id").isJsonNull() ? p.get("channel_id").getAsInt() : null;
                // People of the call's organisation; without a channel, of all the caller's.
                Collection<Integer> organizationIds = channelId != null
                        ? List.of(visibleChannel(me, channelId).organization) : me.organizations;
                Set<User> found = new LinkedHashSet<>();
                for (int organizationId : organizationIds) {
                    found.addAll(matchingUsers(me, organizationId, text));
                }
                List<User> users = new ArrayList<>(found);
                if (channelId != null) {
                    for (Call call : mState.openCallsOf(channelId)) {
                        users.removeIf(u -> call.members.contains(u.id) || call.invited.contains(u.id));
                    }
                }
                return userResults(me, users, text, p.has("limit") ? p.get("limit").getAsInt() : 25);
            }
            default:
                throw unknown("calls." + action);
        }
    }

    private Call openCall(JsonObject params) throws RpcError {
        Call call = params.has("call_id") ? mState.calls.get(params.get("call_id").getAsString()) : null;
        if (call == null && params.has("channel_id")) {
            List<Call> open = mState.openCallsOf(params.get("channel_id").getAsInt());
            call = open.isEmpty() ? null : open.get(0);
        }
        if (call == null || "finished".equals(call.state)) {
            throw new RpcError(404, "NotFoundError", "No such call.");
        }
        return call;
    }

    /** What calls, join and alive answer: the call with this member's session key. */
    private JsonObject callResult(Call call, User me) {
        JsonObject json = mState.callJson(call);
        json.addProperty("session_key", call.sessionKeys.get(me.id));
        json.addProperty("keep_alive_period", mState.organizations.get(mState.channels.get(call.channel).organization)
                .chatConfig.getAsJsonObject("grapecall").get("keep_alive_period").getAsInt());
        return json;
    }

    /** The call's members and invitees, plus any extra users. */
    private Set<Integer> concerned(Call call, Integer... extra) {
        Set<Integer> users = new LinkedHashSet<>(call.members);
        users.addAll(call.invited);
        users.addAll(List.of(extra));
        return users;
    }

    private void joinCall(User me, Call call) {
        call.invited.remove(me.id);
        call.members.add(me.id);
        call.sessionKeys.put(me.id, mState.randomKey());
        call.lastAlive.put(me.id, System.currentTimeMillis());
        setStatus(me, State.STATUS_IN_CALL);
    }

    private void invite(User me, Call call, List<Integer> userIds) {
        JsonArray invited = new JsonArray();
        for (int id : userIds) {
            User user = mState.users.get(id);
            if (user != null && !call.members.contains(id) && call.invited.add(id)) {
                invited.add(mState.memberJson(user, me));
            }
        }
        push(concerned(call), "call.invited", u -> obj("call_id", call.id, "author_id", me.id, "invited", invited));
    }

    /** A member leaves; the last one (or either side of a private chat) finishes the call. */
    private void leaveCall(User me, Call call) {
        call.members.remove(me.id);
        setStatus(me, mSockets.isConnected(me.id) ? State.STATUS_ONLINE : State.STATUS_OFFLINE);
        boolean pm = "pm".equals(mState.channels.get(call.channel).type);
        if (call.members.isEmpty() || pm) {
            finishCall(call, me);
        } else {
            pushCallUpdated(call);
        }
    }

    private void finishCall(Call call, User me) {
        Set<Integer> concerned = concerned(call);
        concerned.add(me.id);
        for (int member : new ArrayList<>(call.members)) {
            User user = mState.users.get(member);
            setStatus(user, mSockets.isConnected(member) ? State.STATUS_ONLINE : State.STATUS_OFFLINE);
        }
        call.state = "finished";
        call.invited.clear();
        Channel channel = mState.channels.get(call.channel);
        concerned.addAll(channel.members);
        push(concerned, "call.finished", u -> obj("call_id", call.id, "user_id", me.id,
                "channel", mState.channelJson(channel, u), "call", mState.callJson(call)));
    }

    private void pushCallUpdated(Call call) {
        push(concerned(call), "call.updated", u -> obj("call", mState.callJson(call)));
    }

    // endregion

    // region shared

    /** A user's first socket opened, or their last one closed: online or offline, unless in a call. */
    void online(int userId, boolean online) {
        synchronized (mState) {
            User user = mState.users.get(userId);
            if (user != null && user.status != State.STATUS_IN_CALL) {
                setStatus(user, online ? State.STATUS_ONLINE : State.STATUS_OFFLINE);
            }
        }
    }

    /** Sets a user's status and tells the organisation, when it changes. */
    void setStatus(User user, int status) {
        if (user.status != status) {
            user.status = status;
            push(mState.colleaguesOf(user), "user.status", u -> obj("user", user.id,
                    "status", status, "time", mState.now()));
        }
    }

    // region what an organisation's admin does outside the app

    /** Adds user to org; they and its connected members hear organization.user_joined. */
    void addToOrganization(User user, Organization org) {
        synchronized (mState) {
            if (!user.organizations.contains(org.id)) {
                user.organizations.add(org.id);
                push(mState.usersOf(org.id), "organization.user_joined", u -> obj("time", mState.now(),
                        "organization", org.id, "user", mState.userJson(user, u)));
            }
        }
    }

    /** Removes user from org; they and its connected members hear organization.user_left. */
    void removeFromOrganization(User user, Organization org) {
        synchronized (mState) {
            List<Integer> concerned = mState.usersOf(org.id);
            if (user.organizations.remove((Integer) org.id)) {
                push(concerned, "organization.user_left", u -> obj("time", mState.now(),
                        "organization", org.id, "user", user.id));
            }
        }
    }

    /** Renames org; its connected members hear organization.updated with it. */
    void renameOrganization(Organization org, String name) {
        synchronized (mState) {
            org.name = name;
            push(mState.usersOf(org.id), "organization.updated", u -> mState.organizationJson(org, u));
        }
    }

    // endregion

    private void push(Collection<Integer> userIds, String topic, java.util.function.Function<User, JsonElement> data) {
        mSockets.push(userIds, topic, id -> data.apply(mState.users.get(id)));
    }

    private Channel visibleChannel(User me, int channelId) throws RpcError {
        Channel channel = mState.channels.get(channelId);
        if (channel == null || !mState.canSee(me, channel)) {
            throw new RpcError(404, "NotFoundError", "No such channel.");
        }
        return channel;
    }

    private Channel memberChannel(User me, int channelId) throws RpcError {
        Channel channel = visibleChannel(me, channelId);
        if (!channel.members.contains(me.id)) {
            throw new RpcError(403, "NotAuthorized", "You are not a member of this channel.");
        }
        return channel;
    }

    private static Channel room(Channel channel) throws RpcError {
        if (!"room".equals(channel.type)) {
            throw new RpcError(400, "InvalidOperation", "This is not a room.");
        }
        return channel;
    }

    private Message messageIn(Channel channel, String messageId) throws RpcError {
        Message message = mState.message(messageId);
        if (message == null || message.channel != channel.id) {
            throw new RpcError(404, "NotFoundError", "No such message.");
        }
        return message;
    }

    private static String text(JsonObject params, String key, String old) {
        return params.has(key) && !params.get(key).isJsonNull() ? params.get(key).getAsString() : old;
    }

    private static long epochSeconds(String time) {
        return java.time.OffsetDateTime.parse(time).toEpochSecond();
    }

    /** Compares two times by instant, whatever zone or precision the client wrote them in. */
    private static int compareTimes(String a, String b) {
        return java.time.OffsetDateTime.parse(a).toInstant().compareTo(java.time.OffsetDateTime.parse(b).toInstant());
    }

    /** Positional args with the conversions the procedures need. */
    private static class Args {
        private final JsonArray mArgs;

        Args(JsonArray args) {
            mArgs = args;
        }

        int size() {
            return mArgs.size();
        }

        boolean isNull(int i) {
            return i >= mArgs.size() || mArgs.get(i).isJsonNull();
        }

        int integer(int i) throws RpcError {
            if (isNull(i)) {
                throw new RpcError(400, "InvalidOperation", "Argument " + i + " is missing.");
            }
            return mArgs.get(i).getAsInt();
        }

        String string(int i) {
            return isNull(i) ? null : mArgs.get(i).getAsString();
        }

        boolean bool(int i, boolean fallback) {
            return isNull(i) ? fallback : mArgs.get(i).getAsBoolean();
        }

        JsonObject map(int i) {
            return isNull(i) || !mArgs.get(i).isJsonObject() ? new JsonObject() : mArgs.get(i).getAsJsonObject();
        }

        JsonArray array(int i) {
            return isNull(i) ? new JsonArray() : mArgs.get(i).getAsJsonArray();
        }
    }

    // endregion
}
