/*
 * Plain stand-in for Firebase Cloud Messaging's receiving service: a push reaches the service as
 * an Intent whose extras are the message (see RemoteMessage), started by the host in place of
 * Google's servers. As with FCM, onMessageReceived runs on a background thread, one message
 * at a time.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only onMessageReceived is offered; Firebase's service also calls onNewToken, onDeletedMessages
 * and onMessageSent, which this stub neither defines nor calls.
 */
public class FirebaseMessagingService extends Service {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Called on a background thread for each message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras != null) {
                    onMessageReceived(new RemoteMessage(extras));
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
