/*
 * Wraps a payload of any type in one response field that Gson may serialize because it carries
 * Expose.
 */
package com.welsabex.android.api.lp;

import com.google.gson.annotations.Expose;

public class ResponseWrapper <T>{

    @Expose public T response;

    @Override
    public String toString() {
        return "ResponseWrapper{" +
                "response=" + response +
                '}';
    }
}
