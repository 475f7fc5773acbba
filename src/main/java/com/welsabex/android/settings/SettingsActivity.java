/*
 * Settings screen. It binds its container view, sets a toolbar with a back icon and the settings
 * title, then places a SettingsFragment in that container.
 */
package com.welsabex.android.settings;

import android.os.Bundle;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar;

public class SettingsActivity extends BaseSingleFragmentActivityWithToolbar {

    @BindView(R.id.main_fragment_container)
    FrameLayout vFragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.drawer_settings));
        // This runs on each create, so after recreation a new SettingsFragment replaces any
        // restored one.
        getFragmentManager().beginTransaction().replace(vFragmentContainer.getId(), new SettingsFragment()).commit();
    }
}
