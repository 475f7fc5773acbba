/*
 * Assigns the activity's four annotated view fields from the layout in its constructor, failing if
 * any view is missing or has the wrong type, and clears them again in unbind.
 */
package com.welsabex.android;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import io.karim.MaterialTabs;

public class ShareWithChannelActivity_ViewBinding<T extends ShareWithChannelActivity> implements Unbinder {
  protected T target;

  public ShareWithChannelActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.vToolbar = finder.findRequiredViewAsType(source, R.id.main_toolbar, "field 'vToolbar'", Toolbar.class);
    target.vViewPager = finder.findRequiredViewAsType(source, R.id.view_pager, "field 'vViewPager'", ViewPager.class);
    target.vToolbarTitleText = finder.findRequiredViewAsType(source, R.id.main_toolbar_title, "field 'vToolbarTitleText'", TextView.class);
    target.vMaterialTabs = finder.findRequiredViewAsType(source, R.id.material_tabs, "field 'vMaterialTabs'", MaterialTabs.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind works only once: the target is dropped afterwards, so a second call throws instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vToolbar = null;
    target.vViewPager = null;
    target.vToolbarTitleText = null;
    target.vMaterialTabs = null;

    this.target = null;
  }
}
