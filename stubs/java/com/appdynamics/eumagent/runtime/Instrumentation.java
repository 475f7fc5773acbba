/*
 * Plain stand-in for the AppDynamics monitoring agent's entry point: records nothing.
 */
package com.appdynamics.eumagent.runtime;

import java.net.URL;

public final class Instrumentation {

    private Instrumentation() {
    }

    /**
     * Returns a tracker for a request to url; the tracker records nothing.
     */
    public static HttpRequestTracker beginHttpRequest(URL url) {
        return new HttpRequestTracker();
    }

    /**
     * Starts the agent with its settings; the stand-in starts nothing.
     */
    public static void start(AgentConfiguration configuration) {
    }
}
