/*
 * Shows the user's channel lists in two swipeable tabs so that text or media received through a
 * send intent can be handed to the channel list fragments. onCreate sends users without an auth
 * token to the intro screen; otherwise it binds views and wires up the pager, tabs and toolbar.
 * onResume reads the current intent, keeps the shared text or a cached copy of the shared media in
 * fields, and requests the channel overview. The pager adapter packs those fields into the
 * arguments of each fragment it creates. The search view drives all pages together, and
 * organization updates arrive over EventBus only between onStart and onStop, refreshing the
 * toolbar title.
 */
package com.welsabex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.OrganizationsInitializedEvent;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.User;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.login.IntroActivity;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.android.mainactivity.channellist.ChannelListFragment;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.event.EventBus;

import io.karim.MaterialTabs;

import java.lang.reflect.Field;

public class ShareWithChannelActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = ShareWithChannelActivity.class.getSimpleName();

    /**
     * This event is fired when the organizations list is being updated
     */
    public void onEventMainThread(OrganizationsInitializedEvent event) {
        // Runs on the main thread because EventBus dispatches by the onEventMainThread name, and
        // it is only reached while the activity is registered, between onStart and onStop.
        refreshOrganizationUI();
    }


    @BindView(R.id.main_toolbar)
    Toolbar vToolbar;

    @BindView(R.id.view_pager)
    ViewPager vViewPager;

    @BindView(R.id.main_toolbar_title)
    TextView vToolbarTitleText;

    @BindView(R.id.material_tabs)
    MaterialTabs vMaterialTabs;

    /**
     * Shared content from the latest ACTION_SEND intent, filled in onResume and read by the pager
     * adapter when it builds a fragment; nothing resets these fields between intents.
     */
    private String mExtraText;
    private Uri mExtraMediaUri;
    /**
     * Path of the copy made by Utils.copyFileToCache; it keeps its previous value, null at first,
     * when copying fails.
     */
    private String mSharedMediaFilePath;

    private FragmentManager mFragmentManager;


    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, which onBackPressed checks
     * for.
     */
    private MenuItem mSearchMenuItem;

    private ChannelListFragmentPagerAdapter mChannelListFragmentPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelsaBexApp.getInstance().getAppComponent().inject(this);

        // Without an auth token the activity closes with no transition animation and opens the
        // intro screen; returning here skips setContentView and view binding entirely.
        if (WelsaBexAPI.getInstance().getAuthToken() == null) {

            finish();
            overridePendingTransition(0, 0);

            // Take user to the login intro:
            Intent introActivityIntent = new Intent(ShareWithChannelActivity.this, IntroActivity.class);
            ShareWithChannelActivity.this.startActivity(introActivityIntent);
            return;
        }

        setContentView(R.layout.activity_main_share_mode);
        ButterKnife.bind(this);

        mFragmentManager = getSupportFragmentManager();

        setUpToolbar();

        mChannelListFragmentPagerAdapter = new ChannelListFragmentPagerAdapter(getSupportFragmentManager());

        vViewPager.setAdapter(mChannelListFragmentPagerAdapter);
        vViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so onPrepareOptionsMenu sets the search hint again for the new
                // tab.
                invalidateOptionsMenu();

                // When tab is changed, set all fragments to not in search mode
                for (int iPage = 0; iPage < mChannelListFragmentPagerAdapter.getCount(); iPage++) {
                    Fragment fragment = mFragmentManager.findFragmentByTag(mChannelListFragmentPagerAdapter.getFragmentTag(iPage));
                    if (fragment != null && fragment instanceof ChannelListFragment) {
                        ChannelListFragment channelListFragment = (ChannelListFragment) fragment;
                        channelListFragment.setSearchMode(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        vMaterialTabs.setOnTabReselectedListener(new MaterialTabs.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int tabPosition) {
                // Fragments are found by the tag FragmentPagerAdapter gives them, so only
                // positions already instantiated respond; tapping the current tab again scrolls
                // its list to the top.
                Fragment fragment = mFragmentManager.findFragmentByTag(mChannelListFragmentPagerAdapter.getFragmentTag(tabPosition));
                if (fragment != null && fragment instanceof ChannelListFragment) {
                    ((ChannelListFragment) fragment).scrollToTop();
                }
            }
        });

        // The pager already has its adapter at this point, and the tabs take their titles and
        // count from it.
        vMaterialTabs.setViewPager(vViewPager);
        // Sets the title from organization data already loaded, without waiting for the next
        // OrganizationsInitializedEvent.
        refreshOrganizationUI();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the newly shared content
        // instead of the intent that first launched the activity.
        setIntent(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered guard avoids a second register call, since EventBus rejects registering
        // the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume: if the token is gone, the activity closes without reading
        // the intent or fetching channels.
        if (WelsaBexAPI.getInstance().getAuthToken() == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // Only ACTION_SEND is handled; any other action, or none at all, skips straight to the
            // channel overview request.
            if (Intent.ACTION_SEND.equals(action)) {
                CLog.e(TAG, "Intent is ACTION_SEND. More about intent: " + intent.toString());
                CLog.e(TAG, "Extras of intent: " + String.valueOf(intent.getExtras()));

                if (intent.getExtras() != null) {
                    String type = intent.getType(); // mime type of the file
                    // Plain text takes EXTRA_TEXT; image, video and application types take the
                    // EXTRA_STREAM URI; any other type, or a missing one, leaves the shared fields
                    // untouched. For example, image/jpeg goes down the media path, while text/html
                    // matches neither branch.
                    if ("text/plain".equals(type)) {
                        // Get text content
                        mExtraText = intent.getExtras().getString(Intent.EXTRA_TEXT);
                    } else if (type != null && (
                            type.startsWith("image/") ||
                                    type.startsWith("video/") ||
                                    type.startsWith("application/"))) {
                        // Get media content
                        mExtraMediaUri = intent.getParcelableExtra (Intent.EXTRA_STREAM);
                        if (mExtraMediaUri != null) {
                            try {
                                // The stream is copied into the cache so that a file path exists
                                // for upload; on failure the error is logged, the URI stays set
                                // and the path keeps its prior value.
                                mSharedMediaFilePath = Utils.copyFileToCache(this, mExtraMediaUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CLog.e(TAG, "Failed to copy the shared media to temp folder for upload");
                            }
                        }
                    }
                }

                String dataString = intent.getDataString();
                CLog.e(TAG, "Intent dataString = "  + dataString);
            }
        }

        // Requested on every resume, whether or not a share arrived, so fresh channel data is
        // asked for each time the screen comes to the front.
        WelsaBexAPIClient.getInstance().getChannelsOverview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so organization events are not delivered while
        // the activity is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_share_with_channel, menu);

        // Kept for onPrepareOptionsMenu and onBackPressed, which both use it after the menu
        // exists.
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_for_user));
        searchView.setOnQueryTextListener(this);
        // When the query field gains focus, the keyboard is shown after a 200 ms delay posted on
        // the view, targeting whichever child holds focus at that moment.
        searchView.setOnQueryTextFocusChangeListener((view, queryTextFocused) -> {

            if(queryTextFocused) {
                view.postDelayed(() -> ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(view.findFocus(), 0), 200);
            }
        });

        TextView searchTextView = (TextView) searchView.findViewById(R.id.search_src_text);
        if (searchTextView != null) {
            searchTextView.setTextColor(Color.WHITE);
            searchTextView.setCursorVisible(true);
            try {
                // Writes 0 into TextView's private mCursorDrawableRes through reflection; the
                // lookup can fail where the platform lacks that field, in which case the exception
                // goes to Crashlytics and the text view keeps its white text and visible cursor.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, 0);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // Tapping the search icon hides the keyboard from the focused view; with no
                // focused view there is no window token to pass, so the handler returns.
                View focusView = ShareWithChannelActivity.this.getCurrentFocus();
                if (focusView == null) {
                    return;
                }

                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int currentTab = vViewPager.getCurrentItem();

        // Runs after each invalidateOptionsMenu from a page change, and relies on mSearchMenuItem
        // having been set by onCreateOptionsMenu.
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        if (currentTab == 1) {
            searchView.setQueryHint(getString(R.string.search_channels));
        } else {
            searchView.setQueryHint(getString(R.string.search_channels));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setUpToolbar() {

        //get the toolbar and set it as the action bar
        if (vToolbar != null) {
            // The toolbar becomes the action bar with its built-in title hidden; the organization
            // name is shown in a separate TextView instead, and an up arrow acts like the back
            // key.
            setSupportActionBar(vToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // Set title of the Activity:
            if (WelsaBexAPI.getInstance().getCurrentOrganization() != null) {
                vToolbarTitleText.setText(WelsaBexAPI.getInstance().getCurrentOrganization().getName());
            } else {
                vToolbarTitleText.setText(getString(R.string.app_name));
            }
            // getDimension already returns pixels, hence COMPLEX_UNIT_PX; passing the value as sp
            // would scale it twice.
            vToolbarTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.toolbar_text_size_room));
        }
    }



    /**
     * The list of organizations from the user data will be analyzed here
     */
    private void refreshOrganizationUI() {
        // Nothing changes when there is no user yet or the user belongs to no organization; the
        // title then keeps whatever setUpToolbar or an earlier call set.
        User currentUser = WelsaBexAPI.getInstance().getCurrentUser(true);
        if (currentUser == null) {
            return;
        }
        SparseArray<Organization> organizationsSparseArray = currentUser.getOrganizationsSparseArray();

        if (organizationsSparseArray == null || organizationsSparseArray.size() == 0) {
            // User has no organizations
            return;
        }

        // Called before the title is read, so any change it makes to the current organization
        // shows in the title.
        MainActivity.joinAppropriateOrganization();

        // Set title of the Activity:
        if (WelsaBexAPI.getInstance().getCurrentOrganization() != null) {
            vToolbarTitleText.setText(WelsaBexAPI.getInstance().getCurrentOrganization().getName());
        } else {
            vToolbarTitleText.setText(getString(R.string.app_name));
        }
    }

    /**
     * Applies one mode to every page whose fragment exists; pages not yet created are skipped.
     */
    private void setFragmentsToSearchMode(boolean searchMode) {
        for (int iPage = 0; iPage < mChannelListFragmentPagerAdapter.getCount(); iPage++) {
            Fragment fragment = mFragmentManager.findFragmentByTag(mChannelListFragmentPagerAdapter.getFragmentTag(iPage));
            if (fragment != null && fragment instanceof ChannelListFragment) {
                ChannelListFragment channelListFragment = (ChannelListFragment) fragment;
                channelListFragment.setSearchMode(searchMode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Check if search is expanded, if so close it
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);

        } else {

            super.onBackPressed();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; results already come
        // from onQueryTextChange on each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The cast expects the current page to hold a ChannelListFragment; if that page's fragment
        // has not been created yet, the query is ignored.
        ChannelListFragment channelListFragment = (ChannelListFragment) mFragmentManager
                .findFragmentByTag(mChannelListFragmentPagerAdapter.getFragmentTag(vViewPager.getCurrentItem()));
        if (channelListFragment == null) {
            return false;
        }

        // Example: typing "ab" sends searches for "a" and then "ab"; deleting back to empty leaves
        // search mode on all pages and requests the overview again.
        if (query != null && query.length() > 0) {
            // Search channels for the query
            setFragmentsToSearchMode(true);
            WelsaBexAPIClient.getInstance().searchChannels(query);
        } else {
            // When query is empty, leave search mode and reload the overview
            setFragmentsToSearchMode(false);
            WelsaBexAPIClient.getInstance().getChannelsOverview();
        }
        return false;
    }

    /**
     * Non-static so it can call getString and read the activity's shared-content fields when it
     * builds fragments.
     */
    public class ChannelListFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Two titles fix the page count at two, and getPageTitle indexes this array directly by
         * position.
         */
        private final String[] TITLES = {getString(R.string.CHATS), getString(R.string.FAVORITES)};

        public ChannelListFragmentPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with the page's tag exists, so
            // each fragment gets the shared-content values present at its creation, and later
            // intents do not reach it.
            Bundle args = new Bundle();
            args.putString("SHARED_TEXT", mExtraText);
            args.putParcelable("SHARED_MEDIA_URI", mExtraMediaUri);
            args.putString("SHARED_MEDIA_FILE_PATH", mSharedMediaFilePath);
            return ChannelListFragment.newInstance(position, true, args);
        }

        private String getFragmentTag(int position) {
            // Matches the name FragmentPagerAdapter gives its fragments under the default item id,
            // so findFragmentByTag can reach them; position 1 gives android:switcher:<view_pager
            // id>:1.
            return "android:switcher:" + R.id.view_pager + ":" + "" + position;
        }
    }
}
