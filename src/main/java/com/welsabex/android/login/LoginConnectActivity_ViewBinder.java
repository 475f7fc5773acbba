/*
 * Creates the ButterKnife binding object that connects a LoginConnectActivity target to its views
 * from the given source.
 */
package com.welsabex.android.login;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class LoginConnectActivity_ViewBinder implements ViewBinder<LoginConnectActivity> {
  @Override
  public Unbinder bind(Finder finder, LoginConnectActivity target, Object source) {
    return new LoginConnectActivity_ViewBinding<>(target, finder, source);
  }
}
