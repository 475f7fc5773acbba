/*
 * Converts User objects to and from JSON for Gson. Serialize writes every field and turns null
 * strings into explicit JSON nulls. It converts the organization SparseArray to an array and
 * writes permissions as a nested object. Deserialize does the reverse. It tolerates missing or
 * null optional fields, accepts older key names for some strings and rebuilds organizations keyed
 * by id. Permissions go through UserPermissions, so only keys that class knows about survive a
 * round trip.
 */
package com.welsabex.android.api.models;

import android.util.SparseArray;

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

public class UserDeserializer implements JsonDeserializer<User>, JsonSerializer<User> {

    @Override
    public JsonElement serialize(User user, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("id", new JsonPrimitive(user.getId()));
        obj.add("username", new JsonPrimitive(user.getUsername()));
        // JsonObject.add stores a Java null as JsonNull, so absent names are written as explicit
        // nulls and not dropped.
        obj.add("first_name", user.getFirstName() == null ? null : new JsonPrimitive(user.getFirstName()));
        obj.add("last_name", user.getLastName() == null ? null : new JsonPrimitive(user.getLastName()));
        obj.add("display_name", user.getDisplayName() == null ? null : new JsonPrimitive(user.getDisplayName()));
        obj.add("avatar", user.getAvatarUrl() == null? null : new JsonPrimitive(user.getAvatarUrl()));
        obj.add("status", new JsonPrimitive(user.getStatus()));
        obj.add("is_active", new JsonPrimitive(user.isActive()));
        obj.add("read_only", new JsonPrimitive(user.isReadOnly()));
        obj.add("skype_username", user.getSkypeUsername() == null ? null : new JsonPrimitive(user.getSkypeUsername()));
        obj.add("skype_for_business_email", user.getSkypeForBusinessEmail() == null ? null : new JsonPrimitive(user.getSkypeForBusinessEmail()));
        obj.add("what_i_do", user.getWhatIDo() == null ? null : new JsonPrimitive(user.getWhatIDo()));
        obj.add("phone_number", user.getPhoneNumber() == null ? null : new JsonPrimitive(user.getPhoneNumber()));
        obj.add("email", user.getEmail() == null ? null : new JsonPrimitive(user.getEmail()));
        // Organizations leave the SparseArray in ascending id order and are encoded through the
        // context's own adapters.
        obj.add("organizations", context.serialize(sparseArrayToArray(user.getOrganizationsSparseArray())));
        obj.add("pm", user.getPmChannelId() == null ? null :  new JsonPrimitive(user.getPmChannelId()));
        obj.add("language", user.getLanguage() == null ? null : new JsonPrimitive(user.getLanguage()));
        obj.add("hide_email_field", new JsonPrimitive(user.getHideEmailField()));
        obj.add("role", user.getRole() == null ? null : new JsonPrimitive(user.getRole()));
        JsonObject permissionsObject = new JsonObject();
        UserPermissions permissions = user.getAllPermissions();
        // Keys come from the user's permission set. A null value is written as JSON null so the
        // key is still present.
        for (String permissionKey: permissions.getPermissionKeys()) {
            Boolean permission = user.getPermission(permissionKey);
            permissionsObject.add(permissionKey, permission == null ? JsonNull.INSTANCE : new JsonPrimitive(permission));
        }
        obj.add("permissions", permissionsObject);
        return obj;
    }


    @Override
    public User deserialize(JsonElement rawJson, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject json = rawJson.getAsJsonObject();
        // Organizations are decoded first through the context and turned into a SparseArray at the
        // end.
        Organization[] organizationsArray = context.deserialize(json.get("organizations"), Organization[].class);
        User user = new User();
        // "id" and "username" are required. A missing key fails here because get() returns null.
        user.setId(json.get("id").getAsInt());
        user.setUsername(json.get("username").getAsString());
        // Falls back to the camel-case key, so {"firstName":"Ann"} still yields "Ann" when
        // "first_name" is absent or null.
        user.setFirstName(getAsString(json, "first_name", "firstName"));
        user.setLastName(getAsString(json,"last_name", "lastName"));
        user.setDisplayName(getAsString(json, "display_name", "displayName"));
        JsonElement pmElement = json.get("pm");
        user.setPmChannelId(pmElement != null && !pmElement.isJsonNull() ? pmElement.getAsInt() : null);
        JsonElement languageElement = json.get("language");
        user.setLanguage(languageElement != null && !languageElement.isJsonNull() ? languageElement.getAsString() : null);
        JsonElement hideEmailFieldElement = json.get("hide_email_field");
        user.setHideEmailField(
                hideEmailFieldElement != null && !hideEmailFieldElement.isJsonNull() ? hideEmailFieldElement.getAsBoolean() : null
        );
        JsonElement avatarElement = json.get("avatar");
        user.setAvatarUrl(avatarElement != null && !avatarElement.isJsonNull() ? avatarElement.getAsString() : null);
        JsonElement status = json.get("status");
        // -1 marks a missing or null status.
        user.setStatus(status != null && !status.isJsonNull() ? status.getAsInt() : -1);
        JsonElement isActiveElement = json.get("is_active");
        // A missing key counts as false. The same applies to read_only below.
        user.setActive(isActiveElement != null && isActiveElement.getAsBoolean());
        JsonElement readOnlyElement = json.get("read_only");
        user.setReadOnly(readOnlyElement != null && readOnlyElement.getAsBoolean());
        JsonElement whatIDoElement = json.get("what_i_do");
        user.setWhatIDo(whatIDoElement != null && !whatIDoElement.isJsonNull() ? whatIDoElement.getAsString() : null);
        JsonElement emailElement = json.get("email");
        user.setEmail(emailElement != null && !emailElement.isJsonNull() ? emailElement.getAsString() : null);
        JsonElement skypeUsername = json.get("skype_username");
        user.setSkypeUsername(skypeUsername != null && !skypeUsername.isJsonNull() ? skypeUsername.getAsString() : null);
        user.setSkypeForBusinessEmail(getAsString(json, "skype_for_business_email", "skype_for_business"));
        JsonElement phoneNumberElement = json.get("phone_number");
        user.setPhoneNumber(phoneNumberElement != null && !phoneNumberElement.isJsonNull() ? phoneNumberElement.getAsString() : null);
        JsonElement roleElement = json.get("role");
        user.setRole(roleElement != null && !roleElement.isJsonNull() ? roleElement.getAsInt() : null);
        // Parsing starts from the defaults, so a missing or null permissions object keeps
        // CAN_CREATE_PM true. Only keys the defaults already hold are read. Unknown keys in the
        // JSON are ignored, and a null value keeps the default.
        UserPermissions permissions = new UserPermissions();
        JsonObject permissionsObject = json.get("permissions") == null || json.get("permissions").isJsonNull() ? null : json.getAsJsonObject("permissions");
        if (permissionsObject != null && !permissionsObject.isJsonNull()) {
            for (String permissionKey: permissions.getPermissionKeys()) {
                if (permissionsObject.get(permissionKey) != null && !permissionsObject.get(permissionKey).isJsonNull()) {
                    permissions.setPermission(permissionKey, permissionsObject.get(permissionKey).getAsBoolean());
                }
            }
        }
        user.setPermissions(permissions);
        user.setOrganizationsSparseArray(arrayToSparseArray(organizationsArray));

        return user;
    }

    /**
     * Tries the primary key and then the legacy one. A JSON null counts as absent, and null is
     * returned when neither key has a value.
     */
    private String getAsString(JsonObject json, String key, String legacy) {
        JsonElement el = json.get(key);
        if (el == null || el.isJsonNull()) {
            el = json.get(legacy);
        }
        return el != null && !el.isJsonNull() ? el.getAsString() : null;
    }


    private SparseArray<Organization> arrayToSparseArray(Organization[] organizationArray) {
        SparseArray<Organization> sparseArray = new SparseArray<>();
        // A null array, such as when organizations were missing, becomes an empty SparseArray
        // rather than null.
        if (organizationArray == null) {
            return sparseArray;
        }
        for (Organization organization : organizationArray) {
            // Keyed by organization id. A repeated id keeps the later entry.
            sparseArray.put(organization.getId(), organization);
        }
        return sparseArray;
    }

    private Organization[] sparseArrayToArray(SparseArray<Organization> organizationSparseArray) {
        Organization[] organizationArray = new Organization[organizationSparseArray.size()];
        for (int i = 0; i < organizationSparseArray.size(); i ++) {
            organizationArray[i] = organizationSparseArray.valueAt(i);
        }
        return organizationArray;
    }

}
