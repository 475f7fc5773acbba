/*
 * Shows people from a user search, leaving out those already in a room, lets the user tick some,
 * and sends their usernames to the room on confirm. onCreate first reads the room's member ids
 * page by page in loadRoomMembers, which then runs the first search. Every later text change
 * reruns searchUsers, which refills mMembersArrayList, the list the adapter holds. Ticks reach
 * mSelectedUsersHashSet through the adapter's listener. That set is kept across searches, so
 * people picked under one query stay picked after the query changes. invitePressed sends the set
 * and finishes on success.
 */
package com.welsabex.android.channels.invitemembers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.mainactivity.channellist.BlankStateDisplayer;
import com.welsabex.android.utils.CLog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lets the user pick people of the organisation who are not in a room yet and adds them to it.
 * Started for a result with the room in CHANNEL_ID; the result is RESULT_OK once people were added.
 */
public class AddPeopleActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        SelectablePeople,
        AddPeopleAdapterCallback {

    private static final String TAG = AddPeopleActivity.class.getSimpleName();

    public static final String CHANNEL_ID = "CHANNEL_ID";
    /**
     * Page size used to read the room's members.
     */
    private static final int MEMBERS_PAGE_LIMIT = 100;
    /**
     * How many people who are not in the room a search shows at most.
     */
    private static final int SEARCH_LIMIT = 25;

    /**
     * Looked up in onCreate and null before it runs.
     */
    RecyclerView vRecyclerView;
    View vBlankStateLayout;
    SearchView vSearchView;
    ProgressDialog mProgressDialog;
    /**
     * Holds -1 when the intent has no CHANNEL_ID, and that value is still passed to the API calls
     * unchanged.
     */
    int mChannelId;
    /**
     * Usernames of the people picked; these are what inviteUsersToRoom sends.
     */
    private HashSet<String> mSelectedUsersHashSet = new HashSet<>();
    /**
     * Ids of the people already in the room, who are left out of the search results.
     */
    private HashSet<Integer> mRoomMemberIdsHashSet = new HashSet<>();
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place; assigning a
     * new list would leave the adapter showing the old rows.
     */
    private ArrayList<Member> mMembersArrayList = new ArrayList<>();
    private AddPeopleToCallAdapter mAddPeopleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The call invite's layout serves here too: back, title, confirm, search, list and blank
        // state.
        setContentView(R.layout.fragment_add_people_constraints);
        vRecyclerView = findViewById(R.id.recycler_view);
        vBlankStateLayout = findViewById(R.id.blank_state_layout);
        vSearchView = findViewById(R.id.invite_search);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.add_people);
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.img_back), view -> finish());
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.iv_invite), view -> invitePressed());

        mChannelId = getIntent().getIntExtra(CHANNEL_ID, -1);

        vRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keyed by username because that is what the invite sends; a pick stays in the set even
        // when a later search hides its row.
        mAddPeopleAdapter = new AddPeopleToCallAdapter(this, mMembersArrayList, (member, isChecked) -> {
            if (isChecked) {
                mSelectedUsersHashSet.add(member.getUsername());
            } else {
                mSelectedUsersHashSet.remove(member.getUsername());
            }
        }, false, this);
        vRecyclerView.setAdapter(mAddPeopleAdapter);
        vSearchView.setOnQueryTextListener(this);

        // The room's members are read first, so the first search can already leave them out.
        loadRoomMembers(null);
    }

    /**
     * Reads the room's members page by page into mRoomMemberIdsHashSet, then searches with the
     * current query.
     */
    private void loadRoomMembers(String after) {
        // after is null for the first page, and each response's next-page cursor is passed back in
        // until it is null. A failed page stops the chain with a toast, so no member-filtered
        // search runs.
        WelsaBexAPIClient.getInstance().listMembers(mChannelId, MEMBERS_PAGE_LIMIT, after, response -> {
            if (response.getError() != null) {
                CLog.e(TAG, "list_members failed: " + response.getError().getMessage());
                Toast.makeText(this, R.string.error_loading_organization_members, Toast.LENGTH_SHORT).show();
                return;
            }
            for (Member member : response.getResponse().getResults()) {
                mRoomMemberIdsHashSet.add(member.getId());
            }
            if (response.getResponse().getNextPageAfter() != null) {
                loadRoomMembers(response.getResponse().getNextPageAfter());
            } else {
                // Reads the query typed by now, because the user may have typed while the members
                // were loading.
                searchUsers(vSearchView.getQuery().toString());
            }
        }, null);
    }

    /**
     * Shows the people matching query who are not in the room. Asking for as many more results as
     * the room has members makes up for the members that are left out.
     */
    private void searchUsers(String query) {
        // With 40 room members the limit is 25 + 40 = 65, so even if all 40 come back as matches,
        // up to 25 non-members can still be shown.
        WelsaBexAPIClient.getInstance().searchUsers(query, SEARCH_LIMIT + mRoomMemberIdsHashSet.size(), response -> {
            if (response.getError() != null) {
                CLog.e(TAG, "search_users failed: " + response.getError().getMessage());
                Toast.makeText(this, R.string.error_loading_organization_members, Toast.LENGTH_SHORT).show();
                return;
            }
            mMembersArrayList.clear();
            for (Member member : response.getResponse().getResults()) {
                // Filtering by id keeps room members out even when they match the query.
                if (!mRoomMemberIdsHashSet.contains(member.getId())) {
                    mMembersArrayList.add(member);
                }
            }
            mAddPeopleAdapter.notifyDataSetChanged();

            // With no query, an empty list means everyone is in the room already; with one, that
            // nobody matched.
            if (!mMembersArrayList.isEmpty()) {
                BlankStateDisplayer.hideEmptyState(vBlankStateLayout);
            } else if (query.isEmpty()) {
                BlankStateDisplayer.showEmptyState(vBlankStateLayout, BlankStateDisplayer.EMPTY_ADD_PEOPLE_BECAUSE_EVERYONE_HAS_BEEN_INVITED);
            } else {
                BlankStateDisplayer.showEmptyState(vBlankStateLayout, BlankStateDisplayer.EMPTY_PEOPLE);
            }
        }, null);
    }

    /**
     * Adds the picked people to the room and closes with RESULT_OK; with nobody picked it does
     * nothing.
     */
    void invitePressed() {
        if (mSelectedUsersHashSet.isEmpty()) {
            return;
        }
        // Not cancellable, so the user cannot press confirm again while the request runs; the
        // callback dismisses it on both success and failure.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();

        // The set is copied into a new list, so ticks changed after this point do not alter the
        // request.
        WelsaBexAPIClient.getInstance().inviteUsersToRoom(mChannelId, new ArrayList<>(mSelectedUsersHashSet), response -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (response.getError() != null) {
                // A server-supplied message takes priority over the generic string.
                addingFailed(response.getServerErrorMessage() != null ? response.getServerErrorMessage() : getString(R.string.random_error));
            } else {
                // Only success sets a result; on failure the activity stays open with the
                // selection kept, so the user can retry.
                setResult(RESULT_OK);
                finish();
            }
        }, null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submit itself; the search already runs on
        // every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke sends its own request, with no delay and no cancelling of earlier ones.
        searchUsers(newText);
        return false;
    }

    @Override
    public HashSet<String> getSelectedUsersHashSet() {
        // Returns the live set rather than a copy, so callers read and change the same picks that
        // invitePressed sends.
        return mSelectedUsersHashSet;
    }

    @Override
    public void addingFailed(String result) {
        // A long toast, since the text may be the server's own message.
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }
}
