/*
 * Converts between the chat configuration JSON and a ChatConfig, one optional section at a time.
 * The app_dynamics, grapecall, server and user sections are each read only when the key is present
 * and not JSON null. Each section builds its own config object and passes it to the matching
 * ChatConfig setter. Missing keys inside grapecall, server and user fall back to fixed defaults
 * rather than failing. serialize writes app_dynamics, grapecall and server back under the same key
 * names and skips any section whose getter returns null.
 */
package com.welsabex.android.api.models;

import com.welsabex.android.jitsi.GrapeCallingActivity;
import com.welsabex.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Holds no state, so one instance can serve any number of calls in either direction.
 */
public class ChatConfigDeserializer implements JsonDeserializer<ChatConfig>, JsonSerializer<ChatConfig> {
    @Override
    public ChatConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Starts empty; a section missing from the JSON leaves its setter uncalled.
        ChatConfig config = new ChatConfig();

        // AppDynamics
        JsonElement jsonAppDynamics = json.getAsJsonObject().get("app_dynamics");
        if (jsonAppDynamics != null && jsonAppDynamics != JsonNull.INSTANCE) {
            JsonObject appDynamics = jsonAppDynamics.getAsJsonObject();
            // The whole section is skipped unless an android entry exists, and its accesskey is
            // the only value read from that entry.
            if (appDynamics != null && appDynamics.has("android")) {
                String controller = appDynamics.get("controller").getAsString();
                // Both URLs go through Utils.fixHttpProtocolToUrlString with true before being
                // stored, while account and key are stored exactly as read.
                controller = Utils.fixHttpProtocolToUrlString(controller, true);
                String collectorUrl = appDynamics.get("collector").getAsString();
                collectorUrl = Utils.fixHttpProtocolToUrlString(collectorUrl, true);
                String account = appDynamics.get("account").getAsString();
                String androidKey = appDynamics.get("android").getAsJsonObject().get("accesskey").getAsString();
                // Only controller, account and key gate the config; collectorUrl is passed on
                // without a check of its own.
                if (controller != null && account != null && androidKey != null) {
                    config.setAppDynamicsConfig(new AppDynamicsConfig(controller, collectorUrl, account, androidKey));
                }
            }
        }

        // Grapecall
        JsonElement jsonGrapecall = json.getAsJsonObject().get("grapecall");
        if (jsonGrapecall != null && jsonGrapecall != JsonNull.INSTANCE) {
            JsonObject grapecall = jsonGrapecall.getAsJsonObject();
            if (grapecall != null) {
                // Each of the three call flags reads as false when its key is absent, so an empty
                // grapecall object yields a config with all incoming calls off.
                boolean incomingEnabled = false;
                if (grapecall.has("incoming_call_enabled")) {
                    incomingEnabled = grapecall.get("incoming_call_enabled").getAsBoolean();
                }
                boolean pmEnabled = false;
                if (grapecall.has("incoming_call_pm_enabled")) {
                    pmEnabled = grapecall.get("incoming_call_pm_enabled").getAsBoolean();
                }
                boolean groupEnabled = false;
                if (grapecall.has("incoming_call_group_enabled")) {
                    groupEnabled = grapecall.get("incoming_call_group_enabled").getAsBoolean();
                }
                // The fallback comes from GrapeCallingActivity and is cast to int; the stored
                // number is what GrapecallConfig.getIncomingCallTimeoutMs multiplies by 1000.
                int timeout = (int)GrapeCallingActivity.INCOMING_CALL_WAITING_INTERVAL;
                if (grapecall.has("incoming_call_timeout")) {
                    timeout = grapecall.get("incoming_call_timeout").getAsInt();
                }
                // Missing keys use GrapecallConfig's static defaults, 30 for the keep-alive period
                // and 100 for max users as those fields are initialised.
                int keepAlivePeriod = GrapecallConfig.DEFAULT_KEEP_ALIVE_PERIOD;
                if (grapecall.has("keep_alive_period")) {
                    keepAlivePeriod = grapecall.get("keep_alive_period").getAsInt();
                }
                int maxUsersCall = GrapecallConfig.DEFAULT_MAX_USERS;
                if (grapecall.has("max_users_call")) {
                    maxUsersCall = grapecall.get("max_users_call").getAsInt();
                }

                config.setGrapecallConfig(new GrapecallConfig(
                        incomingEnabled,
                        pmEnabled,
                        groupEnabled,
                        timeout,
                        keepAlivePeriod,
                        maxUsersCall));
            }
        }

        // Server
        JsonElement jsonServer = json.getAsJsonObject().get("server");
        if (jsonServer != null && jsonServer != JsonNull.INSTANCE) {
            JsonObject server = jsonServer.getAsJsonObject();
            if (server != null) {
                boolean citrixEnable = false;
                if (server.has("citrix_enable")) {
                    citrixEnable = server.get("citrix_enable").getAsBoolean();
                }
                // Absent policy links become empty strings rather than null.
                String terms_of_service = "";
                if (server.has("terms_of_service")) {
                    terms_of_service = server.get("terms_of_service").getAsString();
                }
                String privacy_policy = "";
                if (server.has("privacy_policy")) {
                    privacy_policy = server.get("privacy_policy").getAsString();
                }
                config.setServer(new ServerConfig(citrixEnable, terms_of_service, privacy_policy));
            }
        }

        // User configuration
        JsonElement jsonUser = json.getAsJsonObject().get("user");
        if (jsonUser != null && jsonUser != JsonNull.INSTANCE) {
            JsonObject user = jsonUser.getAsJsonObject();
            if (user != null) {
                Gson gson = new Gson();
                // Language falls back to "en" when the user object has no languageCode key.
                String languageCode = "en";
                if (user.has("languageCode")) {
                    languageCode = user.get("languageCode").getAsString();
                }
                // When available_languages is absent, user.get returns null and Gson.fromJson
                // returns null for a null element, so UserConfig receives a null list.
                List<String> availableLangs = gson.fromJson(user.get("available_languages"),
                        new TypeToken<List<String>>() {}.getType());
                config.setUserConfig(new UserConfig(languageCode, availableLangs));
            }
        }
        return config;
    }

    /**
     * Writes each section under the keys that deserialize reads.
     */
    @Override
    public JsonElement serialize(ChatConfig src, Type typeOfSrc, JsonSerializationContext context) {
        // Sections are added only when their getter is non-null, so a ChatConfig with nothing set
        // serializes to {}.
        JsonObject jsonOrg = new JsonObject();
        if (src.getAppDynamicsConfig() != null) {
            JsonObject appDynamics = new JsonObject();

            appDynamics.add("controller", new JsonPrimitive(src.getAppDynamicsConfig().getAppDynamicsController()));
            appDynamics.add("collector", new JsonPrimitive(src.getAppDynamicsConfig().getAppDynamicsCollectorURL()));
            appDynamics.add("account", new JsonPrimitive(src.getAppDynamicsConfig().getAppDynamicsAccount()));

            // The access key is nested under android, the same shape deserialize requires before
            // it reads any app_dynamics value.
            JsonObject android = new JsonObject();
            android.add("accesskey", new JsonPrimitive(src.getAppDynamicsConfig().getAppDynamicsKey()));

            appDynamics.add("android", android);
            jsonOrg.add("app_dynamics", appDynamics);
        }

        if (src.getGrapecallConfig() != null) {
            JsonObject grapecall = new JsonObject();
            // All six grapecall values are written explicitly, so deserialize's fallbacks do not
            // apply when this section is read back.
            grapecall.add("incoming_call_enabled", new JsonPrimitive(src.getGrapecallConfig().isIncomingCallEnabled()));
            grapecall.add("incoming_call_pm_enabled", new JsonPrimitive(src.getGrapecallConfig().isIncomingCallPmEnabled()));
            grapecall.add("incoming_call_group_enabled", new JsonPrimitive(src.getGrapecallConfig().isIncomingCallGroupEnabled()));
            grapecall.add("incoming_call_timeout", new JsonPrimitive(src.getGrapecallConfig().getIncomingCallTimeout()));
            grapecall.add("keep_alive_period", new JsonPrimitive(src.getGrapecallConfig().getKeepAlivePeriod()));
            grapecall.add("max_users_call", new JsonPrimitive(src.getGrapecallConfig().getMaxUsersCall()));
            jsonOrg.add("grapecall", grapecall);
        }

        if (src.getServer() != null) {
            JsonObject server = new JsonObject();
            server.add("citrix_enable", new JsonPrimitive(src.getServer().isCitrixEnabled()));
            server.add("terms_of_service", new JsonPrimitive(src.getServer().getTermsOfService()));
            server.add("privacy_policy", new JsonPrimitive(src.getServer().getPrivacyPolicy()));
            jsonOrg.add("server", server);
        }

        return  jsonOrg;
    }
}
