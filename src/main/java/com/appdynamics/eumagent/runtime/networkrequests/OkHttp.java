/*
 * Hooks into OkHttp so that each HTTP call is reported through an HttpRequestTracker.
 * Call.getResponse.Enter starts a tracker from the request URL, keeps it in a per-thread slot and
 * returns it, and that return value comes back to Exit or ThrowMe as enterResponse.
 * Request.Builder.build.Enter adds correlation headers to the builder, and build.Exit uses the
 * per-thread slot to give the tracker the built request's headers. Exit records the status and
 * response headers, ThrowMe records the exception, and each path ends with reportDone. Every
 * handler catches Throwable and logs it, so agent failures never reach the app's call.
 */
package com.appdynamics.eumagent.runtime.networkrequests;

import com.appdynamics.eumagent.runtime.HttpRequestTracker;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.appdynamics.eumagent.runtime.ServerCorrelationHeaders;
import com.appdynamics.eumagent.runtime.logging.ADLog;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instruments OkHttp.
 */
public class OkHttp {

    public static class Request {
        public static class Builder {
            /**
             * Enter and Exit here act on a com.squareup.okhttp.Request.Builder and on the Request
             * it builds.
             */
            public static class build {
                /* Add correlation headers right before we build the request. */
                public static Object Enter(Object targetInput) {
                    try {
                        com.squareup.okhttp.Request.Builder target = (com.squareup.okhttp.Request.Builder) targetInput;
                        // add app's correlation header to existing set of headers
                        Map<String, List<String>> headers = ServerCorrelationHeaders.generate();
                        // Builder.header() replaces any earlier value with the same name, so if a
                        // key has several values only the last one stays on the builder.
                        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                            for (String value : header.getValue()) {
                                target.header(header.getKey(), value);
                            }
                        }
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to add correlation headers.", t);
                    }
                    // Exit does not take a tracker from here; it reads the per-thread slot
                    // instead.
                    return null;
                }

                public static void Exit(Object targetInput, Object request, Object returnValue) {
                    try {
                        HttpRequestTracker tracker = threadLocalTracker.get();
                        // The slot holds a tracker only between getResponse.Enter and its Exit or
                        // ThrowMe on this thread; outside that window there is nothing to update.
                        if (tracker == null) return;
                        tracker.withRequestHeaderFields(getHeaders((com.squareup.okhttp.Request) request));
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to add request headers.", t);
                    }
                }
            }
        }
    }

    public static class Call {
        public static class getResponse {

            public static Object Enter(Object targetInput, Object requestInput, boolean forWebSocket) {
                HttpRequestTracker tracker = null;
                com.squareup.okhttp.Request request = null;
                try {
                    request = (com.squareup.okhttp.Request) requestInput;
                    URL url = request.url();
                    // With no URL no tracker is made, so Enter returns null and both Exit and
                    // ThrowMe return at once.
                    if (url != null) {
                        tracker = Instrumentation.beginHttpRequest(url);
                        tracker.withInstrumentationSource(OKHTTP_INSTRUMENTATION_SOURCE);
                    }
                } catch (Throwable t) {
                    ADLog.logAgentError("Failed to obtain URL to create tracker.", t);
                }

                if (tracker != null) {
                    try {
                        // The tracker is stored before the headers are read, so a later build.Exit
                        // on this thread can find it even if reading the headers fails.
                        threadLocalTracker.set(tracker);

                        // grab the headers
                        Map<String, List<String>> headers = getHeaders(request);
                        tracker.withRequestHeaderFields(headers);
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to transfer headers to tracker.", t);
                    }
                }

                return tracker;
            }

            public static void Exit(Object targetInput, Object responseInput, Object enterResponse, Object requestInput, boolean forWebSocket) {
                try {
                    HttpRequestTracker tracker = (HttpRequestTracker) enterResponse;
                    if (tracker == null) return;

                    // The slot is cleared before the null-response check, so a missing response
                    // still leaves no stale tracker; that tracker just never gets reportDone.
                    threadLocalTracker.remove();
                    if (responseInput == null) return;

                    // process response and report completion of request
                    com.squareup.okhttp.Request request = (com.squareup.okhttp.Request) requestInput;
                    Response response = (Response) responseInput;

                    // get the response code
                    int responseCode = response.code();
                    String errorMessage = null;
                    // Only codes of 400 and up keep the reason phrase: a 404 gets
                    // response.message() as its status line, while a 200 gets null.
                    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        errorMessage = response.message();
                    }
                    tracker.withStatusLine(errorMessage).withResponseCode(responseCode);

                    // response fields
                    Map<String, List<String>> responseHeaders = getHeaders(response);
                    tracker.withResponseHeaderFields(responseHeaders).reportDone();
                } catch (Throwable t) {
                    ADLog.logAgentError("Failed to collect response data.", t);
                }

            }

            public static void ThrowMe(Object targetInput, Object enterResponse, IOException e) {
                try {
                    HttpRequestTracker tracker = (HttpRequestTracker) enterResponse;
                    if (tracker == null) return;

                    // A failed call still ends its tracker, with the IOException in place of
                    // response data.
                    tracker.withException(e).reportDone();
                    threadLocalTracker.remove();
                } catch (Throwable t) {
                    ADLog.logAgentError("Failed to report exception.", t);
                }
            }
        }
    }

    private static Map<String, List<String>> getHeaders(Response response) {
        return headersToMultiMap(response.headers());
    }

    private static Map<String, List<String>> getHeaders(com.squareup.okhttp.Request request) {
        return headersToMultiMap(request.headers());
    }

    /**
     * Each header name maps to the list of all its values, so repeated headers are kept; no
     * headers give an empty map.
     */
    private static Map<String, List<String>> headersToMultiMap(Headers headers) {
        Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
        for (String key : headers.names()) {
            headerMap.put(key, headers.values(key));
        }

        return headerMap;
    }

    public static final String OKHTTP_INSTRUMENTATION_SOURCE = "AppDynamics.OkHttpClient";

    /**
     * One slot per thread, so calls running on different threads never see each other's tracker.
     */
    private static final ThreadLocal<HttpRequestTracker> threadLocalTracker;

    static {
        threadLocalTracker = new ThreadLocal<HttpRequestTracker>();
    }
}
