/*
 * Lets ButterKnife bind ChannelListFragment by creating a ChannelListFragment_ViewBinding that
 * fills the fragment's view fields from the given source.
 */
package com.welsabex.android.mainactivity.channellist;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ChannelListFragment_ViewBinder implements ViewBinder<ChannelListFragment> {
  @Override
  public Unbinder bind(Finder finder, ChannelListFragment target, Object source) {
    return new ChannelListFragment_ViewBinding<>(target, finder, source);
  }
}
