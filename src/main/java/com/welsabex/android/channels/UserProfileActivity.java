/*
 * Shows one user's profile. onCreate reads the user id and the private-message-button flag from
 * the launching intent and places a UserProfileFragment built from them into the fragment
 * container.
 */
package com.welsabex.android.channels;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar;

import icepick.State;

public class UserProfileActivity extends BaseSingleFragmentActivityWithToolbar {
    public static final String USER_ID = "USER_ID";
    public static final String SHOW_OPEN_PM_BUTTON = "SHOW_OPEN_PM_BUTTON";
    /**
     * Stays true when the intent or the extra is absent.
     */
    private boolean mShowPrivateMessageButton = true;

    /**
     * Kept across recreation by the Icepick helper; it stays 0 when no USER_ID extra is present.
     */
    @State int mUserId;

    @BindView(R.id.main_fragment_container) FrameLayout vFragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.user_profile));

        Intent data = getIntent();
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                mUserId = extras.getInt(USER_ID);
                mShowPrivateMessageButton = extras.getBoolean(SHOW_OPEN_PM_BUTTON, true);
            }
        }

        // Runs on every onCreate, recreation included, and replace swaps out any fragment already
        // in the container instead of adding a second one.
        UserProfileFragment fragment = UserProfileFragment.newInstance(mUserId, mShowPrivateMessageButton);
        getSupportFragmentManager().beginTransaction().replace(vFragmentContainer.getId(), fragment).commit();
    }
}
