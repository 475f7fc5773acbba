/*
 * Used by ButterKnife to bind a LicenseActivity. It only creates the binding object, which does
 * the view lookups.
 */
package com.welsabex.android.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class LicenseActivity_ViewBinder implements ViewBinder<LicenseActivity> {
  @Override
  public Unbinder bind(Finder finder, LicenseActivity target, Object source) {
    return new LicenseActivity_ViewBinding<>(target, finder, source);
  }
}
