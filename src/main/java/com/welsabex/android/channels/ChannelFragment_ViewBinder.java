/*
 * Connects ButterKnife binding to ChannelFragment: each bind call returns a new
 * ChannelFragment_ViewBinding that fills the fragment's view fields.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ChannelFragment_ViewBinder implements ViewBinder<ChannelFragment> {
  @Override public Unbinder bind(Finder finder, ChannelFragment target, Object source) {
    return new ChannelFragment_ViewBinding<>(target, finder, source);
  }
}
