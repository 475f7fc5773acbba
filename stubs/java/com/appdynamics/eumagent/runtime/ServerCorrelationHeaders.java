/*
 * Plain stand-in for the AppDynamics monitoring agent's server correlation headers: with no
 * agent there is nothing to correlate, so there are no headers.
 */
package com.appdynamics.eumagent.runtime;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ServerCorrelationHeaders {

    private ServerCorrelationHeaders() {
    }

    /**
     * Returns no headers.
     */
    public static Map<String, List<String>> generate() {
        return Collections.emptyMap();
    }
}
