/*
 * Each counter only grows. A state is read as one counter exceeding its partner, so a start and
 * the stop that follows cancel out.
 */
package com.welsabex.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities as they start, resume, pause and stop, so any class can ask whether
 * the app is on screen without holding an activity. Registered once in WelsaBexApp.onCreate.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, and updated on the main thread, where Android delivers lifecycle callbacks.
     */
    private static int sResumed;
    private static int sPaused;
    private static int sStarted;
    private static int sStopped;

    /**
     * True while at least one activity is between onStart and onStop. During a switch between two
     * screens the next one starts before the previous one stops, so this stays true.
     */
    public static boolean isApplicationVisible() {
        // Example: two starts and one stop give 2 > 1, visible; after the second stop, 2 > 2 is
        // false.
        return sStarted > sStopped;
    }

    /**
     * True while at least one activity is between onResume and onPause, i.e. the user can
     * interact with the app.
     */
    public static boolean isApplicationInForeground() {
        // Same pattern with resumes and pauses: one resume followed by one pause gives 1 > 1,
        // false.
        return sResumed > sPaused;
    }

    /**
     * Creation, saved state and destruction change no counter.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++sStarted;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++sResumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++sPaused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++sStopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
