package com.welsabex.android.joinrooms;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

/**
 * Binds the toolbar of the single-fragment layout; the subclasses' bindings extend this one and
 * add their fragment container.
 */
public class BaseSingleFragmentActivityWithToolbar_ViewBinding<T extends BaseSingleFragmentActivityWithToolbar> implements Unbinder {
  protected T target;

  public BaseSingleFragmentActivityWithToolbar_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.vToolbar = finder.findRequiredViewAsType(source, R.id.main_toolbar, "field 'vToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Unbinding twice is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vToolbar = null;

    this.target = null;
  }
}
