/*
 * Hands a fragment and a view source to RoomDialogFragment_ViewBinding, whose constructor fills
 * the fragment's view fields.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class RoomDialogFragment_ViewBinder implements ViewBinder<RoomDialogFragment> {
  @Override public Unbinder bind(Finder finder, RoomDialogFragment target, Object source) {
    return new RoomDialogFragment_ViewBinding<>(target, finder, source);
  }
}
