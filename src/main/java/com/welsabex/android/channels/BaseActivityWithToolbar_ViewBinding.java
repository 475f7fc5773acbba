package com.welsabex.android.channels;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

/**
 * Binds the toolbar that setupToolbarWithBackIcon sets up; subclass bindings call this first.
 */
public class BaseActivityWithToolbar_ViewBinding<T extends BaseActivityWithToolbar> implements Unbinder {
  protected T target;

  public BaseActivityWithToolbar_ViewBinding(T target, Finder finder, Object source) {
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
