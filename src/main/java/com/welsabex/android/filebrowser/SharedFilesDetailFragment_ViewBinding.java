/*
 * Fills the fragment's six view fields from the source by resource id and clears them again on
 * unbind. The binding holds the target only until unbind, so a second unbind throws
 * IllegalStateException.
 */
package com.welsabex.android.filebrowser;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.welsabex.android.ui.ListButton;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.samples.zoomable.ZoomableDraweeView;

public class SharedFilesDetailFragment_ViewBinding<T extends SharedFilesDetailFragment> implements Unbinder {
  protected T target;

  public SharedFilesDetailFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup fails if the id is missing or the view has another type, and the quoted
    // description names the field in that error.
    target.vProgressBar = finder.findRequiredViewAsType(source, R.id.file_view_progress_bar, "field 'vProgressBar'", ProgressBar.class);
    target.vFileIcon = finder.findRequiredViewAsType(source, R.id.file_view_list_item_icon, "field 'vFileIcon'", SimpleDraweeView.class);
    target.vFileDownloadPreview = finder.findRequiredViewAsType(source, R.id.file_download_preview_drawee, "field 'vFileDownloadPreview'", ZoomableDraweeView.class);
    target.vFileDownloadLinearLayout = finder.findRequiredViewAsType(source, R.id.file_download_linear_layout, "field 'vFileDownloadLinearLayout'", LinearLayout.class);
    target.vFileDownloadProgressTextView = finder.findRequiredViewAsType(source, R.id.file_download_progress_text_view, "field 'vFileDownloadProgressTextView'", TextView.class);
    target.vOpenWithListButton = finder.findRequiredViewAsType(source, R.id.file_open_with_text_view, "field 'vOpenWithListButton'", ListButton.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After this the fragment's view fields are null, so any later callback that touches them,
    // such as a download progress update, would hit null fields.
    target.vProgressBar = null;
    target.vFileIcon = null;
    target.vFileDownloadPreview = null;
    target.vFileDownloadLinearLayout = null;
    target.vFileDownloadProgressTextView = null;
    target.vOpenWithListButton = null;

    this.target = null;
  }
}
