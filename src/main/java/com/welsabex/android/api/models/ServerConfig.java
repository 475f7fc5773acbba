/*
 * Holds the server-side settings the app reads: a Citrix flag plus terms-of-service and
 * privacy-policy texts, with getters and setters for each.
 */
package com.welsabex.android.api.models;

public class ServerConfig  {

    private boolean citrixEnabled = false;

    /**
     * Both texts start as empty strings under the no-argument and one-argument constructors, so
     * only the three-argument constructor or the setters can make them null.
     */
    private String termsOfService = "";
    private String privacyPolicy = "";

    public ServerConfig(){};

    public ServerConfig(boolean citrixEnabled) {
        this.citrixEnabled = citrixEnabled;
    }


    public ServerConfig(boolean citrixEnabled, String termsOfService, String privacyPolicy) {
        this.citrixEnabled = citrixEnabled;
        this.termsOfService = termsOfService;
        this.privacyPolicy = privacyPolicy;
    }

    public boolean isCitrixEnabled ()
    {
        return citrixEnabled;
    }

    public void setCitrixEnabled (boolean citrixEnabled)
    {
        this.citrixEnabled = citrixEnabled;
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }
}
