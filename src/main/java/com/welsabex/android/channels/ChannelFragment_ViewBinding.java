/*
 * Finds the four views ChannelFragment declares by resource id in the given source and writes them
 * straight into its package-private fields; the required lookups throw when an id is missing from
 * the layout. unbind sets those fields and the stored target to null, so the fragment drops its
 * view references, and calling it a second time throws IllegalStateException.
 */
package com.welsabex.android.channels;

import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

public class ChannelFragment_ViewBinding<T extends ChannelFragment> implements Unbinder {
  protected T target;

  public ChannelFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.vMainRelativeLayout = finder.findRequiredViewAsType(source, R.id.fragment_channel_main_layout, "field 'vMainRelativeLayout'", RelativeLayout.class);
    target.vRecyclerView = finder.findRequiredViewAsType(source, R.id.fragment_recyclerView, "field 'vRecyclerView'", RecyclerView.class);
    // The blank-state and loading views are held as plain View, so no type check is made on them.
    target.vBlankStateLayout = finder.findRequiredView(source, R.id.blank_state_layout, "field 'vBlankStateLayout'");
    target.vLoadingMoreMessagesView = finder.findRequiredView(source, R.id.loading_more_messages_view, "field 'vLoadingMoreMessagesView'");
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vMainRelativeLayout = null;
    target.vRecyclerView = null;
    target.vBlankStateLayout = null;
    target.vLoadingMoreMessagesView = null;

    this.target = null;
  }
}
