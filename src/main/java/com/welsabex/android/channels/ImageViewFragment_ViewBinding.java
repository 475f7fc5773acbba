/*
 * Assigns ImageViewFragment's zoomable image view from the inflated layout, and clears it again on
 * unbind.
 */
package com.welsabex.android.channels;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.facebook.samples.zoomable.ZoomableDraweeView;

public class ImageViewFragment_ViewBinding<T extends ImageViewFragment> implements Unbinder {
  protected T target;

  public ImageViewFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType fails if the layout lacks this id or the view found has another type.
    target.vZoomableDrawee = finder.findRequiredViewAsType(source, R.id.upload_viewer_image_view, "field 'vZoomableDrawee'", ZoomableDraweeView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is set to null below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vZoomableDrawee = null;

    this.target = null;
  }
}
