/*
 * Converts Channel objects to and from Gson JSON trees, implementing both Gson adapter interfaces
 * in one class. serialize builds a JsonObject field by field, and deserialize reads a JsonObject
 * back into a new Channel. Nullable scalars become JsonNull on output, and become null on input
 * when a key is absent or JSON null. Nested values (calls, partner, last message) are handed to
 * the Gson context so that their own adapters apply. Permissions travel as a nested object of
 * booleans keyed by ChannelPermissions keys.
 */
package com.welsabex.android.api.models;

import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChannelDeserializer implements JsonDeserializer<Channel>, JsonSerializer<Channel> {
    @Override
    public JsonElement serialize(Channel src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        // The id is written without a null check. Every other scalar below is guarded, so a null
        // value becomes an explicit JsonNull entry instead of a missing key.
        json.add("id", new JsonPrimitive(src.getId()));
        json.add("name", src.getName() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getName()));
        json.add("slug", src.getSlug() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getSlug()));
        json.add("description", src.getDescription() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getDescription()));
        json.add("type", src.getType() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getType()));
        json.add("is_public", src.isPublic() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.isPublic()));
        json.add("color", src.getColorHexString() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getColorHexString()));
        json.add("icon", src.getIcon() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getIcon()));
        json.add("creator", src.getCreatorId() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getCreatorId()));
        json.add("created", src.getCreatedTimeAsObject() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getCreatedTimeAsObject()));
        json.add("pinCount", src.getPinCount() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getPinCount()));
        json.add("membersCount", src.getMembersCount() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getMembersCount()));
        json.add("latest_message_time", src.getLastMessageTimeAsObject() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getLastMessageTimeAsObject()));
        json.add("unread", src.getUnreadCountAsObject() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getUnreadCountAsObject()));
        json.add("mentioned", src.getUserMentions() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getUserMentions()));

        // Unlike the scalars, calls is left out entirely when the list is null. Each element is
        // serialized with GrapeCall.class as its declared type.
        if(src.getCalls() != null) {
            JsonArray jsonArray = new JsonArray();

            for (int i = 0; i < src.getCalls().size(); i++) {
                jsonArray.add(context.serialize(src.getCalls().get(i), GrapeCall.class));
            }

            json.add("calls", jsonArray);
        }

        // Partner, conference URL and last message go through the context, which picks the adapter
        // for each value's type.
        json.add("partner", context.serialize(src.getPartner()));
        json.add("videoconference_url", context.serialize(src.getVideoConferenceUrl()));

        json.add("LAST_READ_TIME", src.getLastReadTime() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getLastReadTime()));
        json.add("LATEST_MESSAGE", context.serialize(src.getLastMessage()));

        // Keys come from this channel's own ChannelPermissions map, so the output has one boolean
        // per stored key. getPermission returns true for any key it lacks.
        JsonObject permissionsJson = new JsonObject();

        for(String key : src.getAllPermissions().getPermissionKeys() ) {
            permissionsJson.add(key, new JsonPrimitive(src.getPermission(key)));
        }

        json.add("permissions", permissionsJson);

        return json;
    }

    @Override
    public Channel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject requires the element to be a JSON object. An object with no members
        // yields null instead of a Channel.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement jsonPrimitive;

        if (jsonObject.isJsonNull() || jsonObject.size() == 0 ) {
            // null or empty object
            return null;
        }
        Channel channel = new Channel();

        // id is the one required field: a missing key makes get return null, so getAsInt fails and
        // the whole parse is aborted.
        channel.setId(jsonObject.get("id").getAsInt());

        jsonPrimitive = jsonObject.get("name");
        // Each optional field uses the same guard: an absent key and a JSON null both leave the
        // Channel field null.
        channel.setName(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsString() : null);

        jsonPrimitive = jsonObject.get("slug");
        channel.setSlug(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsString() : null);

        jsonPrimitive = jsonObject.get("description");
        channel.setDescription(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsString() : null);

        jsonPrimitive = jsonObject.get("type");
        channel.setType(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonObject.get("type").getAsString() : null);

        jsonPrimitive = jsonObject.get("is_public");
        channel.setIsPublic(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsBoolean() : null);

        jsonPrimitive = jsonObject.get("creator");
        channel.setCreatorId(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsInt() : null);

        jsonPrimitive = jsonObject.get("created");
        // Timestamps arrive as strings and are converted to milliseconds by
        // MessageDisplayUtils.toMillis before they are stored.
        channel.setCreatedTime(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? MessageDisplayUtils.toMillis(jsonPrimitive.getAsString()) : null);

        jsonPrimitive = jsonObject.get("latest_message_time");
        channel.setLastMessageTime(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? MessageDisplayUtils.toMillis(jsonPrimitive.getAsString()) : null);

        jsonPrimitive = jsonObject.get("pin");
        channel.setPinCount(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsInt() : null);

        jsonPrimitive = jsonObject.get("members_count");
        channel.setMembersCount(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsInt() : null);

        jsonPrimitive = jsonObject.get("color");
        channel.setColorHexString(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsString() : null);

        jsonPrimitive = jsonObject.get("icon");
        channel.setIcon(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsString() : null);

        jsonPrimitive = jsonObject.get("unread");
        channel.setUnreadCount(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsInt() : null);

        jsonPrimitive = jsonObject.get("mentioned");
        channel.setUserMentions(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsInt() : null);

        jsonPrimitive = jsonObject.get("calls");
        // A present, non-null calls value always sets a list. If that value is not an array, the
        // list is empty. An absent or null value leaves calls unset on the Channel.
        if(jsonPrimitive != null && !jsonPrimitive.isJsonNull()) {
            List<GrapeCall> calls = new ArrayList<>();
            if (jsonPrimitive.isJsonArray()) {

                for (int i = 0; i < jsonPrimitive.getAsJsonArray().size(); i++) {
                    calls.add(context.deserialize(jsonPrimitive.getAsJsonArray().get(i), GrapeCall.class));
                }
            }
            channel.setCalls(calls);
        }

        jsonPrimitive = jsonObject.get("videoconference_url");
        channel.setVideoConferenceUrl(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsString() : null);

        jsonPrimitive = jsonObject.get("partner");

        // Only absence is checked here, not JSON null. The partner's display name fills in a
        // missing channel name when deserialization returned a non-null User.
        if( jsonPrimitive != null ) {
            User partner = context.deserialize(jsonPrimitive, User.class);

            channel.setPartner(partner);

            if(channel.getName() == null && partner != null ) {
                channel.setName(partner.getDisplayName());
            }
        }

        jsonPrimitive = jsonObject.get("LAST_READ_TIME");

        channel.setLastReadTime(jsonPrimitive != null && !jsonPrimitive.isJsonNull() ? jsonPrimitive.getAsString() : null);

        // The last message is applied after latest_message_time has been read. Whatever
        // setLastMessageAndLastMessageTime changes therefore wins over that raw field. Only a
        // non-null result is applied.
        ChannelMessage channelMessage = context.deserialize( jsonObject.get("last_message"), ChannelMessage.class);

        if( channelMessage != null ) {
            channel.setLastMessageAndLastMessageTime(channelMessage);
        }

        // The object starts from a fresh ChannelPermissions in which every known key is true. Only
        // keys that the payload gives as non-null booleans are overwritten. Payload keys outside
        // the local key set are ignored because the loop runs over the local keys. Example:
        // {"can_edit_channel": false} leaves edit false and every other key true.
        ChannelPermissions permissions = new ChannelPermissions();
        JsonObject permissionsJson = jsonObject.get("permissions") == null || jsonObject.get("permissions").isJsonNull() ? null : jsonObject.getAsJsonObject("permissions");

        if( permissionsJson != null && !permissionsJson.isJsonNull() ) {
            for( String key : permissions.getPermissionKeys() ) {
                if( permissionsJson.get(key) != null && !permissionsJson.get(key).isJsonNull() ) {
                    permissions.setPermission(key, permissionsJson.get(key).getAsBoolean());
                }
            }
        }

        channel.setPermissions(permissions);

        return channel;
    }
}
