/*
 * Converts an Organization to and from its JSON object. deserialize requires id, subdomain, name
 * and logo, and fills the other fields with a fallback when their key is missing or null.
 * serialize writes fields back under those key names, with custom emojis as a nested object,
 * permissions as one boolean per known key, and group visibility as the string public or private.
 * Permissions and defaults objects are created on every read, so a deserialized Organization never
 * has them null.
 */
package com.welsabex.android.api.models;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class OrganizationDeserializer implements JsonDeserializer<Organization>, JsonSerializer<Organization> {
    @Override
    public JsonElement serialize(Organization src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject organization = new JsonObject();
        organization.add("id", new JsonPrimitive(src.getId()));
        organization.add("subdomain", new JsonPrimitive(src.getSubDomain()));
        organization.add("name", new JsonPrimitive(src.getName()));
        organization.add("role", new JsonPrimitive(src.getUserRole()));
        organization.add("logo", new JsonPrimitive(src.getLogoUrl()));
        organization.add("message_edit_timeout", new JsonPrimitive(src.getMessageEditTimeoutSeconds()));

        // Custom emojis go through a Gson string and a JsonParser pass to become a JsonObject, so
        // an empty map is written as {}.
        Gson gson = new Gson();
        String json = gson.toJson(src.getCustomEmojisHashMap());

        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(json).getAsJsonObject();
        organization.add("custom_emojis", object);
        organization.add("support_link", new JsonPrimitive(src.getSupportLink()));

        JsonObject permissions = new JsonObject();
        // Only keys the permissions object already holds are written; a null value becomes JSON
        // null instead of being dropped.
        for (String permKey : src.getAllPermissions().getPermissionKeys()) {
            Boolean permValue = src.getPermission(permKey);
            JsonElement permElement = permValue == null ? JsonNull.INSTANCE : new JsonPrimitive(permValue);
            permissions.add(permKey, permElement);
        }
        organization.add("permissions", permissions);

        JsonObject groupDefaults = new JsonObject();
        // Any visibility other than the public code, for example 1, is written as "private".
        groupDefaults.add("visibility", new JsonPrimitive(src.getDefaults().getGroupsVisibility() ==
                OrganizationDefaults.VISIBILITY_DEFAULT_PUBLIC ? "public" : "private"));
        JsonObject defaults = new JsonObject();
        defaults.add("group_defaults", groupDefaults);
        organization.add("defaults", defaults);

        return organization;
    }

    @Override
    public Organization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject organization = json.getAsJsonObject();
        int id = organization.get("id").getAsInt();
        String subDomain = organization.get("subdomain").getAsString();
        String name = organization.get("name").getAsString();
        JsonElement roleElement = organization.get("role");
        // A missing role becomes 0, the value Organization uses for an ordinary user.
        int userRole = roleElement == null ? 0 : roleElement.getAsInt();
        String logoUrl = organization.get("logo").getAsString();
        JsonElement timeoutElement = organization.get("message_edit_timeout");
        // An absent or null timeout means 0 and an absent or null support link means "", so
        // neither field is null from here.
        long messageEditTimeout = timeoutElement == null || timeoutElement.isJsonNull() ? 0 : timeoutElement.getAsLong();
        JsonElement supportLinkElement = organization.get("support_link");
        String supportLink = supportLinkElement == null || supportLinkElement.isJsonNull() ? "" : supportLinkElement.getAsString();
        // -1 marks an unknown status when the key is missing or null.
        int userStatus = -1;
        if (organization.has("status") && !organization.get("status").isJsonNull()) {
            userStatus = organization.get("status").getAsInt();
        }
        Organization org = new Organization();
        org.setId(id);
        org.setSubDomain(subDomain);
        org.setName(name);
        org.setUserRole(userRole);
        org.setLogoUrl(logoUrl);
        org.setUserStatus(userStatus);
        org.setMessageEditTimeout(messageEditTimeout);
        org.setSupportLink(supportLink);

        JsonElement jsonElement = organization.get("custom_emojis");
        // Without custom_emojis the Organization keeps the empty map it was created with;
        // otherwise the object is re-read through Gson as a String-to-String map that replaces it.
        if (jsonElement != null) {
            JsonObject object = jsonElement.getAsJsonObject();
            Gson gson = new Gson();
            HashMap<String, String> customEmojisHashMap = gson.fromJson(object.toString(),  new TypeToken<HashMap<String, String>>() {}.getType());
            org.setCustomEmojisHashMap(customEmojisHashMap);
        }

        OrganizationPermissions permissions = new OrganizationPermissions();
        // Throws if "permissions" is present but neither null nor an object.
        JsonObject jsonPermissions = organization.get("permissions") == null || organization.get("permissions").isJsonNull() ? null : organization.getAsJsonObject("permissions");
        if (jsonPermissions != null && !jsonPermissions.isJsonNull()) {
            // Iterates the nine predefined permission names, so extra keys in the JSON are ignored
            // and missing or null ones stay false.
            for (String permName : permissions.getPermissionKeys()) {
                JsonElement element = jsonPermissions.get(permName);
                if (element != null && !element.isJsonNull()) {
                    permissions.setPermission(permName, jsonPermissions.get(permName).getAsBoolean());
                }
            }
        }
        org.setPermissions(permissions);

        OrganizationDefaults defaults = new OrganizationDefaults();
        // getAsJsonObject returns null for a missing defaults key, which leaves visibility at the
        // public default.
        JsonObject jsonDefaults = organization.getAsJsonObject("defaults");
        if (jsonDefaults != null && !jsonDefaults.isJsonNull() && jsonDefaults.has("group_defaults")) {
            JsonObject groupDefaults = jsonDefaults.get("group_defaults").getAsJsonObject();
            if (groupDefaults != null && !groupDefaults.isJsonNull() && groupDefaults.has("visibility")) {
                // Matching ignores case, so "Public" maps to the public code and any other string,
                // such as "secret", maps to private.
                defaults.setGroupsVisibility(groupDefaults.get("visibility").getAsString().equalsIgnoreCase("public") ?
                        OrganizationDefaults.VISIBILITY_DEFAULT_PUBLIC :
                        OrganizationDefaults.VISIBILITY_DEFAULT_PRIVATE);
            }
        }
        org.setDefaults(defaults);
        return org;
    }
}
