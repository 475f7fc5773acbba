/*
 * Provides one reusable Transformer, applied with compose, that runs the subscription work on the
 * IO pool and hands its emissions to the Android main thread.
 */
package com.welsabex.android.utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shared RxJava plumbing.
 */
public class RxUtils {

    private RxUtils() {
        throw new AssertionError();
    }

    /**
     * Runs the upstream work on the IO scheduler and delivers its results on the main thread, so
     * a network or database call never blocks the UI and its subscriber may touch views.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        // subscribeOn takes effect wherever it sits in the chain, while observeOn moves only the
        // steps that follow it.
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
