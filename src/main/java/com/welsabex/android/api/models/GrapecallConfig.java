/*
 * Holds the incoming-call settings that ChatConfigDeserializer builds from the grapecall section
 * and writes back out. All values come in through the constructor, and keepAlivePeriod is the only
 * one that can change afterwards.
 */
package com.welsabex.android.api.models;

public class GrapecallConfig {
    /**
     * Fallbacks that ChatConfigDeserializer uses when keep_alive_period or max_users_call is
     * missing from the JSON.
     */
    public static int DEFAULT_KEEP_ALIVE_PERIOD = 30;
    public static int DEFAULT_MAX_USERS = 100;
    private boolean incomingCallEnabled;
    private boolean incomingCallPmEnabled;
    private boolean incomingCallGroupEnabled;
    private int incomingCallTimeout;
    private int keepAlivePeriod;
    private int maxUsersCall;

    public GrapecallConfig(boolean incomingCallEnabled, boolean incomingCallPmEnabled, boolean incomingCallGroupEnabled, int incomingCallTimeout, int keepAlivePeriod, int maxUsersCall) {
        this.incomingCallEnabled = incomingCallEnabled;
        this.incomingCallPmEnabled = incomingCallPmEnabled;
        this.incomingCallGroupEnabled = incomingCallGroupEnabled;
        this.incomingCallTimeout = incomingCallTimeout;
        this.keepAlivePeriod = keepAlivePeriod;
        this.maxUsersCall = maxUsersCall;
    }

    public boolean isIncomingCallEnabled() {
        return incomingCallEnabled;
    }

    public boolean isIncomingCallPmEnabled() {
        return incomingCallPmEnabled;
    }

    public boolean isIncomingCallGroupEnabled() {
        return incomingCallGroupEnabled;
    }

    public int getIncomingCallTimeout() {
        return incomingCallTimeout;
    }

    /**
     * Multiplies the stored timeout by 1000 in int arithmetic, so a timeout of 30 returns 30000.
     */
    public int getIncomingCallTimeoutMs() {
        return incomingCallTimeout * 1000;
    }

    public int getKeepAlivePeriod() {
        return keepAlivePeriod;
    }

    public int getMaxUsersCall() {
        return maxUsersCall;
    }

    /**
     * The only setter; every other field keeps its constructor value.
     */
    public void setKeepAlivePeriod(int keepAlivePeriod) {
        this.keepAlivePeriod = keepAlivePeriod;
    }
}
