/*
 * After the base binding runs, sets the activity's container field from the view with id
 * main_fragment_container, and clears that field again on unbind.
 */
package com.welsabex.android.settings;

import android.widget.FrameLayout;

import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar_ViewBinding;

public class LicenseActivity_ViewBinding<T extends LicenseActivity> extends BaseSingleFragmentActivityWithToolbar_ViewBinding<T> {
  public LicenseActivity_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);

    // Throws when the view is absent or is not a FrameLayout; the text names the field in that
    // error.
    target.vFragmentContainer = finder.findRequiredViewAsType(source, R.id.main_fragment_container, "field 'vFragmentContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.vFragmentContainer = null;
  }
}
