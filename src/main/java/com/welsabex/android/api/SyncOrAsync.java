/*
 * Chooses whether an operation runs synchronously or asynchronously.
 */
package com.welsabex.android.api;

public enum SyncOrAsync {
    SYNC,

    /**
     * asynchronous
     */
    ASYNC
}
