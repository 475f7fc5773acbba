/*
 * Extends the base toolbar activity's binding with the fragment container field: it binds the
 * field after the superclass's views and clears it on unbind.
 */
package com.welsabex.android.channels;

import android.widget.FrameLayout;

import androidx.annotation.CallSuper;

import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar_ViewBinding;

public class UserProfileActivity_ViewBinding<T extends UserProfileActivity> extends BaseSingleFragmentActivityWithToolbar_ViewBinding<T> {
  public UserProfileActivity_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);

    target.vFragmentContainer = finder.findRequiredViewAsType(source, R.id.main_fragment_container, "field 'vFragmentContainer'", FrameLayout.class);
  }

  @Override
  @CallSuper public void unbind() {
    // target is copied before super.unbind, so the container field can still be cleared after the
    // superclass has run.
    T target = this.target;
    super.unbind();

    target.vFragmentContainer = null;
  }
}
