/*
 * Gives ButterKnife the factory it calls to bind this fragment; each call creates a new
 * UserProfileFragment_ViewBinding, which does the lookups.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserProfileFragment_ViewBinder implements ViewBinder<UserProfileFragment> {
  @Override public Unbinder bind(Finder finder, UserProfileFragment target, Object source) {
    return new UserProfileFragment_ViewBinding<>(target, finder, source);
  }
}
