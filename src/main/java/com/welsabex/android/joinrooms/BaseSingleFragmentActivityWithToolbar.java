package com.welsabex.android.joinrooms;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welsabex.android.R;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.utils.Utils;

/**
 * Base for screens that show one fragment below a toolbar. It sets the shared layout (toolbar
 * R.id.main_toolbar, fragment container R.id.main_fragment_container), so a subclass binds its
 * views right after super.onCreate, calls setupToolbarWithBackIcon and puts its fragment into the
 * container.
 */
public abstract class BaseSingleFragmentActivityWithToolbar extends BaseActivity {
    Toolbar vToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment_with_toolbar);
    }

    /**
     * A null title hides the title text so a custom title view can be used instead.
     */
    protected void setupToolbarWithBackIcon(String title) {
        setSupportActionBar(vToolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (title != null) {
                ab.setTitle(title);
            } else {
                ab.setDisplayShowTitleEnabled(false);
            }
        }
        vToolbar.setNavigationIcon(Utils.getDrawable(this, R.drawable.ic_navigation_arrow_back_white));
        // The back arrow acts like the system back button.
        vToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
}
