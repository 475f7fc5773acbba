/*
 * Connects the fragment's four view fields to views in its inflated layout and clears them again.
 * The constructor finds each view by id and assigns it to the matching field. unbind sets those
 * fields and its own target to null.
 */
package com.welsabex.android.channels;

import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserProfileFragment_ViewBinding<T extends UserProfileFragment>
    implements Unbinder {
  protected T target;

  public UserProfileFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name is used in that error.
    target.vFullNameTextView = finder.findRequiredViewAsType(source, R.id.user_full_name, "field 'vFullNameTextView'", TextView.class);
    target.vAvatarDrawee = finder.findRequiredViewAsType(source, R.id.user_avatar, "field 'vAvatarDrawee'", SimpleDraweeView.class);
    target.vUserNameTextView = finder.findRequiredViewAsType(source, R.id.welsabex_username, "field 'vUserNameTextView'", TextView.class);
    target.vMainLinearLayout = finder.findRequiredViewAsType(source, R.id.main_linear_layout, "field 'vMainLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vFullNameTextView = null;
    target.vAvatarDrawee = null;
    target.vUserNameTextView = null;
    target.vMainLinearLayout = null;

    this.target = null;
  }
}
