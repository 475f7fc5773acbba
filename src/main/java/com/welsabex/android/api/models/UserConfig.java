/*
 * Carries the user's chosen language code and the list of language codes offered. It can also
 * return that list as a CharSequence array.
 */
package com.welsabex.android.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserConfig {

    private String languageCode;
    /**
     * Maps the JSON key "available_languages" onto this field for Gson.
     */
    @SerializedName("available_languages")
    private List<String> availableLanguages;

    public UserConfig(){};

    public UserConfig(String languageCode, List<String> localizations) {
        this.languageCode = languageCode;
        this.availableLanguages = localizations;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }

    /**
     * The list must have been set, since a null list fails here. The array keeps the list's order
     * and length.
     */
    public CharSequence[] getAvailableLanguagesInCharSequence() {
        return availableLanguages.toArray(new CharSequence [availableLanguages.size()]);
    }

    public void setAvailableLanguages(List<String> availableLanguages) {
        this.availableLanguages = availableLanguages;
    }

}
