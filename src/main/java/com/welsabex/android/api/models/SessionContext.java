/*
 * Keeps the state of the signed-in session: current organization, current channel, auth token and
 * per-organization channel overviews. The organization id, channel and token are cached in fields
 * and backed by SharedPreferences. Each is read from preferences lazily on first access and
 * written through with commit() when set. The overview maps exist only in memory and are keyed by
 * the cached organization id, so they depend on that id having been loaded or set first.
 */
package com.welsabex.android.api.models;

import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.HashMap;

public class SessionContext {

    /**
     * Sentinel meaning "not loaded yet". It is also the preferences default, so a device with
     * nothing stored reads back -1.
     */
    private static final Integer UNDEFINED_ORGANIZATION = -1;
    private SharedPreferences mSharedPreferences;
    private Integer mCurrentOrganizationId = UNDEFINED_ORGANIZATION;
    private Channel mCurrentChannel;
    private String mAuthToken;
    private HashMap<Integer, ChannelsOverview> mChannelsOverviewMap;
    private HashMap<Integer, ChannelsOverview> mFavoriteChannelsOverviewMap;

    public SessionContext(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
        mChannelsOverviewMap = new HashMap<>();
        mFavoriteChannelsOverviewMap = new HashMap<>();
    }

    public int getCurrentOrganizationId() {
        return readLastSavedCurrentOrganization();
    }

    /**
     * Preferences are consulted only while the field still holds the sentinel. Once a real id is
     * cached, later calls return it without touching storage. If nothing is stored, each call
     * reads storage again and returns -1.
     */
    public int readLastSavedCurrentOrganization() {
        if (mCurrentOrganizationId.equals(UNDEFINED_ORGANIZATION)) {
            mCurrentOrganizationId = mSharedPreferences.getInt("CURRENT_ORGANIZATION_ID", UNDEFINED_ORGANIZATION);
        }
        return mCurrentOrganizationId;
    }

    public void setCurrentOrganizationId(int currentOrganizationId) {
        mCurrentOrganizationId = currentOrganizationId;
        // commit() writes synchronously, so the id is on disk before this method returns.
        mSharedPreferences.edit().putInt("CURRENT_ORGANIZATION_ID", mCurrentOrganizationId).commit();
    }

    public Channel getCurrentChannel() {
        // The channel is stored as Gson JSON and decoded only on first access. Gson with default
        // settings is used here, not the custom deserializers.
        if (mCurrentChannel == null) {
            String json = mSharedPreferences.getString("CURRENT_CHANNEL", null);
            if (json != null) {
                Gson gson = new Gson();
                this.mCurrentChannel = gson.fromJson(json, Channel.class);
                if (mCurrentChannel == null) {
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("SessionContext::getCurrentChannel() - stored json deserialized to null"));
                }
            }
        }
        return mCurrentChannel;
    }

    /**
     * Only in-memory state is cleared for null. The stored JSON stays, so a later
     * getCurrentChannel() reloads the previously saved channel.
     */
    public void setCurrentChannel(Channel currentChannel) {
        this.mCurrentChannel = currentChannel;
        if (currentChannel != null) {
            Gson gson = new Gson();
            String jsonChannel = gson.toJson(currentChannel).toString();
            mSharedPreferences.edit().putString("CURRENT_CHANNEL", jsonChannel).commit();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("SessionContext::setCurrentChannel() - channel is set to null!"));
        }
    }

    /**
     * Only the stored copy is removed. A token already cached in mAuthToken is still returned by
     * getAuthToken().
     */
    public void removeAuthTokenFromSharedPreferences() {
        mSharedPreferences.edit().remove("auth_token").commit();
    }

    public String getAuthToken() {
        if (mAuthToken == null) {
            mAuthToken = mSharedPreferences.getString("auth_token", null);
        }
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        this.mAuthToken = authToken;
        mSharedPreferences.edit().putString("auth_token", authToken).commit();
    }

    public ChannelsOverview getChannelsOverview() {
        // This reads the field directly rather than calling readLastSavedCurrentOrganization().
        // Until the id is loaded or set, no overview is created and the lookup for -1 returns
        // null, unless addChannelsOverview stored one under -1.
        if(!mCurrentOrganizationId.equals(UNDEFINED_ORGANIZATION) && mChannelsOverviewMap.get(mCurrentOrganizationId) == null) {
            mChannelsOverviewMap.put(mCurrentOrganizationId, new ChannelsOverview());
        }
        return mChannelsOverviewMap.get(mCurrentOrganizationId);
    }

    public ChannelsOverview getFavoriteChannelsOverview() {
        if(!mCurrentOrganizationId.equals(UNDEFINED_ORGANIZATION) && mFavoriteChannelsOverviewMap.get(mCurrentOrganizationId) == null) {
            mFavoriteChannelsOverviewMap.put(mCurrentOrganizationId, new ChannelsOverview());
        }
        return mFavoriteChannelsOverviewMap.get(mCurrentOrganizationId);
    }

    /**
     * New channels are merged into the organization's existing overview. Otherwise they start a
     * new one. The put after merging re-stores the same object.
     */
    public void addChannelsOverview(ChannelsOverviewResponse overviewResponse) {
        if (mChannelsOverviewMap.get(mCurrentOrganizationId) != null) {
            ChannelsOverview existingOverviewChannel = mChannelsOverviewMap.get(mCurrentOrganizationId);
            existingOverviewChannel.addChannels(overviewResponse.getChannels());
            mChannelsOverviewMap.put(mCurrentOrganizationId, existingOverviewChannel);
        } else {
            mChannelsOverviewMap.put(mCurrentOrganizationId, new ChannelsOverview(overviewResponse.getChannels()));
        }
    }

    public void addFavoriteChannelsOverview(ChannelsOverviewResponse overviewResponse) {
        if (mFavoriteChannelsOverviewMap.get(mCurrentOrganizationId) != null) {
            ChannelsOverview existingOverviewChannel = mFavoriteChannelsOverviewMap.get(mCurrentOrganizationId);
            existingOverviewChannel.addChannels(overviewResponse.getChannels());
            mFavoriteChannelsOverviewMap.put(mCurrentOrganizationId, existingOverviewChannel);
        } else {
            mFavoriteChannelsOverviewMap.put(mCurrentOrganizationId, new ChannelsOverview(overviewResponse.getChannels()));
        }
    }

    /**
     * Read straight from preferences on every call, with false when the key is absent. Nothing in
     * this class writes that key.
     */
    public boolean getCitrixEnabled() {
        return mSharedPreferences.getBoolean("CHAT_CONFIG_CITRIX_ENABLED", false);
    }
}
