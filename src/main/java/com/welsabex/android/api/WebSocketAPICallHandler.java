/*
 * Turns each websocket call outcome into a typed EventResponse and delivers it. onResult parses
 * the raw result with the shared Gson parser into responseClass, creates a fresh
 * eventResponseClass instance by reflection, and hands it to responseAction on the main thread and
 * to the default EventBus when a tag is set. onError builds the same kind of event holding the
 * error text and the recovery runnable. onCancelOrFail only logs.
 */
package com.welsabex.android.api;

import android.os.Handler;
import android.os.Looper;

import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.utils.CLog;

import de.greenrobot.event.EventBus;
import de.tavendo.autobahn.WebSocketConnection;

/**
 * Receive messages over the websocket.
 *
 */

public class WebSocketAPICallHandler<T> implements WebSocketConnection.CallHandler {
    private String TAG = getClass().getSimpleName();
    private EventResponse.IEventResponse<T> responseAction;
    private Class<T> responseClass;
    /**
     * Must have a public no-argument constructor, because newInstance is used; otherwise the
     * exception is caught and nothing is delivered.
     */
    private Class<? extends EventResponse<T>> eventResponseClass;
    /**
     * When null, nothing goes to the EventBus and only responseAction hears of the result.
     */
    private String tag;
    /**
     * Attached only to error events, so receivers can retry.
     */
    private Runnable recoveryRunnable;

    public WebSocketAPICallHandler(Class<? extends EventResponse<T>> eventResponseClass, Class<T> responseClass,
                                   EventResponse.IEventResponse<T> responseAction, String tag,
                                   Runnable recoveryRunnable) {
        this.eventResponseClass = eventResponseClass;
        this.responseAction = responseAction;
        this.responseClass = responseClass;
        this.tag = tag;
        this.recoveryRunnable = recoveryRunnable;

    }

    @Override
    public void onResult(Object o) {
        try {
            // A parse failure drops into the catch, so neither receiver is notified.
            T response = WelsaBexAPI.getInstance().mGsonParser.fromJson(o.toString(), responseClass);
            EventResponse<T> eventResponse = eventResponseClass.newInstance().setResponse(response).setEventTag(tag);
            // Posting to the main looper makes the callback run on the UI thread, whatever thread
            // the socket uses.
            if (responseAction != null)
                new Handler(Looper.getMainLooper()).post(() -> responseAction.onResponse(eventResponse));
            if (tag != null)
                EventBus.getDefault().post(eventResponse);
            if (response != null)
                CLog.e(TAG, responseClass.getSimpleName() + " OnResult: " + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String s, String s1) {
        try {
            // Through setError(t, s1) the server error type is cleared, so getServerErrorMessage
            // returns s1 unfiltered.
            Throwable t = new Throwable(s1);
            CLog.e("WS", "erroruri: " + s + " errordesc:" + s1);
            EventResponse<T> eventResponse = eventResponseClass.newInstance().setError(t, s1).setEventTag(tag).setRecoveryRunnable(recoveryRunnable);
            if (responseAction != null)
                new Handler(Looper.getMainLooper()).post(() -> responseAction.onResponse(eventResponse));
            if (tag != null)
                EventBus.getDefault().post(eventResponse);
            CLog.e(TAG, responseClass.getSimpleName() + " OnError: " + s1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelOrFail() {
        // No event is built here, so waiting receivers get nothing.
        CLog.e(TAG, responseClass.getSimpleName() + " OnCancelOrFail.");
    }
}
