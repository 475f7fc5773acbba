/*
 * Hands an activity and a view source to UserProfileActivity_ViewBinding, whose constructor fills
 * the activity's view fields.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserProfileActivity_ViewBinder implements ViewBinder<UserProfileActivity> {
  @Override public Unbinder bind(Finder finder, UserProfileActivity target, Object source) {
    return new UserProfileActivity_ViewBinding<>(target, finder, source);
  }
}
