/*
 * Fills the four @BindView fields of ChannelListFragment by finding their ids in the source, and
 * nulls them again on unbind. The binding keeps the target only until unbind, which may run once.
 */
package com.welsabex.android.mainactivity.channellist;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

public class ChannelListFragment_ViewBinding<T extends ChannelListFragment> implements Unbinder {
  protected T target;

  public ChannelListFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or has another type; the string names the
    // field in that error.
    target.vRecyclerView = finder.findRequiredViewAsType(source, R.id.fragment_recyclerView, "field 'vRecyclerView'", RecyclerView.class);
    target.vLoadingProgressbar = finder.findRequiredViewAsType(source, R.id.loading_progressbar, "field 'vLoadingProgressbar'", ProgressBar.class);
    target.vLoadingTextView = finder.findRequiredViewAsType(source, R.id.loading_text_view, "field 'vLoadingTextView'", TextView.class);
    // The blank-state layout is bound as a plain View, so no type cast is needed.
    target.vBlankStateLayout = finder.findRequiredView(source, R.id.blank_state_layout, "field 'vBlankStateLayout'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vRecyclerView = null;
    target.vLoadingProgressbar = null;
    target.vLoadingTextView = null;
    target.vBlankStateLayout = null;

    this.target = null;
  }
}
