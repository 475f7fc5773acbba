/*
 * Holds the call token Gson reads from the token key; it stays null when that key is absent.
 */
package com.welsabex.android.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public class GrapeCallToken {
    @Nullable
    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }

}
