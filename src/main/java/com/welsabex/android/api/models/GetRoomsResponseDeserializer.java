/*
 * Maps a JSON object whose results array holds channel objects to a GetRoomsResponse and back.
 * Each element is handed straight to a new ChannelDeserializer instead of going through the Gson
 * context. Null results from it are dropped in both directions.
 */
package com.welsabex.android.api.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GetRoomsResponseDeserializer implements JsonDeserializer<GetRoomsResponse>, JsonSerializer<GetRoomsResponse>  {
    @Override
    public GetRoomsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        GetRoomsResponse rooms = new GetRoomsResponse();

        // The list is always set, so a response without results yields an empty list, not null.
        ArrayList<Channel> channels = new ArrayList<>();
        JsonObject jsonObject = json.getAsJsonObject();

        // getAsJsonArray returns null for a missing key, which the check below treats as zero
        // rooms.
        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
        if (resultsArray != null) {
            ChannelDeserializer channelDeserializer = new ChannelDeserializer();
            for (JsonElement member : resultsArray) {
                // Each element must be a JSON object; getAsJsonObject throws on anything else.
                Channel channel = channelDeserializer.deserialize(member.getAsJsonObject(), Channel.class, context);
                if (channel != null) {
                    channels.add(channel);
                }
            }
        }
        rooms.setRooms(channels);
        return rooms;
    }

    @Override
    public JsonElement serialize(GetRoomsResponse src, Type typeOfSrc, JsonSerializationContext context) {
        ChannelDeserializer deserializer = new ChannelDeserializer();
        JsonArray jsonArray = new JsonArray();
        // Mirrors deserialize, collecting each serialized channel into the array stored under
        // results.
        for (Channel channel : src.getRooms()) {
            JsonElement jsonElement = deserializer.serialize(channel, Channel.class, context);
            if (jsonElement != null) {
                jsonArray.add(jsonElement);
            }
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("results", jsonArray);
        return jsonObject;
    }
}
