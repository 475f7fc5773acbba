/*
 * Saves and restores SharedFilesDetailActivity's channel id, file JSON string and cache flag
 * through an instance-state Bundle, using the Icepick helper H. save calls the parent injector
 * before writing the three fields, and restore reads them before calling the parent. Both sides
 * must use the same keys.
 */
package com.welsabex.android.filebrowser;

import android.os.Bundle;

import icepick.Injector;

public class SharedFilesDetailActivity$$Icepick<T extends com.welsabex.android.filebrowser.SharedFilesDetailActivity> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.welsabex.android.filebrowser.SharedFilesDetailActivity$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    // No saved state means a fresh start, so the fields keep their current values.
    if (state == null) {
      return;
    }

    target.mChannelId = H.getInt(state, "mChannelId");
    target.mFileGson = H.getString(state, "mFileGson");
    target.mInCache = H.getBoolean(state, "mInCache");

    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);

    H.putInt(state, "mChannelId", target.mChannelId);
    H.putString(state, "mFileGson", target.mFileGson);
    H.putBoolean(state, "mInCache", target.mInCache);
  }

}
