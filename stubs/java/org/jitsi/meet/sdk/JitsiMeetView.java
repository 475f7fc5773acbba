/*
 * Plain stand-in for the Jitsi Meet video-call SDK's conference view: an empty FrameLayout with
 * no audio or video. Joining and leaving only report the conference events to the listener, on
 * the main thread after the call returns, as the SDK does; the data of each event holds the
 * conference's "url" (the room of its options).
 */
package org.jitsi.meet.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class JitsiMeetView extends FrameLayout {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private JitsiMeetViewListener mListener;
    /**
     * The room of the conference joined, null when in none.
     */
    private String mRoom;

    public JitsiMeetView(Context context) {
        super(context);
    }

    public void setListener(JitsiMeetViewListener listener) {
        mListener = listener;
    }

    /**
     * Joins the conference of options, leaving any other first.
     */
    public void join(JitsiMeetConferenceOptions options) {
        leave();
        mRoom = options.getRoom();
        final Map<String, Object> data = eventData();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConferenceWillJoin(data);
                    mListener.onConferenceJoined(data);
                }
            }
        });
    }

    /**
     * Leaves the conference, if in one.
     */
    public void leave() {
        if (mRoom == null) {
            return;
        }
        final Map<String, Object> data = eventData();
        mRoom = null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConferenceTerminated(data);
                }
            }
        });
    }

    /**
     * Drops the listener and any event not yet delivered; the view is not used again.
     */
    public void dispose() {
        mListener = null;
        mRoom = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private Map<String, Object> eventData() {
        Map<String, Object> data = new HashMap<>();
        data.put("url", mRoom);
        return data;
    }
}
