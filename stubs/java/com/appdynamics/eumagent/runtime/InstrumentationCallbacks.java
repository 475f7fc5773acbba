/*
 * Plain stand-in for the AppDynamics monitoring agent's instrumentation callbacks: records
 * nothing, but still sets every listener it is handed on its view, so the app's taps and focus
 * changes work.
 */
package com.appdynamics.eumagent.runtime;

import android.view.View;

import java.net.HttpURLConnection;

public final class InstrumentationCallbacks {

    private InstrumentationCallbacks() {
    }

    /**
     * Sets listener (null clears it) on view.
     */
    public static void setOnClickListenerCalled(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    /**
     * Sets listener (null clears it) on view.
     */
    public static void setOnFocusChangeListenerCalled(View view, View.OnFocusChangeListener listener) {
        view.setOnFocusChangeListener(listener);
    }

    /**
     * Called at the start of a fragment's onStart; nothing is recorded.
     */
    public static void onStartCalled(Object fragment) {
    }

    /**
     * Called at the start of a fragment's onStop; nothing is recorded.
     */
    public static void onStopCalled(Object fragment) {
    }

    /**
     * Called before a connection sends its request; nothing is recorded.
     */
    public static void requestAboutToBeSent(HttpURLConnection connection) {
    }

    /**
     * Called once a connection's response has been read; nothing is recorded.
     */
    public static void requestHarvestable(HttpURLConnection connection) {
    }
}
