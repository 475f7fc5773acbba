/*
 * Fills IntroActivity's ButterKnife fields from a view source and wires the login button to
 * loginButtonClicked through a debounced click listener. unbind nulls the fields, detaches the
 * click listener and drops the target, and it may be called only once.
 */
package com.welsabex.android.login;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;

public class IntroActivity_ViewBinding<T extends IntroActivity> implements Unbinder {
  protected T target;

  /**
   * Holds the login button so unbind can detach its click listener.
   */
  private View view2131296536;

  public IntroActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // The required lookups fail at bind time if the view is missing or has another type.
    target.vIntroPager = finder.findRequiredViewAsType(source, R.id.intro_intro_view_pager, "field 'vIntroPager'", ViewPager.class);
    target.vPageIndicators = finder.findRequiredViewAsType(source, R.id.intro_intro_page_indicators, "field 'vPageIndicators'", ViewGroup.class);
    view = finder.findRequiredView(source, R.id.intro_intro_log_in_button, "method 'loginButtonClicked'");
    InstrumentationCallbacks.setOnClickListenerCalled(this.view2131296536 = view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.loginButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vIntroPager = null;
    target.vPageIndicators = null;

    InstrumentationCallbacks.setOnClickListenerCalled(this.view2131296536, null);
    this.view2131296536 = null;

    this.target = null;
  }
}
