/*
 * Does no binding work of its own: the constructor only forwards target, finder and source, so
 * everything bound here is bound by BaseActivityWithToolbar_ViewBinding.
 */
package com.welsabex.android.joinrooms;

import butterknife.internal.Finder;

import com.welsabex.android.channels.BaseActivityWithToolbar_ViewBinding;

/**
 * Binds the toolbar of the single-fragment layout; the subclasses' bindings extend this one and
 * add their fragment container.
 */
public class BaseSingleFragmentActivityWithToolbar_ViewBinding<T extends BaseSingleFragmentActivityWithToolbar> extends BaseActivityWithToolbar_ViewBinding<T> {

  public BaseSingleFragmentActivityWithToolbar_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);
  }
}
