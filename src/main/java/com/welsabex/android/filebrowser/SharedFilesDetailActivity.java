/*
 * Hosts a SharedFilesDetailFragment for one shared file inside the toolbar activity's fragment
 * container. onCreate binds views, sets up the back-arrow toolbar, reads the channel id, file JSON
 * and cache flag from the launching intent's extras, and passes them to the fragment.
 */
package com.welsabex.android.filebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar;

public class SharedFilesDetailActivity extends BaseSingleFragmentActivityWithToolbar {

    public static final String CHANNEL_ID = "CHANNEL_ID";
    public static final String FILE_GSON = "FILE_GSON";
    public static final String IN_CACHE = "IN_CACHE";

    /**
     * Package-private so SharedFilesDetailActivity_ViewBinding can assign it. ButterKnife.bind
     * sets it in onCreate before the fragment transaction reads its id.
     */
    FrameLayout vFragmentContainer;

    /**
     * Package-private, like mFileGson and mInCache, so the Icepick injector in this package can
     * save and restore it.
     */
    int mChannelId;

    String mFileGson;

    boolean mInCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.shared_files));

        Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                mChannelId = extras.getInt(CHANNEL_ID);
                mFileGson = extras.getString(FILE_GSON);
                mInCache = extras.getBoolean(IN_CACHE);
            }
        }

        // Bundle.getInt returns 0 for a missing key, and a null intent or null extras also leave
        // the field at 0, so only an explicit -1 closes the activity. The return stops the
        // fragment from being created.
        if (mChannelId == -1) {
            finish();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        SharedFilesDetailFragment sharedFilesDetailFragment = SharedFilesDetailFragment.newInstance(mChannelId, mFileGson, mInCache);
        // replace swaps out any fragment already in the container instead of stacking a second
        // one.
        fragmentManager.beginTransaction()
                .replace(vFragmentContainer.getId(), sharedFilesDetailFragment)
                .commit();
    }
}
