/*
 * Shows the files shared in one channel as a paged list with sticky headers, and opens a detail
 * screen when a file is tapped. setUp runs from onCreateView: it builds the adapter and scroll
 * listener and loads the first batch, and the scroll listener asks for each later batch with the
 * current item count as offset. fetchSharedFilesFromDatabaseAndNetwork uses the network when it is
 * available, saving each batch to the database; otherwise it reads the stored files. It then
 * merges the results into the adapter and toggles the blank-state view. After the fragment has
 * been stopped once, onStart looks the channel up again and closes the activity if that request
 * returns an error.
 */
package com.welsabex.android.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.EndlessRecyclerViewScrollListener;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.SearchFilesResponse;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.mainactivity.channellist.BlankStateDisplayer;
import com.welsabex.android.utils.RxUtils;
import com.welsabex.android.utils.Utils;
import com.google.gson.Gson;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class SharedFilesFragment extends BaseFragment {
    private static final String TAG = "SharedFilesFragment";

    private SharedFilesActivity mSharedFilesActivity;
    private SharedFilesAdapter mSharedFilesAdapter;
    /**
     * Channel whose files are listed. setUp reads it from the "CHANNEL_ID" argument, and it is
     * used for every fetch, for the detail intent and for the onStart check.
     */
    private int mChannelId;
    /**
     * Holds only the most recent fetch, because each call to
     * fetchSharedFilesFromDatabaseAndNetwork overwrites it; onDestroy unsubscribes that one.
     */
    private Subscription mSubscription;
    /**
     * Keeps the end-of-list toast to one showing per fragment instance; nothing resets it, not
     * even setUp.
     */
    private boolean mDidShowNoMoreFilesToast = false;
    /**
     * Set when a fetch delivers a non-null but empty batch; onBottomReached shows its toast only
     * after that.
     */
    private boolean mAllFilesLoaded = false;

    @BindView(R.id.recycler_view)
    RecyclerView vRecyclerView;

    @BindView(R.id.blank_state_layout)
    View vBlankStateLayout;

    @Inject
    MessagesDataSource mMessagesDataSource;

    @Inject
    Gson mGsonParser;

    /**
     * False until the first onStop, so onStart skips the channel check on the very first start.
     */
    private boolean mWasPaused;

    /**
     * setUp reads the channel id back from the same "CHANNEL_ID" key, so the two keys must match;
     * if the key is missing, Bundle.getInt returns 0.
     */
    public static SharedFilesFragment newInstance(int channelId) {
        SharedFilesFragment fragment = new SharedFilesFragment();
        Bundle args = new Bundle();
        args.putInt("CHANNEL_ID", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SharedFilesActivity, or this cast throws ClassCastException. The
        // activity is the context for the layout manager, the adapter, the toasts and the detail
        // intent.
        mSharedFilesActivity = (SharedFilesActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWasPaused = false;
        // Fills mMessagesDataSource and mGsonParser. This runs before onCreateView, whose tap
        // handler and saveToDisk depend on both fields.
        WelsaBexApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shared_files, container, false);
        ButterKnife.bind(this, rootView);

        // Runs after ButterKnife.bind, so vRecyclerView and vBlankStateLayout are already set when
        // setUp uses them.
        setUp();
        return rootView;
    }

    public void setUp() {
        if (getArguments() != null) {
            mChannelId = getArguments().getInt("CHANNEL_ID");
            mAllFilesLoaded = false;

            final LinearLayoutManager layoutManager = new LinearLayoutManager(mSharedFilesActivity);
            vRecyclerView.setLayoutManager(layoutManager);

            // The tap handler below checks a file's URL against this set to decide the "IN_CACHE"
            // extra.
            HashSet<String> allCachedFilesForChannel = getMessagesDataSource().getAllCachedFilesForChannelWithId(mChannelId);

            // The tap handler turns the tapped result into JSON with Gson and sends it, the
            // channel id and the cache flag to SharedFilesDetailActivity. The flag is checked
            // against the set read just above, not the one handed to the adapter at the end of
            // setUp.
            mSharedFilesAdapter = new SharedFilesAdapter(mSharedFilesActivity, allCachedFilesForChannel, result -> {
                boolean isFileInCache = allCachedFilesForChannel.contains(result.getUrl());
                Intent toFileDetailsActivity = new Intent(mSharedFilesActivity, SharedFilesDetailActivity.class);
                toFileDetailsActivity.putExtra("FILE_GSON", mGsonParser.toJson(result));
                toFileDetailsActivity.putExtra("CHANNEL_ID", mChannelId);
                toFileDetailsActivity.putExtra("IN_CACHE", isFileInCache);
                mSharedFilesActivity.startActivity(toFileDetailsActivity);
            });
            vRecyclerView.setAdapter(mSharedFilesAdapter);

            StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mSharedFilesAdapter);
            vRecyclerView.addItemDecoration(headersDecor);

            // The first batch starts at offset 0; the scroll listener requests every later one.
            fetchSharedFilesFromDatabaseAndNetwork(mChannelId, 0);

            vRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The current item count becomes the next offset. For example, with 50 items
                    // loaded, the next request starts at 50.
                    fetchSharedFilesFromDatabaseAndNetwork(mChannelId, totalItemsCount);
                }

                @Override
                public void onBottomReached(int lastVisibleItemPosition, int totalItemsCount) {
                    // Shows the toast only once the end has been reached and not yet announced.
                    if (mAllFilesLoaded && ! mDidShowNoMoreFilesToast) {
                        Toast.makeText(mSharedFilesActivity,  R.string.no_more_files, Toast.LENGTH_SHORT).show();
                        mDidShowNoMoreFilesToast = true;
                    }
                }
            });
        }

        // Reads the cached set again and passes it to the adapter.
        HashSet<String> allCachedFilesForChannel = getMessagesDataSource().getAllCachedFilesForChannelWithId(mChannelId);
        mSharedFilesAdapter.setAllCachedFilesForChannel(allCachedFilesForChannel);
    }

    private void fetchSharedFilesFromDatabaseAndNetwork(int channelId, int offset) {
        WelsaBexAPI welsaBexAPIInstance = WelsaBexAPI.getInstance();
        Observable<ArrayList<SearchFilesResponse.SharedFilesResult>> sharedFilesFromNetworkObservable;
        // Network availability is checked on each fetch, so one session can mix network batches
        // and database batches.
        if (Utils.isNetworkAvailable()) {
            // Passes the current organization, the channel, false, 50 and the offset. Each
            // response is unwrapped to its results list, and doOnNext writes that list to the
            // database through saveToDisk before the subscriber receives it.
            sharedFilesFromNetworkObservable =
                    WelsaBexAPIClient.getInstance().searchFilesInChannel(welsaBexAPIInstance.getCurrentOrganizationId(), channelId, false, 50, offset)
                            .flatMap(wrapperResponse -> Observable.just(wrapperResponse.response.getResults()))
                            .doOnNext(sharedFilesResults -> saveToDisk(sharedFilesResults));
        }
        else {
            // Offline, the whole stored list for the channel is read and the offset is not used,
            // so each scroll-triggered load returns that full list again.
            sharedFilesFromNetworkObservable = getSearchFilesResponseFromDatabaseObservable(getMessagesDataSource(), mChannelId);
        }

        mSubscription = sharedFilesFromNetworkObservable
                .compose(RxUtils.applySchedulers())
                .subscribe(new Subscriber<ArrayList<SearchFilesResponse.SharedFilesResult>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Logs the error and shows a toast; the list keeps its current items and
                        // mAllFilesLoaded is left as it was.
                        Log.e(TAG, e.getMessage(), e);
                        Toast.makeText(mSharedFilesActivity,  R.string.error_refreshing_files, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(ArrayList<SearchFilesResponse.SharedFilesResult> sharedFilesResponse) {
                        // A non-null but empty batch marks the end of the list.
                        if (Utils.isNotNullButEmpty(sharedFilesResponse)) {
                            mAllFilesLoaded = true;
                        }
                        // The merge happens before the count check, so the blank state follows the
                        // combined list and appears only when the list ends up with no items.
                        mSharedFilesAdapter.addAndReplaceItemsToListItems(sharedFilesResponse);
                        if (mSharedFilesAdapter.getItemCount() == 0) {
                            showBlankStateViews();
                        }
                        else {
                            hideBlankStateViews();
                        }
                    }
                });
    }

    private void saveToDisk(ArrayList<SearchFilesResponse.SharedFilesResult> sharedFilesResponse) {
        for (SearchFilesResponse.SharedFilesResult sharedFilesResult : sharedFilesResponse) {
            // Starts one asynchronous insert per result, each tagged with this fragment's channel
            // id.
            mMessagesDataSource.insertFileInSharedFilesTableAsync(sharedFilesResult, mChannelId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped on the first start. After a stop, an error from the channel lookup finishes the
        // host activity, if the fragment is still attached.
        if (mWasPaused) {
            WelsaBexAPIClient.getInstance().getChannel(mChannelId, response -> {
                if (response.getError() != null && getActivity() != null) {
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the fragment has been stopped, so the next onStart performs the channel
        // check.
        mWasPaused = true;    }

    private void hideBlankStateViews() {
        BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
    }

    private void showBlankStateViews() {
        BlankStateDisplayer.showEmptyState(vBlankStateLayout, "EMPTY_SHARED_FILES");
    }

    /**
     * Reads the data source from WelsaBexAPI rather than the injected field. saveToDisk uses the
     * injected one.
     */
    public MessagesDataSource getMessagesDataSource() {
        return WelsaBexAPI.getInstance().getMessagesDataSource();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the latest fetch, so that fetch delivers no further onNext calls to this
        // fragment's views after it is destroyed.
        if (mSubscription!= null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    private static Observable<ArrayList<SearchFilesResponse.SharedFilesResult>> getSearchFilesResponseFromDatabaseObservable(
            MessagesDataSource messagesDataSource, int channelId) {
        // fromCallable defers the database read until subscription, so the read runs wherever
        // RxUtils.applySchedulers places the subscription.
        return Observable.fromCallable(() -> messagesDataSource.getAllFilesForChannelWithId(channelId));
    }
}
