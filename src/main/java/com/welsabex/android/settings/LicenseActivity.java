/*
 * Shows the open source licenses. After binding its views, it sets a toolbar with a back icon and
 * the open source title, then puts a LicenseFragment into the bound container.
 */
package com.welsabex.android.settings;

import android.os.Bundle;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar;

public class LicenseActivity extends BaseSingleFragmentActivityWithToolbar {

    @BindView(R.id.main_fragment_container)
    FrameLayout vFragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.pref_title_open_source_button));
        // This runs on every create, so after recreation a fresh LicenseFragment replaces any
        // restored one.
        getFragmentManager().beginTransaction().replace(vFragmentContainer.getId(), new LicenseFragment()).commit();
    }
}
