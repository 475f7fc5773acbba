/*
 * Carries four strings as a read-only value: the constructor stores them once and each getter
 * returns its field unchanged. With private fields and no setters, an instance keeps the values it
 * was built with for its whole life.
 */
package com.welsabex.android.api.models;

public class AppDynamicsConfig {
    private String appDynamicsController;
    private String appDynamicsCollectorURL;
    private String appDynamicsAccount;
    private String appDynamicsKey;

    /**
     * Stores each argument exactly as given, with no checks, so any of them may be null or empty.
     */
    public AppDynamicsConfig(String appDynamicsController,
                             String appDynamicsCollectorURL,
                             String appDynamicsAccount,
                             String appDynamicsKey)
    {
        this.appDynamicsController = appDynamicsController;
        this.appDynamicsCollectorURL = appDynamicsCollectorURL;
        this.appDynamicsAccount = appDynamicsAccount;
        this.appDynamicsKey = appDynamicsKey;
    }

    public String getAppDynamicsController()
    {
        return appDynamicsController;
    }

    public String getAppDynamicsCollectorURL()
    {
        return appDynamicsCollectorURL;
    }

    public String getAppDynamicsAccount()
    {
        return appDynamicsAccount;
    }

    public String getAppDynamicsKey()
    {
        return appDynamicsKey;
    }
}
