/*
 * Supplies the content view for every screen built on this class. setContentView runs inside
 * onCreate, right after the parent's onCreate, so a subclass can look up the toolbar or the
 * fragment container only after its own super.onCreate call.
 */
package com.welsabex.android.joinrooms;

import android.os.Bundle;

import com.welsabex.android.R;
import com.welsabex.android.channels.BaseActivityWithToolbar;

/**
 * Base for screens that show one fragment below a toolbar. It sets the shared layout (toolbar
 * R.id.main_toolbar, fragment container R.id.main_fragment_container), so a subclass binds its
 * views right after super.onCreate, calls setupToolbarWithBackIcon and puts its fragment into the
 * container.
 */
public abstract class BaseSingleFragmentActivityWithToolbar extends BaseActivityWithToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment_with_toolbar);
    }
}
