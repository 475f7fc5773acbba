/*
 * Connects view binding to the activity by building a ShareWithChannelActivity_ViewBinding, which
 * looks up and assigns the views right away.
 */
package com.welsabex.android;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ShareWithChannelActivity_ViewBinder implements ViewBinder<ShareWithChannelActivity> {
  @Override
  public Unbinder bind(Finder finder, ShareWithChannelActivity target, Object source) {
    return new ShareWithChannelActivity_ViewBinding<>(target, finder, source);
  }
}
