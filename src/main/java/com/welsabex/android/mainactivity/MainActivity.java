/*
 * Runs the main screen's life cycle around WelsaBexAPI's session state. onCreate checks
 * authentication, then builds the toolbar, the drawer and a two-page pager whose
 * ChannelListFragments are found by FragmentPagerAdapter's tags. onResume checks the token again,
 * refreshes the organization views and requests both overviews. The onEventMainThread methods take
 * EventBus events on the main thread. They edit the favorites overview held in the SessionContext
 * and then post a favorites-tagged EventOverviewUpdated so that tab rebuilds. The search view, the
 * pager and the tabs coordinate through setFragmentsToSearchMode, and the fragments report unread
 * counts back through setChatsUnreadCount. Every organization change ends in
 * refreshOrganizationUI, which may switch organization before redrawing.
 */
package com.welsabex.android.mainactivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.BuildConfig;
import com.welsabex.android.R;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.api.ChannelReadEvent;
import com.welsabex.android.api.LastMessageChangedEvent;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.EventOverviewUpdated;
import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.api.events.OrganizationUpdatedEvent;
import com.welsabex.android.api.events.OrganizationsInitializedEvent;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.ChannelsOverview;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.SessionContext;
import com.welsabex.android.api.models.User;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.channels.RoomDialogFragment;
import com.welsabex.android.externalauth.ExternalAuthUtility;
import com.welsabex.android.joinrooms.JoinRoomsActivity;
import com.welsabex.android.login.IntroActivity;
import com.welsabex.android.mainactivity.channellist.ChannelListFragment;
import com.welsabex.android.mainactivity.channellist.UserDisplayer;
import com.welsabex.android.mainactivity.events.DeletedChannelEvent;
import com.welsabex.android.mainactivity.events.JoinedOrLeftChannelEvent;
import com.welsabex.android.mainactivity.events.UpdatedChannelEvent;
import com.welsabex.android.mainactivity.events.UserJoinedOrganizationEvent;
import com.welsabex.android.mainactivity.events.UserLeftOrganizationEvent;
import com.welsabex.android.settings.SettingsActivity;
import com.welsabex.android.utils.CLog;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import io.karim.MaterialTabs;

/**
 * The launcher: the user's chats and favorites in two tabs, a search over rooms and people in the
 * toolbar, and a drawer with the user, the organizations and the app's other screens. Without an
 * auth token it hands over to the log-in.
 *
 * WelsaBexAPI keeps the chats overview in step with the server's events itself; this screen keeps
 * the favorites overview (which holds copies of the pinned channels) and the organization in step.
 */
public class MainActivity extends BaseActivity implements SearchView.OnQueryTextListener, DrawerAdapter.OnDrawerItemClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    @BindView(R.id.main_toolbar)
    Toolbar vToolbar;

    @BindView(R.id.view_pager)
    ViewPager vViewPager;

    @BindView(R.id.main_toolbar_title)
    TextView vToolbarTitleText;

    @BindView(R.id.drawer_left_recyclerView)
    RecyclerView vDrawerRecyclerView;

    @BindView(R.id.drawer_layout)
    DrawerLayout vDrawerLayout;

    @BindView(R.id.drawer_header_picture)
    SimpleDraweeView vHeaderAvatar;

    @BindView(R.id.drawer_header_name)
    TextView vHeaderNameText;

    @BindView(R.id.drawer_header_organization)
    TextView vHeaderOrganizationText;

    @BindView(R.id.material_tabs)
    MaterialTabs vMaterialTabs;

    /**
     * Set in onCreate; used to find the pager's fragments by tag for scrolling to the top and for
     * search mode.
     */
    private FragmentManager mFragmentManager;

    /**
     * Set in onCreateOptionsMenu, so it is null until the menu exists; every use checks for that.
     */
    private MenuItem mSearchMenuItem;

    private ChannelListFragmentPagerAdapter mChannelListFragmentPagerAdapter;

    private DrawerAdapter mDrawerAdapter;

    /**
     * Chats with unread messages per tab, as the tabs' ChannelListFragments report them; shown in
     * the tab titles.
     */
    private final int[] mUnreadCounts = new int[2];

    /**
     * Makes the current organization one the user belongs to: the stored one while the user is
     * still in it, else the user's first. Returns true when it picked another one, whose chat
     * config is then loaded.
     */
    public static boolean joinAppropriateOrganization() {
        User currentUser = WelsaBexAPI.getInstance().getCurrentUser(true);
        if (currentUser == null || currentUser.getOrganizationsSparseArray() == null
                || currentUser.getOrganizationsSparseArray().size() == 0) {
            return false;
        }
        SparseArray<Organization> organizationsSparseArray = currentUser.getOrganizationsSparseArray();
        SessionContext sessionContext = WelsaBexAPI.getInstance().getSessionContext();
        // SparseArray.get returns null for a missing key, so a stored id that is not among the
        // user's organizations falls through to the switch below.
        if (organizationsSparseArray.get(sessionContext.getCurrentOrganizationId()) != null) {
            return false;
        }

        CLog.i(TAG, "joining organization " + organizationsSparseArray.valueAt(0).getId());
        // valueAt(0) is the entry with the smallest key. Example: with organizations keyed 4 and 9
        // and 7 stored, this switches to 4; with 9 stored, nothing changes and false is returned
        // earlier.
        WelsaBexAPI.getInstance().switchToOrganization(organizationsSparseArray.valueAt(0).getId());
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelsaBexApp.getInstance().getAppComponent().inject(this);

        // Flavours with an external authenticator take over its server URL first; without the
        // authenticator installed this has sent the user to the store and finished.
        if (BuildConfig.EXTERNAL_AUTH && !ExternalAuthUtility.initExternalAuth(this)) {
            return;
        }

        if (WelsaBexAPI.getInstance().getAuthToken() == null) {
            // Returns before setContentView and binding, so the view fields stay null on this
            // path.
            openLogInAndFinish();
            return;
        }

        setContentView(R.layout.activity_main);
        // Must follow setContentView, because binding looks the views up in the layout that was
        // just set.
        ButterKnife.bind(this);

        mFragmentManager = getSupportFragmentManager();

        // Creates mDrawerAdapter, which refreshOrganizationUI in onResume needs in order to fill
        // the drawer.
        setUpToolbarAndDrawer();

        // Its tab titles read mUnreadCounts, which stay 0 until the fragments call
        // setChatsUnreadCount.
        mChannelListFragmentPagerAdapter = new ChannelListFragmentPagerAdapter(mFragmentManager);
        vViewPager.setAdapter(mChannelListFragmentPagerAdapter);
        vViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A search belongs to the tab it was typed in; closing it empties the query, which
                // takes every tab back to its overview.
                if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                    mSearchMenuItem.collapseActionView();
                }
            }
        });
        // Reselecting the shown tab scrolls its list to the top. A fragment the pager has not
        // created yet is skipped by the instanceof check.
        vMaterialTabs.setOnTabReselectedListener(tabPosition -> {
            Fragment fragment = mFragmentManager.findFragmentByTag(mChannelListFragmentPagerAdapter.getFragmentTag(tabPosition));
            if (fragment instanceof ChannelListFragment) {
                ((ChannelListFragment) fragment).scrollToTop();
            }
        });
        // Tabs take their titles from getPageTitle, so they are wired only after the adapter.
        vMaterialTabs.setViewPager(vViewPager);
        // The title, drawer and organization are filled in onResume.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Already handed over to the log-in in onCreate.
        if (isFinishing()) {
            return;
        }
        // The token may be cleared while the activity is in the background (a log-out elsewhere),
        // so it is checked again on every resume.
        if (WelsaBexAPI.getInstance().getAuthToken() == null) {
            openLogInAndFinish();
            return;
        }

        if (BuildConfig.EXTERNAL_AUTH) {
            ExternalAuthUtility.openChannelPassedFromExternalAuthApp(this);
        }

        // On every return: a chat opened from another organization's notification may have made
        // that one current.
        refreshOrganizationUI();
        // Requested after refreshOrganizationUI, so the overviews belong to the organization it
        // may have switched to.
        reloadOverviews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The item is kept so that back, tab changes and the search handling can reach the action
        // view later.
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_channels));
        // This activity receives every query change, and onQueryTextChange drives both tabs from
        // it.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Back closes the drawer first, then the search, and only then leaves.
     */
    @Override
    public void onBackPressed() {
        // vDrawerLayout is null when onCreate handed over to log-in before binding.
        if (vDrawerLayout != null && vDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            vDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling; results already
        // follow the typing through onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each changed character sends a new search; a null or empty query counts as a cleared
        // search.
        if (query != null && query.length() > 0) {
            // Results come back as EventSearchChannels, which the fragments in search mode show.
            setFragmentsToSearchMode(true);
            WelsaBexAPIClient.getInstance().searchChannels(query);
        } else {
            // An emptied query leaves search mode and loads the overview again.
            setFragmentsToSearchMode(false);
            WelsaBexAPIClient.getInstance().getChannelsOverview();
        }
        return false;
    }

    /**
     * Called by each tab's ChannelListFragment whenever it rebuilds its list; the count is shown
     * in that tab's title.
     */
    public void setChatsUnreadCount(int viewPagerPosition, int unreadCount) {
        // Skips a redraw when a fragment rebuilds with an unchanged count. viewPagerPosition must
        // be 0 or 1, the two slots of mUnreadCounts.
        if (mUnreadCounts[viewPagerPosition] == unreadCount) {
            return;
        }
        mUnreadCounts[viewPagerPosition] = unreadCount;
        // Makes the tabs call getPageTitle again, which adds the count to the title.
        vMaterialTabs.notifyDataSetChanged();
    }

    //region Drawer

    @Override
    public void onOrganizationClick(Organization organization) {
        vDrawerLayout.closeDrawer(GravityCompat.START);
        // Picking the organization that is already current only closes the drawer.
        if (organization.getId() == WelsaBexAPI.getCurrentOrganizationId()) {
            return;
        }

        // The switch comes first so that refreshOrganizationUI and the overview requests read the
        // new organization.
        WelsaBexAPI.getInstance().switchToOrganization(organization.getId());
        refreshOrganizationUI();
        // The tabs show what is known of the new organization at once, then its fresh overview.
        EventBus.getDefault().post(new EventOverviewUpdated());
        reloadOverviews();
    }

    @Override
    public void onItemClick(int item) {
        vDrawerLayout.closeDrawer(GravityCompat.START);
        // item is one of DrawerAdapter's ITEM_ constants; any other value does nothing.
        switch (item) {
            case DrawerAdapter.ITEM_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case DrawerAdapter.ITEM_JOIN_ROOMS:
                startActivity(new Intent(this, JoinRoomsActivity.class));
                break;
            case DrawerAdapter.ITEM_CREATE_ROOM:
                // Create mode reads neither channel id nor name.
                RoomDialogFragment.newInstance(RoomDialogFragment.CREATE_MODE, Channel.INVALID_CHANNEL_ID, null)
                        .show(getSupportFragmentManager(), "dialog");
                break;
            case DrawerAdapter.ITEM_LOG_OUT:
                logOut();
                break;
        }
    }

    //endregion

    //region Events

    /**
     * Posted when the user and the current organization have been loaded (after log-in and after
     * each reconnect).
     */
    public void onEventMainThread(OrganizationsInitializedEvent event) {
        refreshOrganizationUI();
    }

    /**
     * WelsaBexAPI has already stored the organization in the user; its name may have changed.
     */
    public void onEventMainThread(OrganizationUpdatedEvent event) {
        refreshOrganizationUI();
    }

    public void onEventMainThread(UpdatedChannelEvent event) {
        // The favorites tab rebuilds only when updateChannel returns true; an event without a
        // channel is ignored.
        ChannelsOverview favoritesOverview = WelsaBexAPI.getInstance().getSessionContext().getFavoriteChannelsOverview();
        if (favoritesOverview != null && event.updatedChannelObject.channel != null
                && favoritesOverview.updateChannel(event.updatedChannelObject.channel)) {
            notifyFavoritesChanged();
        }
    }

    public void onEventMainThread(DeletedChannelEvent event) {
        // The channel is removed whoever deleted it; removeFromFavorites does nothing when the
        // channel was not pinned.
        removeFromFavorites(event.deletedChannelObject.channelId);
    }

    /**
     * A room the user left is no favorite of theirs any more; a joined one is not pinned yet.
     */
    public void onEventMainThread(JoinedOrLeftChannelEvent event) {
        // Other users leaving a pinned room do not touch this user's favorites.
        if (!event.mJoined && isCurrentUser(event.mJoinedOrLeftChannelObject.userId)) {
            removeFromFavorites(event.mJoinedOrLeftChannelObject.channelId);
        }
    }

    /**
     * The user read a channel, here or on another device.
     */
    public void onEventMainThread(ChannelReadEvent event) {
        ChannelsOverview favoritesOverview = WelsaBexAPI.getInstance().getSessionContext().getFavoriteChannelsOverview();
        // Only this user's reads count, and only for channels present in the favorites.
        if (favoritesOverview != null && isCurrentUser(event.channelReadObject.userId)
                && favoritesOverview.getChannel(event.channelReadObject.channelId) != null) {
            favoritesOverview.setChannelRead(event.channelReadObject.channelId);
            notifyFavoritesChanged();
        }
    }

    /**
     * WelsaBexAPI has put the new message into the chats overview. A channel not loaded there yet
     * (older than the loaded pages, or just opened by someone else) comes with a fresh overview;
     * a pinned one gets the message and unread count in the favorites too.
     */
    public void onEventMainThread(LastMessageChangedEvent event) {
        SessionContext sessionContext = WelsaBexAPI.getInstance().getSessionContext();
        // With no chats overview loaded yet there is nothing to update, and no reload is started
        // from here.
        if (sessionContext.getChannelsOverview() == null) {
            return;
        }
        Channel channel = sessionContext.getChannelsOverview().getChannel(event.channelId);
        if (channel == null) {
            // The whole overview is requested again rather than the single channel, and the
            // favorites are not updated on this path.
            WelsaBexAPIClient.getInstance().getChannelsOverview();
            return;
        }

        ChannelsOverview favoritesOverview = sessionContext.getFavoriteChannelsOverview();
        if (favoritesOverview == null) {
            return;
        }
        Channel favoriteChannel = favoritesOverview.getChannel(event.channelId);
        // Pinning from the chats tab puts the very same object into the favorites.
        if (favoriteChannel != null && favoriteChannel != channel && channel.getLastMessage() != null) {
            // Copies both the last message and the unread count from the chats copy, so the
            // favorites row shows the same state.
            favoriteChannel.setLastMessageAndLastMessageTime(channel.getLastMessage());
            favoriteChannel.setUnreadCount(channel.getUnreadCount());
            notifyFavoritesChanged();
        }
    }

    /**
     * The user was added to another organization: it is loaded and offered in the drawer.
     */
    public void onEventMainThread(UserJoinedOrganizationEvent event) {
        UserJoinedOrganizationEvent.UserJoinedOrganizationObject joined = event.userJoinedOrganizationObject;
        // Events about other users joining organizations are ignored, and so is an event without a
        // user.
        if (joined.user == null || !isCurrentUser(joined.user.getId())) {
            return;
        }
        WelsaBexAPIClient.getInstance().getOrganization(joined.organizationId, response -> {
            // The user is read again when the response arrives, because it may be gone by then.
            User currentUser = WelsaBexAPI.getInstance().getCurrentUser(true);
            if (response.getError() == null && response.getResponse() != null && currentUser != null) {
                // put replaces any entry with the same id, so a repeated event adds no duplicate
                // row.
                currentUser.getOrganizationsSparseArray().put(response.getResponse().getId(), response.getResponse());
                // With a second organization present, the drawer now shows the organization rows.
                refreshOrganizationUI();
            }
        }, null);
    }

    /**
     * The user was removed from an organization: leaving the current one switches to another,
     * leaving the last one logs out.
     */
    public void onEventMainThread(UserLeftOrganizationEvent event) {
        User currentUser = WelsaBexAPI.getInstance().getCurrentUser(true);
        if (currentUser == null || !isCurrentUser(event.userLeftOrganizationObject.userId)) {
            return;
        }
        // If the removed organization was current, refreshOrganizationUI below switches to another
        // one through joinAppropriateOrganization.
        currentUser.getOrganizationsSparseArray().remove(event.userLeftOrganizationObject.organizationId);
        // Checked before refreshOrganizationUI, because with no organizations left
        // joinAppropriateOrganization returns false and would keep the lost one.
        if (currentUser.getOrganizationsSparseArray().size() == 0) {
            logOut();
            return;
        }
        refreshOrganizationUI();
    }

    //endregion

    private void setUpToolbarAndDrawer() {
        setSupportActionBar(vToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The organization's name goes into the toolbar's own title view.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // getDimension returns pixels, so the size is applied in pixel units to avoid scaling it a
        // second time.
        vToolbarTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.toolbar_text_size_room));

        // The toggle puts the drawer icon into the toolbar and opens the drawer from it.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, vDrawerLayout, vToolbar, R.string.drawer_open, R.string.drawer_close);
        vDrawerLayout.addDrawerListener(drawerToggle);
        // Makes the toggle's icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        // This activity is the click listener for both the organization rows and the action rows.
        mDrawerAdapter = new DrawerAdapter(this, this);
        vDrawerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        vDrawerRecyclerView.setAdapter(mDrawerAdapter);
    }

    /**
     * Title, drawer header and drawer rows from the current user and organization. An
     * organization the user no longer belongs to is replaced first, and its overview loaded.
     */
    private void refreshOrganizationUI() {
        User currentUser = WelsaBexAPI.getInstance().getCurrentUser(true);
        // With no user loaded, the views keep what they show until OrganizationsInitializedEvent
        // calls this again.
        if (currentUser == null) {
            return;
        }

        // Runs before the current organization is read, so the title and the drawer show the
        // replacement. The posted event lets both tabs redraw at once.
        if (joinAppropriateOrganization()) {
            EventBus.getDefault().post(new EventOverviewUpdated());
            reloadOverviews();
        }

        Organization currentOrganization = WelsaBexAPI.getInstance().getCurrentOrganization();
        if (currentOrganization != null) {
            vToolbarTitleText.setText(currentOrganization.getName());
            vHeaderOrganizationText.setText(currentOrganization.getName());
        } else {
            // Without an organization the title falls back to the app name, and the header's
            // organization line is cleared.
            vToolbarTitleText.setText(getString(R.string.app_name));
            vHeaderOrganizationText.setText(null);
        }

        UserDisplayer.displayAvatar(this, currentUser.getAvatarUrl(), vHeaderAvatar);
        vHeaderNameText.setText(currentUser.getDisplayName());

        // Passes the user's whole SparseArray; the adapter decides whether organization rows
        // appear.
        mDrawerAdapter.setOrganizations(currentUser.getOrganizationsSparseArray(), currentOrganization);
    }

    /**
     * Both tabs' lists come back as EventOverviewUpdated.
     */
    private void reloadOverviews() {
        WelsaBexAPIClient.getInstance().getChannelsOverview();
        WelsaBexAPIClient.getInstance().getChannelsPinnedOverview();
    }

    private void removeFromFavorites(int channelId) {
        ChannelsOverview favoritesOverview = WelsaBexAPI.getInstance().getSessionContext().getFavoriteChannelsOverview();
        // Checked first, so nothing is posted when the channel was not pinned.
        if (favoritesOverview != null && favoritesOverview.getChannel(channelId) != null) {
            favoritesOverview.removeChannel(channelId);
            notifyFavoritesChanged();
        }
    }

    /**
     * Only the favorites tab rebuilds its list for this tag.
     */
    private void notifyFavoritesChanged() {
        EventBus.getDefault().post(new EventOverviewUpdated().setEventTag(EventResponse.CHANNEL_OVERVIEW_FAVORITES_TAG));
    }

    private boolean isCurrentUser(int userId) {
        // Boxed for equals, so a null current user id never equals any user.
        return Integer.valueOf(userId).equals(WelsaBexAPI.getInstance().getCurrentUserId());
    }

    private void setFragmentsToSearchMode(boolean searchMode) {
        // Fragments the pager has not created yet are not found, and the instanceof check skips
        // them.
        for (int iPage = 0; iPage < mChannelListFragmentPagerAdapter.getCount(); iPage++) {
            Fragment fragment = mFragmentManager.findFragmentByTag(mChannelListFragmentPagerAdapter.getFragmentTag(iPage));
            if (fragment instanceof ChannelListFragment) {
                ((ChannelListFragment) fragment).setSearchMode(searchMode);
            }
        }
    }

    /**
     * The log-in of this flavour: the intro, or the external authenticator. Zero animations, so
     * this activity is never seen flashing before it.
     */
    private void openLogInAndFinish() {
        // Finishing first and then clearing the transition keeps this activity's close animation
        // from playing.
        finish();
        overridePendingTransition(0, 0);
        if (BuildConfig.EXTERNAL_AUTH) {
            ExternalAuthUtility.requestExternalAuth(this);
        } else {
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    /**
     * IntroActivity resets WelsaBexAPI (socket, session, stored messages) when it sees the extra;
     * the cleared task leaves no screen of the old session behind.
     */
    private void logOut() {
        Intent introActivityIntent = new Intent(this, IntroActivity.class);
        introActivityIntent.putExtra(IntroActivity.RESET_WELSABEX_API, true);
        introActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(introActivityIntent);
        finish();
    }

    /**
     * An inner class rather than a static one, so it can read the activity's mUnreadCounts and
     * call getString.
     */
    public class ChannelListFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Position 0 is chats, position 1 is favorites, as ChannelListFragment's
         * VIEW_PAGER_POSITION constants.
         */
        private final String[] TITLES = {getString(R.string.CHATS), getString(R.string.FAVORITES)};

        public ChannelListFragmentPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: with 3 unread chats, position 0 returns the chats title followed by " (3)";
            // a count of 0 gives the bare title.
            return mUnreadCounts[position] > 0 ? TITLES[position] + " (" + mUnreadCounts[position] + ")" : TITLES[position];
        }

        @Override
        public int getCount() {
            // Two pages, matching the two slots of mUnreadCounts.
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment
            // under the position's tag, so restored fragments are reused instead.
            return ChannelListFragment.newInstance(position, false, null);
        }

        private String getFragmentTag(int position) {
            // The tag FragmentPagerAdapter gives its fragments: the pager's view id plus the
            // position.
            return "android:switcher:" + R.id.view_pager + ":" + position;
        }
    }
}
