/*
 * Supplies the job queue library with connectivity state, counting the app as connected only when
 * the device has an active connected network and WelsaBexAPI also reports a link to its servers.
 * The constructor registers a receiver on the application context for the app's own
 * CONNECTION_STATUS_CHANGE broadcast. Each such broadcast recomputes the status and pushes it to
 * the listener stored by setListener. Broadcasts that arrive before setListener has run are
 * dropped, so the queue hears of changes only after a listener is set.
 */
package com.welsabex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.birbit.android.jobqueue.network.NetworkEventProvider;
import com.birbit.android.jobqueue.network.NetworkUtil;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.utils.CLog;

public class JobQueueNetworkUtilImpl implements NetworkUtil, NetworkEventProvider {

    private static final String TAG = JobQueueNetworkUtilImpl.class.getSimpleName();
    public static final String CONNECTION_STATUS_CHANGE = "com.welsabex.android.CONNECTION_STATUS_CHANGE";

    private Listener networkEventProviderListener;

    public JobQueueNetworkUtilImpl(Context context) {
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast received with no listener is ignored and nothing is kept for later
                // delivery.
                if (networkEventProviderListener == null) {
                    return;
                }

                boolean isConnected = isConnected(context);
                CLog.i(TAG, "onReceive - isConnected ? " + isConnected);

                // The status is recomputed here rather than read from the intent, so the listener
                // gets the state as it is at delivery time.
                networkEventProviderListener.onNetworkChange(getNetworkStatus(context));
            }
        }, new IntentFilter(CONNECTION_STATUS_CHANGE));
    }

    private boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // The device's network being connected is not enough; the app must also report a
        // connection to the WelsaBex servers.
        return (activeNetwork != null && activeNetwork.isConnected()
                && WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());
    }

    @Override
    public void setListener(Listener listener) {
        this.networkEventProviderListener = listener;
    }

    @Override
    public int getNetworkStatus(Context context) {
        boolean isConnected = isConnected(context);
        // Only two values are ever returned: 2 when isConnected holds and 0 otherwise.
        return isConnected ? 2 : 0;
    }
}
