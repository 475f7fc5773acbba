/*
 * Plain stand-in for the AppDynamics monitoring agent's OkHttp 3 hooks, shaped like the OkHttp
 * (version 2) hooks beside it in src/main/java: adds the agent's correlation headers (none, from
 * the stand-in ServerCorrelationHeaders) to a request about to be built.
 */
package com.appdynamics.eumagent.runtime.networkrequests;

import com.appdynamics.eumagent.runtime.ServerCorrelationHeaders;
import com.appdynamics.eumagent.runtime.logging.ADLog;

import java.util.List;
import java.util.Map;

public class OkHttp3 {

    public static class Request {
        public static class Builder {
            /**
             * Runs before okhttp3's Request.Builder.build().
             */
            public static class build {
                /* Add correlation headers right before we build the request. */
                public static Object Enter(Object targetInput) {
                    try {
                        okhttp3.Request.Builder target = (okhttp3.Request.Builder) targetInput;
                        Map<String, List<String>> headers = ServerCorrelationHeaders.generate();
                        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                            for (String value : header.getValue()) {
                                target.header(header.getKey(), value);
                            }
                        }
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to add correlation headers.", t);
                    }
                    return null;
                }
            }
        }
    }
}
