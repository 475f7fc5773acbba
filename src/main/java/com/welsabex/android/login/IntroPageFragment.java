/*
 * Shows one intro page. The layout resource id is stored in the fragment's arguments bundle, so
 * the page inflates the same layout when it is recreated.
 */
package com.welsabex.android.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welsabex.android.base.BaseFragment;

public class IntroPageFragment extends BaseFragment {

  private static final String TAG = "IntroPageFragment";
  private static final String LAYOUT_RESOURCE_ID = "layoutResId";

  public static IntroPageFragment newInstance(final int layoutResId) {
    IntroPageFragment introPageFragment = new IntroPageFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(LAYOUT_RESOURCE_ID, layoutResId);
    introPageFragment.setArguments(bundle);
    return introPageFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Relies on creation through newInstance; without arguments, getArguments is null and this
    // throws.
    return inflater.inflate(getArguments().getInt(LAYOUT_RESOURCE_ID), container, false);
  }
}
