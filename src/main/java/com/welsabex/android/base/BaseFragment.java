package com.welsabex.android.base;

import androidx.fragment.app.Fragment;

import com.welsabex.android.WelsaBexApp;
import com.squareup.leakcanary.RefWatcher;

/**
 * Base fragment that hands itself to the leak watcher once destroyed.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * True for a fragment shown over its activity's own screen (e.g. a full-screen image), where
     * back should close the fragment instead of the activity; the hosting activity asks this in
     * onBackPressed.
     */
    public boolean overridesBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watcher may be null, for example when none is installed, so it is checked before
        // use.
        RefWatcher refWatcher = WelsaBexApp.getRefWatcher(getActivity());
        if (refWatcher != null){
            refWatcher.watch(this);
        }

    }
}
