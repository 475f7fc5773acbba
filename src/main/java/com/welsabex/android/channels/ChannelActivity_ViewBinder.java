package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * A {@linkplain ViewBinder view binder} which adds resource and method bindings to a target
 * {@link ChannelActivity ChannelActivity}. Instances of this class are used internally by
 * ButterKnife and are not intended for use by application code.
 */
public final class ChannelActivity_ViewBinder implements ViewBinder<ChannelActivity> {
  /**
   * Entry point ButterKnife uses to bind ChannelActivity's views and clicks.
   */
  @Override
  public Unbinder bind(Finder finder, ChannelActivity target, Object source) {
    return new ChannelActivity_ViewBinding<>(target, finder, source);
  }
}
