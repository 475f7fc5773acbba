/*
 * Turns ButterKnife's bind call into a SharedFilesFragment_ViewBinding, which finds the fragment's
 * views in source and is returned as the Unbinder.
 */
package com.welsabex.android.filebrowser;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SharedFilesFragment_ViewBinder
    implements ViewBinder<SharedFilesFragment> {
  @Override
  public Unbinder bind(Finder finder, SharedFilesFragment target, Object source) {
    return new SharedFilesFragment_ViewBinding<>(target, finder, source);
  }
}
