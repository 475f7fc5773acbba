/*
 * Saves and restores UserProfileActivity's mUserId in a Bundle, under a key prefixed with this
 * class's name, so the id outlives activity recreation.
 */
package com.welsabex.android.channels;

import android.os.Bundle;

import icepick.Injector;

public class UserProfileActivity$$Icepick<T extends UserProfileActivity> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.welsabex.android.channels.UserProfileActivity$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null state means a fresh start, so nothing is restored, not even superclass fields.
    if (state == null) return;
    target.mUserId = H.getInt(state, "mUserId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mUserId", target.mUserId);
  }

}
