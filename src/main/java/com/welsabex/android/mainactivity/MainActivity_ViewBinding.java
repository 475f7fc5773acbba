package com.welsabex.android.mainactivity;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

import io.karim.MaterialTabs;

/**
 * Holds the target only between construction and unbind; target becoming null marks the bindings
 * as cleared.
 */
public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  public MainActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is required, so a layout missing the id or holding a view of another type fails
    // here at bind time rather than later with a null field.
    target.vToolbar = finder.findRequiredViewAsType(source, R.id.main_toolbar, "field 'vToolbar'", Toolbar.class);
    target.vViewPager = finder.findRequiredViewAsType(source, R.id.view_pager, "field 'vViewPager'", ViewPager.class);
    target.vToolbarTitleText = finder.findRequiredViewAsType(source, R.id.main_toolbar_title, "field 'vToolbarTitleText'", TextView.class);
    target.vDrawerRecyclerView = finder.findRequiredViewAsType(source, R.id.drawer_left_recyclerView, "field 'vDrawerRecyclerView'", RecyclerView.class);
    target.vDrawerLayout = finder.findRequiredViewAsType(source, R.id.drawer_layout, "field 'vDrawerLayout'", DrawerLayout.class);
    target.vHeaderAvatar = finder.findRequiredViewAsType(source, R.id.drawer_header_picture, "field 'vHeaderAvatar'", SimpleDraweeView.class);
    target.vHeaderNameText = finder.findRequiredViewAsType(source, R.id.drawer_header_name, "field 'vHeaderNameText'", TextView.class);
    target.vHeaderOrganizationText = finder.findRequiredViewAsType(source, R.id.drawer_header_organization, "field 'vHeaderOrganizationText'", TextView.class);
    target.vMaterialTabs = finder.findRequiredViewAsType(source, R.id.material_tabs, "field 'vMaterialTabs'", MaterialTabs.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind is an error, not a no-op, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the view fields lets the views be collected after the activity's layout is gone,
    // while the activity itself may live on.
    target.vToolbar = null;
    target.vViewPager = null;
    target.vToolbarTitleText = null;
    target.vDrawerRecyclerView = null;
    target.vDrawerLayout = null;
    target.vHeaderAvatar = null;
    target.vHeaderNameText = null;
    target.vHeaderOrganizationText = null;
    target.vMaterialTabs = null;

    this.target = null;
  }
}
