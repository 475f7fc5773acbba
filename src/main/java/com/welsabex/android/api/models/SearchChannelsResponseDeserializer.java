/*
 * Converts a search response between JSON and SearchChannelsResponse in both directions, for
 * registration with Gson as a single adapter. Deserialize reads the query, the total and a mixed
 * "results" array. Each entry in that array is handed to ChannelDeserializer or UserDeserializer
 * according to its "type" field, so the result list holds Channel and User objects side by side.
 * Serialize walks the same list and picks the delegate by runtime class. The two directions are
 * symmetric for a missing query and a null results list.
 */
package com.welsabex.android.api.models;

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

public class SearchChannelsResponseDeserializer implements JsonDeserializer<SearchChannelsResponse>, JsonSerializer<SearchChannelsResponse> {
    public SearchChannelsResponseDeserializer(){};
    @Override
    public SearchChannelsResponse deserialize(JsonElement rawJson, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject json = rawJson.getAsJsonObject();
        SearchChannelsResponse response = new SearchChannelsResponse();

        JsonElement queryElement = json.get("query");
        response.setQuery(queryElement == null ? null : queryElement.getAsString());

        JsonElement resultsElement = json.get("results");
        // An absent key and an explicit JSON null are treated alike: both leave the response's
        // results unset instead of giving an empty list.
        JsonArray resultsJsonArray = resultsElement == null || resultsElement.isJsonNull() ? null : resultsElement.getAsJsonArray();

        if (resultsJsonArray != null) {
            ArrayList<Object> channelsAndUsersList = new ArrayList<>();
            for (JsonElement data : resultsJsonArray) {
                JsonObject jsonObject = data.getAsJsonObject();
                JsonElement typeElement = jsonObject.get("type");
                // Entries with no "type" key, or with a type other than "room" or "user", are
                // skipped silently. For example, three entries typed room, user and "bot" give a
                // list of two.
                if (typeElement != null) {
                    String type = typeElement.getAsString();
                    if ("room".equals(type)) {
                        // A new delegate is made for each entry and gets the same context, so
                        // nested values are decoded by whatever adapters that context has
                        // registered.
                        Channel channel = new ChannelDeserializer().deserialize(data, Channel.class, context);
                        channelsAndUsersList.add(channel);
                    }
                    if ("user".equals(type)) {
                        User user = new UserDeserializer().deserialize(data, User.class, context);
                        channelsAndUsersList.add(user);
                    }
                }
            }
            // Results are set only when the array exists. An empty JSON array still produces an
            // empty list, not null.
            response.setResults(channelsAndUsersList);
        }

        JsonElement totalElement = json.get("total");
        // A missing total reads as 0, so callers cannot tell an empty search from a response
        // without a count.
        response.setTotalMatchesCount(totalElement == null ? 0 : totalElement.getAsInt());

        return response;
    }

    @Override
    public JsonElement serialize(SearchChannelsResponse src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        // A null query is left out, so deserialize reads it back as null.
        if (src.getQuery() != null) {
            json.add("query", new JsonPrimitive(src.getQuery()));
        }

        // A null list is written as an explicit JSON null under "results", which deserialize reads
        // back as null.
        if (src.getResults() != null) {
            JsonArray channelsJsonArray = new JsonArray();
            ChannelDeserializer channelDeserializer = new ChannelDeserializer();
            UserDeserializer userDeserializer = new UserDeserializer();
            for (Object object : src.getResults()) {
                // JsonNull is used as the "not handled" marker, so objects that are neither
                // Channel nor User are left out of the array instead of being written as nulls.
                JsonElement jsonElement = JsonNull.INSTANCE;
                if (object instanceof Channel) {
                    jsonElement = channelDeserializer.serialize((Channel) object, Channel.class, context);
                } else if (object instanceof User) {
                    jsonElement = userDeserializer.serialize((User) object, User.class, context);
                }
                if (jsonElement != JsonNull.INSTANCE) {
                    channelsJsonArray.add(jsonElement);
                }
            }
            json.add("results", channelsJsonArray);
        } else {
            json.add("results", JsonNull.INSTANCE);
        }
        json.add("total", new JsonPrimitive(src.getTotalMatchesCount()));
        return json;
    }
}
