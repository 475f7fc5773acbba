/*
 * Links ChannelDetailsActivity to ButterKnife: bind returns a new
 * ChannelDetailsActivity_ViewBinding, which does the view lookups and later serves as the
 * Unbinder.
 */
package com.welsabex.android.channels.channeldetails;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ChannelDetailsActivity_ViewBinder implements ViewBinder<ChannelDetailsActivity> {
  @Override public Unbinder bind(Finder finder, ChannelDetailsActivity target, Object source) {
    return new ChannelDetailsActivity_ViewBinding<>(target, finder, source);
  }
}
