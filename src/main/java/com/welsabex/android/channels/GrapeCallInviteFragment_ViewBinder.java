/*
 * Creates a GrapeCallInviteFragment_ViewBinding for the fragment; that object binds its views and
 * click handlers and is returned as the Unbinder that releases them.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class GrapeCallInviteFragment_ViewBinder implements ViewBinder<GrapeCallInviteFragment> {
  @Override public Unbinder bind(Finder finder, GrapeCallInviteFragment target, Object source) {
    return new GrapeCallInviteFragment_ViewBinding<>(target, finder, source);
  }
}
