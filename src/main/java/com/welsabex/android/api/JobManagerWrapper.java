/*
 * Holds the app's single background job queue, built once when the holder class first loads.
 * Callers use the static addJobInBackground and start, which reach the queue through the private
 * singleton. Each job the queue runs must be a BaseJob, because the injector casts it before
 * Dagger injection. Library log output goes to CLog under the JOBS tag.
 */
package com.welsabex.android.api;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.JobQueueNetworkUtilImpl;
import com.welsabex.android.channels.messages.scheduling.BaseJob;
import com.welsabex.android.utils.CLog;

public class JobManagerWrapper {

    private static class InstanceHolder {
        public final static JobManagerWrapper instance = new JobManagerWrapper();
    }

    private static JobManagerWrapper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Pool limits: one to three consumers, roughly one more consumer for every three queued jobs,
     * and idle consumers kept for 2 * 60 = 120 seconds.
     */
    private static final int MIN_CONSUMER_COUNT = 1;
    private static final int MAX_CONSUMER_COUNT = 3;
    private static final int LOAD_FACTOR = 3;
    private static final int KEEP_ALIVE_INTERVAL = 2 * 60;

    /**
     * Static, but set by the private constructor, so it is null until getInstance has run once;
     * both static methods reach it through getInstance.
     */
    private static JobManager mJobManager;

    private JobManagerWrapper() {

        CustomLogger customLogger = new CustomLogger() {
            private static final String TAG = "JOBS";

            @Override
            public boolean isDebugEnabled() {
                // Tells the library that debug logging is disabled.
                return false;
            }

            @Override
            public void d(String string, Object... args) {
                CLog.d(TAG, String.format(string, args));
            }

            @Override
            public void e(Throwable t, String string, Object... args) {
                CLog.e(TAG, String.format(string, args), t);
            }

            @Override
            public void e(String string, Object... args) {
                CLog.e(TAG, String.format(string, args));
            }

            @Override
            public void v(String string, Object... args) {
                CLog.v(TAG, String.format(string, args));
            }
        };

        Configuration configuration;
        configuration = new Configuration.Builder(WelsaBexApp.getInstance())
                .customLogger(customLogger)
                .minConsumerCount(MIN_CONSUMER_COUNT)//always keep at least one consumer alive
                .injector((job) -> {
                    // Injector used for Dagger 2
                    WelsaBexApp.getInstance().getAppComponent().inject((BaseJob) job);
                })
                .maxConsumerCount(MAX_CONSUMER_COUNT)//up to 3 consumers at a time
                .loadFactor(LOAD_FACTOR)//3 jobs per consumer
                .consumerKeepAlive(KEEP_ALIVE_INTERVAL)
                .networkUtil(new JobQueueNetworkUtilImpl(WelsaBexApp.getInstance()))
                .build();
        mJobManager = new JobManager(configuration);
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    public static void addJobInBackground(Job job) {
        getInstance().getJobManager().addJobInBackground(job);
    }

    public static void start() {
        getInstance().getJobManager().start();
    }

}
