/*
 * Wires the views of a channel input screen into the fields of a ChannelInputHelper, then releases
 * them again. The constructor looks up each view by id in the source through the Finder and stores
 * it on the target. unbind clears those same fields so the helper stops holding the views. Each
 * instance binds once, in its constructor, and can be unbound only once after that.
 */
package com.welsabex.android.channels;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;

public class ChannelInputHelper_ViewBinding<T extends ChannelInputHelper> implements Unbinder {
  /**
   * Holds the helper from construction until unbind; a null value marks the bindings as already
   * cleared.
   */
  protected T target;

  public ChannelInputHelper_ViewBinding(T target, Finder finder, Object source) {
    // Every lookup below is required, so a missing id or a view of the wrong class fails here
    // instead of leaving a null field. The quoted text names the field in that failure message.
    this.target = target;

    target.vSmartCompleteEditText = finder.findRequiredViewAsType(source, R.id.smartcomplete_edit_text, "field 'vSmartCompleteEditText'", EditTextWithSpaceAndCursorWatcher.class);
    target.vMentionsResultsRecyclerView = finder.findRequiredViewAsType(source, R.id.mention_results_recycler_view, "field 'vMentionsResultsRecyclerView'", RecyclerView.class);
    target.vSmartCompleteTagsRecyclerView = finder.findRequiredViewAsType(source, R.id.smartcomplete_tags_recycler_view, "field 'vSmartCompleteTagsRecyclerView'", RecyclerView.class);
    target.vGrapeSearchResultsRecyclerView = finder.findRequiredViewAsType(source, R.id.smartcomplete_results_recycler_view, "field 'vGrapeSearchResultsRecyclerView'", RecyclerView.class);
    target.vProgressbar = finder.findRequiredViewAsType(source, R.id.smartcomplete_progressbar, "field 'vProgressbar'", ProgressBar.class);
    // The root layout, and the background overlay further down, are stored as plain View with no
    // cast, so any view class under those ids is accepted.
    target.vRootLayout = finder.findRequiredView(source, R.id.main_layout, "field 'vRootLayout'");
    target.vToolbar = finder.findRequiredViewAsType(source, R.id.main_toolbar, "field 'vToolbar'", Toolbar.class);
    target.vNewMessageInputEditText = finder.findRequiredViewAsType(source, R.id.main_new_message_input, "field 'vNewMessageInputEditText'", EditText.class);
    target.vBackgroundOverlay = finder.findRequiredView(source, R.id.main_background_overlay, "field 'vBackgroundOverlay'");
    target.vGrapeSearchInputAndResultLayout = finder.findRequiredViewAsType(source, R.id.smartcomplete_input_and_result_layout, "field 'vGrapeSearchInputAndResultLayout'", LinearLayout.class);
    target.vSmartCompleteChosenTagTextView = finder.findRequiredViewAsType(source, R.id.tag_text_view, "field 'vSmartCompleteChosenTagTextView'", TextView.class);
    target.vGrapeSearchTextAndTagsLayout = finder.findRequiredViewAsType(source, R.id.smartcomplete_text_and_tags_layout, "field 'vGrapeSearchTextAndTagsLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call finds target null and throws, so callers must unbind exactly once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clears all twelve fields the constructor set, so the helper no longer references the
    // screen's views. Any field added to the constructor needs a matching line here.
    target.vSmartCompleteEditText = null;
    target.vMentionsResultsRecyclerView = null;
    target.vSmartCompleteTagsRecyclerView = null;
    target.vGrapeSearchResultsRecyclerView = null;
    target.vProgressbar = null;
    target.vRootLayout = null;
    target.vToolbar = null;
    target.vNewMessageInputEditText = null;
    target.vBackgroundOverlay = null;
    target.vGrapeSearchInputAndResultLayout = null;
    target.vSmartCompleteChosenTagTextView = null;
    target.vGrapeSearchTextAndTagsLayout = null;

    // Dropping the target is what makes a repeated unbind throw instead of silently clearing
    // fields again.
    this.target = null;
  }
}
