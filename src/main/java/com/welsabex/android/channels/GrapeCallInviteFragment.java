/*
 * Shows a searchable list of people who can be invited to a call in one channel, and reports the
 * chosen members back through IGrapeCallInviteCallBack. onCreateView binds the views, reads the
 * channel id and builds the list and search box. It then runs an empty search after a short delay
 * to fill the list. Each change of the query text runs searchUsers, whose reply replaces the
 * contents of membersArrayList, the same list the adapter shows. Checkbox changes keep two
 * selection sets in step, and the back and invite buttons hand either nothing or the selected
 * members to the callback, which must be set with setCallBack first.
 */
package com.welsabex.android.channels;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.channels.invitemembers.AddPeopleActivity;
import com.welsabex.android.channels.invitemembers.AddPeopleAdapterCallback;
import com.welsabex.android.channels.invitemembers.AddPeopleToCallAdapter;
import com.welsabex.android.channels.invitemembers.SelectablePeople;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.mainactivity.channellist.BlankStateDisplayer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import rx.Completable;

import timber.log.Timber;

public class GrapeCallInviteFragment extends Fragment implements SearchView.OnQueryTextListener,
        SelectablePeople,
        AddPeopleAdapterCallback {

    private static final String TAG = AddPeopleActivity.class.getSimpleName();

    public static final String CHANNEL_ID = "CHANNEL_ID";
    RecyclerView vRecyclerView;
    View vBlankStateLayout;
    ImageView backButton;
    SearchView searchView;
    TextView titleTv;
    ProgressDialog mProgressDialog;
    boolean mWasPaused;
    /**
     * The channel every search is scoped to; it stays 0 when no arguments carry an id.
     */
    int mChannelId = 0;
    /**
     * Usernames of checked members, handed to the adapter through getSelectedUsersHashSet. The
     * checkbox listener keeps this set in step with the Member set below.
     */
    private HashSet<String> mSelectedUsersHashSet = new HashSet<>();
    private HashSet<Member> mSelectedUserIdsHashSet = new HashSet<>();

    private AddPeopleToCallAdapter mAddPeopleAdapter;
    private ArrayList<Member> membersArrayList = new ArrayList<>();

    private Handler queryHandler;
    private IGrapeCallInviteCallBack callInviteCallBack;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_people_constraints, container, false);
        // Binding must come first, because it fills vRecyclerView, searchView and the other fields
        // the setup methods below use.
        ButterKnife.bind(this, view);

        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which matches the field's default.
            mChannelId = getArguments().getInt("GRAPE_CHANNEL_ID");
        }
        setupRecyclerView();
        setupSearchView();

        // Loads the initial list with an empty query 100 ms after the view is created.
        Completable.complete().delay(100L, TimeUnit.MILLISECONDS).doOnCompleted(() -> searchUsers("")).subscribe();

        mWasPaused = false;
        return view;
    }

    void backPressed(View view) {
        // Passing false with null tells the callback the invite was dismissed with no selection.
        // This throws if setCallBack was never called.
        callInviteCallBack.inviteClosed(false, null);
    }

    void invitePressed(View view) {
        // Copies the selected members into a new list, so later checkbox changes do not alter what
        // the callback received. The order comes from the HashSet and is not fixed.
        callInviteCallBack.inviteClosed(true, new ArrayList<>(mSelectedUserIdsHashSet));
    }


    public void setCallBack(IGrapeCallInviteCallBack callBack) {
        this.callInviteCallBack = callBack;
    }


    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        vRecyclerView.setLayoutManager(layoutManager);
        vRecyclerView.setHasFixedSize(true);

        // The adapter gets the same membersArrayList that searchUsers refills, so calling
        // notifyDataSetChanged there is enough to show new results. Checking a member adds it to
        // both sets and unchecking removes it from both; adding a member that is already present
        // leaves the sets unchanged.
        mAddPeopleAdapter = new AddPeopleToCallAdapter(this, membersArrayList, (member, isChecked) -> {
            if (isChecked) {
                mSelectedUsersHashSet.add(member.getUsername());
                mSelectedUserIdsHashSet.add(member);
            } else {
                mSelectedUsersHashSet.remove(member.getUsername());
                mSelectedUserIdsHashSet.remove(member);
            }
        }, true, this);
        vRecyclerView.setAdapter(mAddPeopleAdapter);
    }
    private void setupSearchView() {
        searchView.setOnQueryTextListener(this);
        EditText searchSrcTextView = searchView.findViewById(R.id.search_src_text);
        searchSrcTextView.setTextColor(getResources().getColor(R.color.jet));
        searchSrcTextView.setHintTextColor(getResources().getColor(R.color.jet));

        // While the search box is open, the title is hidden, the search view's width is set to 0
        // and the view is laid out again.
        searchView.setOnSearchClickListener(view -> {
            titleTv.setVisibility(View.GONE);
            searchView.getLayoutParams().width = 0;
            searchView.requestLayout();
        });

        // Closing shows the title again and restores a wrap-content width. Returning false leaves
        // the SearchView's own close handling in place.
        searchView.setOnCloseListener(() -> {
            titleTv.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = searchView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            searchView.setLayoutParams(params);
            searchView.requestLayout();
            return false;
        });
        // Starts collapsed to its icon, so the title is visible first.
        searchView.setIconified(true);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle the submit itself; results already follow
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (queryHandler == null) {
            // Created on the first keystroke and then reused, so the pending task below can be
            // found and cancelled.
            queryHandler = new Handler();
        }
        // Cancels the earlier pending clearFocus, so focus is dropped 3 seconds after the last
        // change rather than the first. The search itself runs on every change with no delay.
        queryHandler.removeCallbacksAndMessages(null);
        queryHandler.postDelayed(() -> searchView.clearFocus(), 3000);
        searchUsers(newText);
        return false;
    }

    @Override
    public HashSet<String> getSelectedUsersHashSet() {
        return mSelectedUsersHashSet;
    }

    public interface IGrapeCallInviteCallBack {
        void inviteClosed(boolean status, ArrayList<Member> membersArrayList);
    }

    private void searchUsers(String query) {
        if (query == null) {
            // Null is treated as the empty query that the initial load also uses.
            query = "";
        }
        Timber.w("QUERY %s", query);
        WelsaBexAPIClient.getInstance().searchCallUsers(query, mChannelId, restResponse -> {
            // A reply that arrives after the invite is closed has no views left to fill.
            if (!isAdded()) {
                return;
            }
            // On error the shown list is left unchanged, and the error is recorded with
            // Crashlytics and printed.
            if (restResponse.getError() != null) {
                if (restResponse.getServerErrorMessage() != null) {
                    restResponse.getServerErrorMessage();
                } else {
                    getString(R.string.error_loading_organization_members);
                }
                FirebaseCrashlytics.getInstance().recordException(restResponse.getError());
                restResponse.getError().printStackTrace();
            } else {
                ArrayList<Member> results = restResponse.getResponse().getResults();
                // clear and addAll replace the contents in place rather than the list object,
                // because the adapter keeps a reference to this exact list. An empty result shows
                // the blank state; any result hides it.
                membersArrayList.clear();
                membersArrayList.addAll(results);
                mAddPeopleAdapter.notifyDataSetChanged();
                if (membersArrayList.isEmpty()) {
                    showBlankStateViews();
                } else {
                    hideBlankStateViews();
                }
            }
        }, "");
    }

    private void hideBlankStateViews() {
        BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
    }

    private void showBlankStateViews() {
        BlankStateDisplayer.showEmptyState(vBlankStateLayout, "EMPTY_CALL_INVITE_RESULT");
    }

    @Override
    public void addingFailed(String result) {
        // Shows the failure text reported by the adapter as a long toast.
        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
    }
}
