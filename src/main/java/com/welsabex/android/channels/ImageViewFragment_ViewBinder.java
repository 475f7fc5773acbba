/*
 * ButterKnife binder for ImageViewFragment: bind creates an ImageViewFragment_ViewBinding, which
 * assigns the fragment's view field.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ImageViewFragment_ViewBinder implements ViewBinder<ImageViewFragment> {
  @Override public Unbinder bind(Finder finder, ImageViewFragment target, Object source) {
    return new ImageViewFragment_ViewBinding<>(target, finder, source);
  }
}
