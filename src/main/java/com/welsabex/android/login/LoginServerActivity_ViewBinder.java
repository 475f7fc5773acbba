/*
 * Implements ButterKnife's ViewBinder for LoginServerActivity: bind passes target, finder and
 * source to a new LoginServerActivity_ViewBinding and returns it as the Unbinder.
 */
package com.welsabex.android.login;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class LoginServerActivity_ViewBinder implements ViewBinder<com.welsabex.android.login.LoginServerActivity> {
  @Override
  public Unbinder bind(Finder finder, com.welsabex.android.login.LoginServerActivity target,
      Object source) {
    return new LoginServerActivity_ViewBinding<>(target, finder, source);
  }
}
