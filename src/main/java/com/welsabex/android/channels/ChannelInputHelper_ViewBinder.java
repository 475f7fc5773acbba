/*
 * Connects ButterKnife binding to ChannelInputHelper: each bind call creates a
 * ChannelInputHelper_ViewBinding for the given target and source.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ChannelInputHelper_ViewBinder implements ViewBinder<ChannelInputHelper> {
  @Override public Unbinder bind(Finder finder, ChannelInputHelper target, Object source) {
    return new ChannelInputHelper_ViewBinding<>(target, finder, source);
  }
}
