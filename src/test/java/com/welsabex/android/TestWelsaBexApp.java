/*
 * Prepares each new Robolectric application by clearing process-wide singletons through reflection
 * before WelsaBexApp starts, then replacing any job queue left over after that start.
 */
package com.welsabex.android;

import android.os.Environment;

import androidx.core.content.FileProvider;

import com.birbit.android.jobqueue.JobManager;
import com.facebook.soloader.SoLoader;
import com.karumi.dexter.Dexter;
import com.welsabex.android.api.JobManagerWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as the JVM host (Robolectric) runs it: SoLoader looks up no native libraries, which the
 * JVM lacks, and Dexter, which keeps the first app it is given for the life of the process, is
 * handed this one (the host starts a new app per test in one process); everything else is
 * WelsaBexApp's own start.
 */
public class TestWelsaBexApp extends WelsaBexApp {

    @Override
    public void onCreate() {
        // Set before super.onCreate, so anything started there already sees test mode.
        SoLoader.setInTestMode();
        // The public directories (Pictures, Downloads) lie in external storage, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        try {
            // Reads private static fields, so if a library renames one, getDeclaredField throws
            // and the app start fails with IllegalStateException.
            Field dexter = Dexter.class.getDeclaredField("instance");
            dexter.setAccessible(true);
            dexter.set(null, null);
            // FileProvider keeps the roots it read for the first app's directories, and EventBus's
            // main-thread poster stays "busy" for good when a test ends with one of its messages
            // unrun: both start anew, as in a new process.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // With the default instance null, the next EventBus.getDefault call builds a new bus.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs after the resets, so the app's start works with the new instances.
        super.onCreate();
        renewJobQueue();
    }

    /**
     * JobManagerWrapper, too, makes its queue once per process, for the first app: that queue
     * hears only the first app's connection broadcasts, so a later test's jobs would wait for the
     * network for ever. Each app after the first gets a queue of its own, and the old one stops.
     */
    private static void renewJobQueue() {
        try {
            Field jobManager = JobManagerWrapper.class.getDeclaredField("mJobManager");
            jobManager.setAccessible(true);
            // A null field means no queue exists yet and nothing is replaced; otherwise the old
            // queue is stopped before the new wrapper is built.
            if (jobManager.get(null) != null) {
                ((JobManager) jobManager.get(null)).stop();
                Constructor<JobManagerWrapper> wrapper = JobManagerWrapper.class.getDeclaredConstructor();
                wrapper.setAccessible(true);
                // The new instance is dropped, and only the act of constructing it matters here.
                wrapper.newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
