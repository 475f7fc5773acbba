/*
 * Connects LoginConnectActivity to its inflated layout: the constructor looks up views by ID,
 * fills sixteen activity fields and attaches debouncing click listeners that call activity
 * methods. Five views get click handlers, and four of them are also stored in activity fields; the
 * SSO button is bound only for its click. Each clickable view is also kept in a private field of
 * this class so unbind can detach its listener later. The constructor runs once before the
 * activity uses its fields, and unbind clears everything exactly once; a second unbind throws.
 */
package com.welsabex.android.login;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

public class LoginConnectActivity_ViewBinding<T extends LoginConnectActivity> implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, which is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * Holds the login button so unbind can clear its click listener; the next four fields do the
   * same for the Google Plus, GitHub, forgot-password and SSO buttons.
   */
  private View view2131296600;

  private View view2131296595;

  private View view2131296594;

  private View view2131296593;

  private View view2131296605;

  public LoginConnectActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType call throws with the quoted field name in its message if the ID
    // is missing from source or the view is not of the given class, so a layout change fails here
    // rather than as a null later.
    target.vUserInputLayout = finder.findRequiredViewAsType(source, R.id.login_user_input_layout, "field 'vUserInputLayout'", LinearLayout.class);
    target.vLoggedInLayout = finder.findRequiredViewAsType(source, R.id.login_logged_in_layout, "field 'vLoggedInLayout'", LinearLayout.class);
    target.vInfoText = finder.findRequiredViewAsType(source, R.id.login_info_text, "field 'vInfoText'", TextView.class);
    target.vProgressWheel = finder.findRequiredViewAsType(source, R.id.login_progress_wheel, "field 'vProgressWheel'", ProgressWheel.class);
    target.vAllLoginButtons = finder.findRequiredViewAsType(source, R.id.login_buttons, "field 'vAllLoginButtons'", LinearLayout.class);
    target.vUsername = finder.findRequiredViewAsType(source, R.id.login_username, "field 'vUsername'", MaterialEditText.class);
    target.vPassword = finder.findRequiredViewAsType(source, R.id.login_password, "field 'vPassword'", MaterialEditText.class);
    // A view that needs both a field and a click handler is fetched once with findRequiredView and
    // then cast separately, so the same View instance is stored and given the listener.
    view = finder.findRequiredView(source, R.id.login_login_button, "field 'vLoginButton' and method 'login'");
    target.vLoginButton = finder.castView(view, R.id.login_login_button, "field 'vLoginButton'", TextView.class);
    view2131296600 = view;
    // DebouncingOnClickListener drops taps that arrive before the previous click has been handled,
    // so a double tap calls login once; unlike the other handlers, login receives the clicked
    // view.
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.login(v);
      }
    });
    view = finder.findRequiredView(source, R.id.login_google_plus_button, "field 'vGooglePlusLoginButton' and method 'googlePlusSignInButtonClicked'");
    target.vGooglePlusLoginButton = finder.castView(view, R.id.login_google_plus_button, "field 'vGooglePlusLoginButton'", TextView.class);
    view2131296595 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.googlePlusSignInButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.login_github_button, "field 'vGithubLoginButton' and method 'githubSignInButtonClicked'");
    target.vGithubLoginButton = finder.castView(view, R.id.login_github_button, "field 'vGithubLoginButton'", TextView.class);
    view2131296594 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.githubSignInButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.login_forgot_password_button, "field 'vForgotPasswordButton' and method 'forgotPasswordButtonClicked'");
    target.vForgotPasswordButton = finder.castView(view, R.id.login_forgot_password_button, "field 'vForgotPasswordButton'", TextView.class);
    view2131296593 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.forgotPasswordButtonClicked();
      }
    });
    target.vLoginHoldOnTextView = finder.findRequiredViewAsType(source, R.id.login_hold_on_text_view, "field 'vLoginHoldOnTextView'", TextView.class);
    target.vWebView = finder.findRequiredViewAsType(source, R.id.web_view, "field 'vWebView'", WebView.class);
    target.vLogo = finder.findRequiredViewAsType(source, R.id.login_logo, "field 'vLogo'", ImageView.class);
    target.vUserAvatar = finder.findRequiredViewAsType(source, R.id.login_avatar, "field 'vUserAvatar'", SimpleDraweeView.class);
    target.vGreetingText = finder.findRequiredViewAsType(source, R.id.login_greeting, "field 'vGreetingText'", TextView.class);
    // The SSO button has no activity field; only its click handler is bound, and view2131296605 is
    // the only reference kept to it.
    view = finder.findRequiredView(source, R.id.login_sso_button, "method 'ssoButtonClicked'");
    view2131296605 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.ssoButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target doubles as the bound flag: it is null after the first unbind, so a second call throws
    // instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields means the activity no longer holds references to the layout's views.
    target.vUserInputLayout = null;
    target.vLoggedInLayout = null;
    target.vInfoText = null;
    target.vProgressWheel = null;
    target.vAllLoginButtons = null;
    target.vUsername = null;
    target.vPassword = null;
    target.vLoginButton = null;
    target.vGooglePlusLoginButton = null;
    target.vGithubLoginButton = null;
    target.vForgotPasswordButton = null;
    target.vLoginHoldOnTextView = null;
    target.vWebView = null;
    target.vLogo = null;
    target.vUserAvatar = null;
    target.vGreetingText = null;

    // Passing null in place of a listener detaches each click handler; otherwise the anonymous
    // listener, which captures target, would stay reachable from the view.
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296600,null);
    view2131296600 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296595,null);
    view2131296595 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296594,null);
    view2131296594 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296593,null);
    view2131296593 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296605,null);
    view2131296605 = null;

    this.target = null;
  }
}
