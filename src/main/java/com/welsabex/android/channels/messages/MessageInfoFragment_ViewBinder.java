/*
 * Hands ButterKnife a MessageInfoFragment_ViewBinding for the given fragment and source view,
 * returned as the Unbinder.
 */
package com.welsabex.android.channels.messages;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MessageInfoFragment_ViewBinder implements ViewBinder<MessageInfoFragment> {
  @Override
  public Unbinder bind(Finder finder, MessageInfoFragment target, Object source) {
    return new MessageInfoFragment_ViewBinding<>(target, finder, source);
  }
}
