/*
 * Hands ButterKnife a MessageInfoActivity_ViewBinding for the given activity; that object does the
 * view lookup and later the unbinding.
 */
package com.welsabex.android.channels.messages;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MessageInfoActivity_ViewBinder implements ViewBinder<MessageInfoActivity> {
  @Override
  public Unbinder bind(Finder finder, MessageInfoActivity target, Object source) {
    return new MessageInfoActivity_ViewBinding<>(target, finder, source);
  }
}
