/*
 * Saves and restores the activity's mMessageId in a Bundle, under a key made of the class-name
 * prefix plus the field name. Restoring from a null Bundle does nothing and leaves the field as it
 * was.
 */
package com.welsabex.android.channels.messages;

import android.os.Bundle;

import icepick.Injector;

public class MessageInfoActivity$$Icepick<T extends MessageInfoActivity> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.welsabex.android.channels.messages.MessageInfoActivity$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mMessageId = H.getString(state, "mMessageId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mMessageId", target.mMessageId);
  }
}
