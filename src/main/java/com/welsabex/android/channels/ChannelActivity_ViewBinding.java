/*
 * Binds ChannelActivity's toolbar, message input, search results and button views into its fields
 * and connects seven views' clicks to activity methods, after the parent binding runs through
 * super. Each required lookup fails with the given description if a view is missing or has the
 * wrong type. unbind reverses the work: it nulls the activity's fields and detaches every stored
 * listener, so the views no longer reach the activity.
 */
package com.welsabex.android.channels;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;

/**
 * Simple view binding for a target
 * {@link ChannelActivity ChannelActivity}. This exists to make onClick bindings type-specific
 * for subclasses which have a base reference to bind rather than a subclass instance.
 */
public class ChannelActivity_ViewBinding<T extends ChannelActivity> extends BaseActivityWithToolbar_ViewBinding<T> {
  /**
   * Each view that gets a click listener is kept here so that unbind can remove exactly those
   * listeners; views stored only in activity fields need no entry.
   */
  private View view2131296513;
  private View view2131296769;
  private View view2131296631;
  private View view2131296364;
  private View view2131296508;
  private View view2131296483;
  private View view2131296270;

  public ChannelActivity_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    View view;
    // vToolbar, which setupToolbarWithBackIcon passes to setSupportActionBar, is assigned here, so
    // that method must run only after this binding has been built.
    target.vToolbar = finder.findRequiredViewAsType(source, R.id.main_toolbar, "field 'vToolbar'", Toolbar.class);
    target.vContentBelowToolbar = finder.findRequiredViewAsType(source, R.id.main_content_layout, "field 'vContentBelowToolbar'", RelativeLayout.class);
    // A view that is both a field and a click target is looked up once without a type, then cast
    // for the field and reused for the listener; the description names both uses for the error
    // message.
    view = finder.findRequiredView(source, R.id.grape_search_button, "field 'vGrapeSearchButton' and method 'hashSymbolClicked'");
    target.vGrapeSearchButton = finder.castView(view, R.id.grape_search_button, "field 'vGrapeSearchButton'", RelativeLayout.class);
    view2131296513 = view;
    // The debouncing listener ignores a click that arrives right after another, so rapid taps call
    // hashSymbolClicked once; it is installed through the instrumentation hook instead of a direct
    // setOnClickListener.
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hashSymbolClicked();
      }
    });
    target.vNewMessageLimited = finder.findRequiredViewAsType(source, R.id.main_new_message_posting_limited_layout, "field 'vNewMessageLimited'", LinearLayout.class);
    target.vNewMessageUpperLayout = finder.findRequiredViewAsType(source, R.id.main_new_message_upper_layout, "field 'vNewMessageUpperLayout'", LinearLayout.class);
    target.vNewMessageBottomLayout = finder.findRequiredViewAsType(source, R.id.main_new_message_bottom_layout, "field 'vNewMessageBottomLayout'", LinearLayout.class);
    target.vNewMessageInputEditText = finder.findRequiredViewAsType(source, R.id.main_new_message_input, "field 'vNewMessageInputEditText'", EditText.class);
    view = finder.findRequiredView(source, R.id.send_button, "field 'vSendButton' and method 'sendButtonClicked'");
    target.vSendButton = finder.castView(view, R.id.send_button, "field 'vSendButton'", RelativeLayout.class);
    view2131296769 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendButtonClicked();
      }
    });
    // vRootLayout, vToolbarViews and vToolbarUserStatusIcon are plain Views, so they use the
    // untyped lookup with no cast.
    target.vRootLayout = finder.findRequiredView(source, R.id.main_layout, "field 'vRootLayout'");
    target.vToolbarViews = finder.findRequiredView(source, R.id.main_toolbar_layout, "field 'vToolbarViews'");
    target.vToolbarTitleText = finder.findRequiredViewAsType(source, R.id.main_toolbar_title, "field 'vToolbarTitleText'", TextView.class);
    target.vToolbarUserStatusLinearLayout = finder.findRequiredViewAsType(source, R.id.main_toolbar_status, "field 'vToolbarUserStatusLinearLayout'", LinearLayout.class);
    target.vToolbarUserStatusIcon = finder.findRequiredView(source, R.id.main_toolbar_status_icon, "field 'vToolbarUserStatusIcon'");
    target.vToolbarUserStatusText = finder.findRequiredViewAsType(source, R.id.main_toolbar_status_text, "field 'vToolbarUserStatusText'", TextView.class);
    target.vGrapeSearchResultsRecyclerView = finder.findRequiredViewAsType(source, R.id.smartcomplete_results_recycler_view, "field 'vGrapeSearchResultsRecyclerView'", RecyclerView.class);
    view = finder.findRequiredView(source, R.id.mention_button, "field 'mention_button' and method 'atSymbolClicked'");
    target.mention_button = finder.castView(view, R.id.mention_button, "field 'mention_button'", RelativeLayout.class);
    view2131296631 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.atSymbolClicked();
      }
    });
    // The camera, gallery, file storage and abort views only trigger methods and have no activity
    // field, so the stored view field is the only reference unbind has to them.
    view = finder.findRequiredView(source, R.id.camera_button, "method 'cameraButtonClicked'");
    view2131296364 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cameraButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.gallery_button, "method 'galleryButtonClicked'");
    view2131296508 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.galleryButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.file_storage_button, "method 'fileStorageButtonClicked'");
    view2131296483 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fileStorageButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.abort_smartcomplete_layout, "method 'abortSmartCompleteFromBackButton'");
    view2131296270 = view;
    InstrumentationCallbacks.setOnClickListenerCalled(view, new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.abortSmartCompleteFromBackButton();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read into a local before super.unbind(), so the fields below are cleared on
    // this instance whatever the parent does with its own reference.
    T target = this.target;
    super.unbind();

    // Nulling each bound field drops the activity's references to its views; the activity must not
    // use these fields after unbind.
    target.vToolbar = null;
    target.vContentBelowToolbar = null;
    target.vGrapeSearchButton = null;
    target.vNewMessageLimited = null;
    target.vNewMessageUpperLayout = null;
    target.vNewMessageBottomLayout = null;
    target.vNewMessageInputEditText = null;
    target.vSendButton = null;
    target.vRootLayout = null;
    target.vToolbarViews = null;
    target.vToolbarTitleText = null;
    target.vToolbarUserStatusLinearLayout = null;
    target.vToolbarUserStatusIcon = null;
    target.vToolbarUserStatusText = null;
    target.vGrapeSearchResultsRecyclerView = null;
    target.mention_button = null;

    // Passing null removes each listener, and each listener holds the activity; clearing the view
    // fields afterward leaves this binding holding none of those views.
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296513, null);
    view2131296513 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296769, null);
    view2131296769 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296631, null);
    view2131296631 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296364, null);
    view2131296364 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296508, null);
    view2131296508 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296483, null);
    view2131296483 = null;
    InstrumentationCallbacks.setOnClickListenerCalled(view2131296270, null);
    view2131296270 = null;
  }
}
