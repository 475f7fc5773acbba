/*
 * Hands ButterKnife a binder for SharedFilesActivity. bind creates a
 * SharedFilesActivity_ViewBinding, which fills the activity's view fields and also serves as the
 * Unbinder that clears them.
 */
package com.welsabex.android.filebrowser;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SharedFilesActivity_ViewBinder implements ViewBinder<SharedFilesActivity> {
  @Override public Unbinder bind(Finder finder, SharedFilesActivity target, Object source) {
    return new SharedFilesActivity_ViewBinding<>(target, finder, source);
  }
}
