/*
 * Saves and restores the fragment's mChannelId in a Bundle under a key prefixed by the helper's
 * string, so the channel id survives the fragment being recreated.
 */
package com.welsabex.android.channels;

import android.os.Bundle;

import icepick.Injector;

public class GrapeCallInviteFragment$$Icepick<T extends GrapeCallInviteFragment>
        extends Injector.Object<T> {
    private static final Injector.Helper H = new Injector.Helper(
            "com.welsabex.android.channels.GrapeCallInviteFragment$$Icepick.");

    public void restore(T target, Bundle state) {
        // With no saved state, mChannelId keeps its current value.
        if (state == null) return;
        target.mChannelId = H.getInt(state, "mChannelId");
        super.restore(target, state);
    }

    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putInt(state, "mChannelId", target.mChannelId);
    }

}
