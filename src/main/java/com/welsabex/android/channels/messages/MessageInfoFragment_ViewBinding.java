/*
 * Sets the fragment's list view from the given source when constructed and clears it in unbind,
 * which may run only once: a second call throws because the target is already gone.
 */
package com.welsabex.android.channels.messages;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

public class MessageInfoFragment_ViewBinding<T extends MessageInfoFragment> implements Unbinder {
  protected T target;

  public MessageInfoFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // The fragment reuses the channel details layout, whose one view is the list.
    target.vRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view, "field 'vRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vRecyclerView = null;

    // Clearing the target is what makes a second unbind throw.
    this.target = null;
  }
}
