package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * A {@linkplain ViewBinder view binder} which adds resource and method bindings to a target
 * {@link BaseActivityWithToolbar BaseActivityWithToolbar}. Instances of this class are used internally by
 * ButterKnife and are not intended for use by application code.
 */
public final class BaseActivityWithToolbar_ViewBinder implements ViewBinder<BaseActivityWithToolbar> {
  /**
   * Creates the binding for the toolbar base, which calling code unbinds on teardown.
   */
  @Override
  public Unbinder bind(Finder finder, BaseActivityWithToolbar target, Object source) {
    return new BaseActivityWithToolbar_ViewBinding<>(target, finder, source);
  }
}
