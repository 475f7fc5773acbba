/*
 * Plain stand-in for the AppDynamics monitoring agent's own log: records nothing.
 */
package com.appdynamics.eumagent.runtime.logging;

public final class ADLog {

    private ADLog() {
    }

    public static void logAgentError(String message, Throwable throwable) {
    }
}
