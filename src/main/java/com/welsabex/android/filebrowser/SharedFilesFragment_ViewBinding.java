/*
 * Finds the fragment's recycler view and blank-state layout by id when constructed, and sets both
 * fields to null again on unbind.
 */
package com.welsabex.android.filebrowser;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

public class SharedFilesFragment_ViewBinding<T extends SharedFilesFragment> implements Unbinder {
  protected T target;

  public SharedFilesFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredView and findRequiredViewAsType throw if the id is missing from source, so the
    // layout must contain both views.
    target.vRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view, "field 'vRecyclerView'", RecyclerView.class);
    target.vBlankStateLayout = finder.findRequiredView(source, R.id.blank_state_layout, "field 'vBlankStateLayout'");
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vRecyclerView = null;
    target.vBlankStateLayout = null;

    this.target = null;
  }
}
