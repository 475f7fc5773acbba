/*
 * Groups the user, server, appDynamicsConfig and grapecall config sections of the chat
 * configuration. restoreFromSharedPreferences fills only sections that are still null from stored
 * preference values. Sections that are already set are kept, and setters called afterwards replace
 * the restored ones.
 */
package com.welsabex.android.api.models;

import android.content.SharedPreferences;

import com.welsabex.android.jitsi.GrapeCallingActivity;

public class ChatConfig {
    private UserConfig userConfig;
    private ServerConfig server;
    private AppDynamicsConfig appDynamicsConfig;
    private GrapecallConfig grapecallConfig;

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public void setUserConfig(UserConfig userConfig) {
        this.userConfig = userConfig;
    }

    public ServerConfig getServer() {
        return server;
    }

    public void setServer(ServerConfig server) {
        this.server = server;
    }

    public AppDynamicsConfig getAppDynamicsConfig() {
        return appDynamicsConfig;
    }

    public void setAppDynamicsConfig(AppDynamicsConfig appDynamicsConfig) {
        this.appDynamicsConfig = appDynamicsConfig;
    }

    public GrapecallConfig getGrapecallConfig() {
        return grapecallConfig;
    }

    public void setGrapecallConfig(GrapecallConfig grapecallConfig) {
        this.grapecallConfig = grapecallConfig;
    }

    public void restoreFromSharedPreferences(SharedPreferences sharedPreferences) {
        // appDynamicsConfig is restored only when the key entry exists and all four strings are
        // stored. If any one is missing, the section stays null.
        if ((appDynamicsConfig == null) && sharedPreferences.contains("CHAT_CONFIG_APP_DYNAMICS_KEY")) {
            String controller = sharedPreferences.getString("CHAT_CONFIG_APP_DYNAMICS_CONTROLLER", null);
            String collectorUrl = sharedPreferences.getString("CHAT_CONFIG_APP_DYNAMICS_COLLECTOR_URL", null);
            String account = sharedPreferences.getString("CHAT_CONFIG_APP_DYNAMICS_ACCOUNT", null);
            String key = sharedPreferences.getString("CHAT_CONFIG_APP_DYNAMICS_KEY", null);

            if (controller != null && collectorUrl != null && account != null && key != null) {
                appDynamicsConfig = new AppDynamicsConfig(controller, collectorUrl, account, key);
            }
        }

        // grapecallConfig is always built here when null. Missing entries fall back to false
        // flags, the GrapeCallingActivity waiting interval cast to int, and the GrapecallConfig
        // defaults.
        if (grapecallConfig == null) {
            boolean incomingCallEnabled = sharedPreferences.getBoolean("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_ENABLED", false);
            boolean incomingCallPmEnabled = sharedPreferences.getBoolean("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_PM_ENABLED", false);
            boolean incomingCallGroupEnabled = sharedPreferences.getBoolean("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_GROUP_ENABLED", false);
            int incomingCallTimeout = sharedPreferences.getInt("CHAT_CONFIG_GRAPECALL_INCOMING_CALL_TIMEOUT", (int)GrapeCallingActivity.INCOMING_CALL_WAITING_INTERVAL);
            int keepAlivePeriod = sharedPreferences.getInt("CHAT_CONFIG_GRAPECALL_KEEP_ALIVE_PERIOD", GrapecallConfig.DEFAULT_KEEP_ALIVE_PERIOD);
            int maxUsers = sharedPreferences.getInt("CHAT_CONFIG_GRAPECALL_MAX_USERS_CALL", GrapecallConfig.DEFAULT_MAX_USERS);

            grapecallConfig = new GrapecallConfig(incomingCallEnabled, incomingCallPmEnabled, incomingCallGroupEnabled, incomingCallTimeout, keepAlivePeriod, maxUsers);
        }

        // server is likewise always created when null. Missing link entries become empty strings
        // and the flag defaults to false.
        if (server == null) {
            boolean isCitrixEnabled = sharedPreferences.getBoolean("CHAT_CONFIG_CITRIX_ENABLED", false);
            String tos_link = sharedPreferences.getString("CHAT_CONFIG_TOS_LINK", "");
            String privacy_link = sharedPreferences.getString("CHAT_CONFIG_PRIVACY_LINK", "");
            server = new ServerConfig(isCitrixEnabled, tos_link, privacy_link);
        }
    }
}
