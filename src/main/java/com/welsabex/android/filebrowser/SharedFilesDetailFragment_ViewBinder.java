/*
 * Connects the binding library to the fragment: each bind call creates a binding object that looks
 * up the fragment's views from the given source and returns it as the Unbinder.
 */
package com.welsabex.android.filebrowser;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SharedFilesDetailFragment_ViewBinder implements ViewBinder<SharedFilesDetailFragment> {
  @Override
  public Unbinder bind(Finder finder, SharedFilesDetailFragment target, Object source) {
    return new SharedFilesDetailFragment_ViewBinding<>(target, finder, source);
  }
}
