/*
 * Links ChannelDetailsFragment to ButterKnife: bind builds a ChannelDetailsFragment_ViewBinding
 * for the fragment and its view source and returns it as the Unbinder.
 */
package com.welsabex.android.channels.channeldetails;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ChannelDetailsFragment_ViewBinder implements ViewBinder<ChannelDetailsFragment> {
  @Override public Unbinder bind(Finder finder, ChannelDetailsFragment target, Object source) {
    return new ChannelDetailsFragment_ViewBinding<>(target, finder, source);
  }
}
