package com.welsabex.android.channels;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welsabex.android.R;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.utils.Utils;

/**
 * Base for screens with a toolbar; vToolbar must be bound before the setup method is called.
 */
public abstract class BaseActivityWithToolbar extends BaseActivity {
    Toolbar vToolbar;

    /**
     * A null title hides the title text so a custom title view can be used instead.
     */
    protected void setupToolbarWithBackIcon(String title) {
        setSupportActionBar(vToolbar);

        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (title != null) {
                ab.setTitle(title);
            } else {
                ab.setDisplayShowTitleEnabled(false); //show not title - (used with own custom title views)
            }
        }
        // back in toolbar
        vToolbar.setNavigationIcon(Utils.getDrawable(this, R.drawable.ic_navigation_arrow_back_white));
        // The back arrow acts like the system back button.
        vToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
}
