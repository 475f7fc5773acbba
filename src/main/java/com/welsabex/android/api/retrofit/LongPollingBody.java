/*
 * Base of every RPC request body in this package. It holds the JSON shape {"ns", "action", "args"}
 * that subclasses fill through their constructors.
 */
package com.welsabex.android.api.retrofit;

import com.google.gson.annotations.Expose;

abstract class LongPollingBody {
    @Expose
    private String ns;
    @Expose
    private String action;
    @Expose
    private Object[] args;

    /**
     * The varargs array is stored as given, without a copy.
     */
    LongPollingBody(String ns, String action, Object... args) {
        this.ns = ns;
        this.action = action;
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }
}
