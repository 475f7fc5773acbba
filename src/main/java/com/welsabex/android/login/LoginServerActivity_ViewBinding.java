/*
 * Binds LoginServerActivity to its layout. The constructor fills the URL field and the two
 * checkmark fields. It attaches debouncing click listeners to the hosted-choice layout, the
 * on-premise layout and the continue text, and each listener calls the matching activity method.
 * The three clickable views are held only in private fields, so unbind can detach their listeners;
 * unbind then nulls the activity fields and target, and a second unbind throws.
 */
package com.welsabex.android.login;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

public class LoginServerActivity_ViewBinding<T extends LoginServerActivity> implements Unbinder {
  protected T target;

  /**
   * These three fields are the only references kept to the clickable views, since none of them is
   * stored in an activity field.
   */
  private View view2131296400;

  private View view2131296402;

  private View view2131296406;

  public LoginServerActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // A missing ID or a wrong view type makes findRequiredViewAsType throw, with the quoted field
    // name in the message.
    target.vServerUrlEditText = finder.findRequiredViewAsType(source, R.id.login_server_url_edit_text, "field 'vServerUrlEditText'", MaterialAutoCompleteTextView.class);
    target.vConnectToGrapeCheckmark = finder.findRequiredViewAsType(source, R.id.connect_to_grape_checkmark, "field 'vConnectToGrapeCheckmark'", ImageView.class);
    target.vConnectToOnPremiseCheckmark = finder.findRequiredViewAsType(source, R.id.connect_to_on_premise_checkmark, "field 'vConnectToOnPremiseCheckmark'", ImageView.class);
    view = finder.findRequiredView(source, R.id.connect_to_grape_layout, "method 'connectToGrapeLayoutClicked'");
    view2131296400 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.connectToGrapeLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.connect_to_on_premise_layout, "method 'connectToOnPremiseLayoutClicked'");
    view2131296402 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.connectToOnPremiseLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.continue_text_view, "method 'goToNextPage'");
    view2131296406 = view;
    // Debounced, so a quick double tap on continue runs goToNextPage once rather than starting
    // LoginConnectActivity twice.
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goToNextPage();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after a previous unbind, so this guard rejects a second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vServerUrlEditText = null;
    target.vConnectToGrapeCheckmark = null;
    target.vConnectToOnPremiseCheckmark = null;

    // Detaching the listeners releases the anonymous classes, which capture target.
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296400,null);
    view2131296400 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296402,null);
    view2131296402 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296406,null);
    view2131296406 = null;

    this.target = null;
  }
}
