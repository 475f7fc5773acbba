/*
 * Gives ButterKnife the binder for SharedFilesDetailActivity. bind returns a
 * SharedFilesDetailActivity_ViewBinding, which sets the view fields and clears them again when
 * unbound.
 */
package com.welsabex.android.filebrowser;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SharedFilesDetailActivity_ViewBinder implements ViewBinder<SharedFilesDetailActivity> {
  @Override public Unbinder bind(Finder finder, SharedFilesDetailActivity target, Object source) {
    return new SharedFilesDetailActivity_ViewBinding<>(target, finder, source);
  }
}
