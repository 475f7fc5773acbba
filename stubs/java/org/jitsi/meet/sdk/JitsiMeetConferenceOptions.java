/*
 * Plain stand-in for the Jitsi Meet video-call SDK: the options of a conference to join. It is
 * Parcelable, so it can travel in an Intent.
 */
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class JitsiMeetConferenceOptions implements Parcelable {

    private String mRoom;
    private String mSubject;
    private boolean mAudioMuted;
    private boolean mVideoMuted;
    private boolean mWelcomePageEnabled;
    /**
     * Feature flags by name, e.g. "chat.enabled".
     */
    private Bundle mFeatureFlags = new Bundle();

    private JitsiMeetConferenceOptions() {
    }

    /**
     * The room: a name or the full URL of the conference.
     */
    public String getRoom() {
        return mRoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRoom);
        dest.writeString(mSubject);
        dest.writeInt(mAudioMuted ? 1 : 0);
        dest.writeInt(mVideoMuted ? 1 : 0);
        dest.writeInt(mWelcomePageEnabled ? 1 : 0);
        dest.writeBundle(mFeatureFlags);
    }

    public static final Creator<JitsiMeetConferenceOptions> CREATOR = new Creator<JitsiMeetConferenceOptions>() {
        @Override
        public JitsiMeetConferenceOptions createFromParcel(Parcel in) {
            JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();
            options.mRoom = in.readString();
            options.mSubject = in.readString();
            options.mAudioMuted = in.readInt() == 1;
            options.mVideoMuted = in.readInt() == 1;
            options.mWelcomePageEnabled = in.readInt() == 1;
            options.mFeatureFlags = in.readBundle(JitsiMeetConferenceOptions.class.getClassLoader());
            return options;
        }

        @Override
        public JitsiMeetConferenceOptions[] newArray(int size) {
            return new JitsiMeetConferenceOptions[size];
        }
    };

    /**
     * Collects the options, each setter returning the builder.
     */
    public static class Builder {
        private final JitsiMeetConferenceOptions mOptions = new JitsiMeetConferenceOptions();

        public Builder setRoom(String room) {
            mOptions.mRoom = room;
            return this;
        }

        public Builder setSubject(String subject) {
            mOptions.mSubject = subject;
            return this;
        }

        public Builder setAudioMuted(boolean audioMuted) {
            mOptions.mAudioMuted = audioMuted;
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            mOptions.mVideoMuted = videoMuted;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            mOptions.mWelcomePageEnabled = enabled;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            mOptions.mFeatureFlags.putBoolean(flag, value);
            return this;
        }

        /**
         * The options as set so far; the builder must not be used after this.
         */
        public JitsiMeetConferenceOptions build() {
            return mOptions;
        }
    }
}
