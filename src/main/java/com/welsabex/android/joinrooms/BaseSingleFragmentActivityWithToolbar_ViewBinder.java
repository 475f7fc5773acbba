/*
 * Gives ButterKnife a binding for any target typed as this base activity. The Unbinder it returns
 * is the ViewBinding built from the same finder, target and source.
 */
package com.welsabex.android.joinrooms;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds a subclass that has no binder of its own; ButterKnife falls back to the nearest
 * superclass binder.
 */
public final class BaseSingleFragmentActivityWithToolbar_ViewBinder implements ViewBinder<BaseSingleFragmentActivityWithToolbar> {
  @Override
  public Unbinder bind(Finder finder, BaseSingleFragmentActivityWithToolbar target, Object source) {
    return new BaseSingleFragmentActivityWithToolbar_ViewBinding<>(target, finder, source);
  }
}
