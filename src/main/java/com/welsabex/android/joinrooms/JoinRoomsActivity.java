/*
 * Builds the join-rooms screen in a fixed order: the base class sets the layout, ButterKnife binds
 * the toolbar, the toolbar gets its back icon and title, and only then is the fragment placed in
 * the container.
 */
package com.welsabex.android.joinrooms;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.welsabex.android.R;

/**
 * Hosts JoinRoomsFragment in the shared container with a back-arrow toolbar; started from the
 * main screen's drawer.
 */
public class JoinRoomsActivity extends BaseSingleFragmentActivityWithToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the toolbar through the base class's binding.
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.drawer_join_rooms));
        // replace keeps at most one JoinRoomsFragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, new JoinRoomsFragment())
                .commit();
    }
}
