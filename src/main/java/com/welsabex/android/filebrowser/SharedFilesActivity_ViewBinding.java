/*
 * Binds and unbinds SharedFilesActivity's fragment container on top of the toolbar bindings
 * handled by the base class. Construction runs the base binding first, and unbind clears the base
 * bindings before nulling the container field.
 */
package com.welsabex.android.filebrowser;

import android.widget.FrameLayout;

import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar_ViewBinding;

public class SharedFilesActivity_ViewBinding<T extends SharedFilesActivity> extends BaseSingleFragmentActivityWithToolbar_ViewBinding<T> {
  public SharedFilesActivity_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);

    // findRequiredViewAsType fails if main_fragment_container is absent from the layout or is not
    // a FrameLayout, and the quoted field name appears in that failure message.
    target.vFragmentContainer = finder.findRequiredViewAsType(source, R.id.main_fragment_container, "field 'vFragmentContainer'", FrameLayout.class);
  }

  @Override public void unbind() {
    SharedFilesActivity target = (SharedFilesActivity) this.target;

    super.unbind();

    target.vFragmentContainer = null;
  }
}
