/*
 * Plain stand-in for the AppDynamics monitoring agent's HTTP request tracker: records nothing.
 */
package com.appdynamics.eumagent.runtime;

import java.util.List;
import java.util.Map;

/**
 * Each call returns this tracker, so the calls chain as the agent's do.
 */
public class HttpRequestTracker {

    HttpRequestTracker() {
    }

    public HttpRequestTracker withInstrumentationSource(String source) {
        return this;
    }

    public HttpRequestTracker withRequestHeaderFields(Map<String, List<String>> headers) {
        return this;
    }

    public HttpRequestTracker withResponseHeaderFields(Map<String, List<String>> headers) {
        return this;
    }

    public HttpRequestTracker withStatusLine(String statusLine) {
        return this;
    }

    public HttpRequestTracker withResponseCode(int responseCode) {
        return this;
    }

    public HttpRequestTracker withException(Exception exception) {
        return this;
    }

    public void reportDone() {
    }
}
