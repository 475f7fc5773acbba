/*
 * Callbacks that a WAMP remote call reports to: its start, its error or its result.
 */
package com.welsabex.android.api;

public interface OnWampCallListener {

    void onWampCallStart();

    void onWampCallError(Object object);

    void onWampCallResult(Object object);

}
