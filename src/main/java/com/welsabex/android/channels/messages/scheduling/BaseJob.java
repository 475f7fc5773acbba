/*
 * Abstract job-queue base giving each subclass a field-injected MessagesDataSource; the
 * package-private constructor limits subclasses to this package.
 */
package com.welsabex.android.channels.messages.scheduling;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.welsabex.android.channels.messages.db.MessagesDataSource;

import javax.inject.Inject;

public abstract class BaseJob extends Job {
    @Inject
    MessagesDataSource mMessagesDataSource;

    BaseJob(Params params) {
        super(params);
    }

}
