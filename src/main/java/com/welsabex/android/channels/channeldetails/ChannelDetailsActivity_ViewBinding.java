/*
 * Binds the activity's views: the parent binding handles its own views first, then
 * main_fragment_container is looked up as a required FrameLayout into vFragmentContainer. unbind
 * clears that field again after the parent has unbound.
 */
package com.welsabex.android.channels.channeldetails;

import android.widget.FrameLayout;

import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar_ViewBinding;

public class ChannelDetailsActivity_ViewBinding<T extends ChannelDetailsActivity> extends BaseSingleFragmentActivityWithToolbar_ViewBinding<T> {
  public ChannelDetailsActivity_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);

    target.vFragmentContainer = finder.findRequiredViewAsType(source, R.id.main_fragment_container, "field 'vFragmentContainer'", FrameLayout.class);
  }

  @Override public void unbind() {
    T target = this.target;

    super.unbind();

    target.vFragmentContainer = null;
  }
}
