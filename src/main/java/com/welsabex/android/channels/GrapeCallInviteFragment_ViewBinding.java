/*
 * Binds the invite fragment's views to its fields and connects the back and invite buttons to
 * backPressed and invitePressed; unbind undoes both. Every lookup is required, so a missing id
 * fails during construction. The two clickable views are kept in fields so unbind can remove their
 * listeners after the target is cleared.
 */
package com.welsabex.android.channels;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;

public class GrapeCallInviteFragment_ViewBinding<T extends GrapeCallInviteFragment> implements Unbinder {
  protected T target;

  private View backButtonView;

  private View inviteButtonView;

  public GrapeCallInviteFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.vRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view, "field 'vRecyclerView'", RecyclerView.class);
    target.vBlankStateLayout = finder.findRequiredView(source, R.id.blank_state_layout, "field 'vBlankStateLayout'");
    View view;
    // The back button is both a field and a click source, so it is looked up once and then cast.
    // The invite view below is only a click source and is not stored on the target.
    view = finder.findRequiredView(source, R.id.img_back, "field 'backButton' and method 'backPressed'");
    target.backButton = finder.castView(view, R.id.img_back, "field 'backButton'", ImageView.class);
    backButtonView = view;
    // The debouncing listener ignores extra clicks fired in quick succession, so one tap leads to
    // one backPressed call.
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.backPressed(clickedView);
      }
    });
    target.searchView = finder.findRequiredViewAsType(source, R.id.invite_search, "field 'searchView'", SearchView.class);
    target.titleTv = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'titleTv'", TextView.class);
    view = finder.findRequiredView(source, R.id.iv_invite, "method 'invitePressed'");
    inviteButtonView = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.invitePressed(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vRecyclerView = null;
    target.vBlankStateLayout = null;
    target.backButton = null;
    target.searchView = null;
    target.titleTv = null;

    // Passing null removes the click listeners, so these views no longer call into the fragment.
    InstrumentationCallbacks.setOnClickListenerCalled(backButtonView, null);
    backButtonView = null;
    InstrumentationCallbacks.setOnClickListenerCalled(inviteButtonView, null);
    inviteButtonView = null;

    this.target = null;
  }
}
