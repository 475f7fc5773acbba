/*
 * Connects the fragment's vRecyclerView field to the view with id recycler_view when the binding
 * is constructed, and sets it back to null on unbind. The binding keeps a reference to the
 * fragment until unbind runs, and unbind may run only once.
 */
package com.welsabex.android.channels.channeldetails;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

/**
 * Binds the one list of the channel details layout: the header rows and the members.
 */
public class ChannelDetailsFragment_ViewBinding<T extends ChannelDetailsFragment> implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  protected T target;

  public ChannelDetailsFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Throws if the layout has no view with this id or it is not a RecyclerView.
    target.vRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view, "field 'vRecyclerView'", RecyclerView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vRecyclerView = null;

    this.target = null;
  }
}
