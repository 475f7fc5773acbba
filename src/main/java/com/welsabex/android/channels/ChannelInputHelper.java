/*
 * Runs the message composer of a channel screen. It watches the main message field for "@" and "#"
 * typed after a space or at the start. It then switches into a mentioning mode, which looks up
 * users and rooms through the channel search API, or a smart-complete mode, which runs debounced
 * searches from a separate search field and posts the results on the EventBus. Chosen completions
 * are written into the message as coloured spans and tracked in a list of AutoCompletion objects
 * shared with the caller; the main watcher uses that list to delete a completion as a whole.
 * setUpSmartComplete creates the Handler and adapters the watchers from setUpInputField rely on,
 * and mNewMessageInputEditTextWatcherEnabled is cleared around the class's own edits so the main
 * watcher ignores them.
 */
package com.welsabex.android.channels;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.animations.ResizeAnimation;
import com.welsabex.android.animations.listeners.AnimationEndListener;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.SearchChannelsResponse;
import com.welsabex.android.api.models.User;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResponse;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchService;
import com.welsabex.android.autocomplete.grapesearch.events.GrapeSearchResponseReceivedEvent;
import com.welsabex.android.autocomplete.mentioning.MentionsAutoCompleteHelper;
import com.welsabex.android.autocomplete.mentioning.adapters.MentioningUsersAdapter;
import com.welsabex.android.autocomplete.mentioning.adapters.MentioningUsersListItem;
import com.welsabex.android.autocomplete.mentioning.model.MentionsAutoCompleteLists;
import com.welsabex.android.autocomplete.model.AutoCompletion;
import com.welsabex.android.autocomplete.model.CGLinkAutoCompletion;
import com.welsabex.android.autocomplete.model.RoomMention;
import com.welsabex.android.autocomplete.model.SmartCompletion;
import com.welsabex.android.autocomplete.model.UserMention;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.RxUtils;
import com.welsabex.android.utils.UIUtils;
import com.welsabex.android.utils.Utils;
import com.google.common.reflect.TypeToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class ChannelInputHelper {

    private static final String TAG = "ChannelInputHelper";
    /**
     * Milliseconds without a keystroke after which the timer in setTyping reports the user as no
     * longer typing.
     */
    private static final long TYPING_IDLE_DELAY = 2000;
    /**
     * Debounce window in milliseconds: each smart-complete search is posted this long after the
     * latest call, and a call within this window of the previous one cancels the pending search.
     */
    private static final long SMART_COMPLETE_TRIGGER_DELAY = 300;
    /**
     * One-character placeholder that an ImageSpan with the service icon covers;
     * addGrapeSearchObject relies on it being exactly one character when it puts the name two
     * characters after it.
     */
    private static final String IMAGE_SPAN_PLACEHOLDER = "I";
    /**
     * A single space used as the separator after completions and as the forced first character of
     * the smart-complete field; the code indexes it as one character.
     */
    private static final String SPACE_PLACEHOLDER = " ";

    /**
     * Filled by the app component in the constructor; used to parse the cached services JSON in
     * setUpSmartComplete.
     */
    @Inject Gson mGsonParser;

    private ChannelActivity mChannelActivity;
    /**
     * The caller's list, held by reference, of completions currently in the message text; each
     * entry's span marks where it sits in the Editable, and the watcher removes entries whose text
     * is edited.
     */
    private ArrayList<AutoCompletion> mAutoCompletionObjectsArrayList;

    /**
     * Maximum number of results requested per channel search in lookupUsers.
     */
    private int PAGE_SIZE = 25;
    /**
     * Time at which the last smart-complete search was scheduled; starting at 0 means the first
     * call never cancels anything.
     */
    private long triggerSmartCompleteSearchRunnableTimeMs = 0;

    /**
     * Created in setUpSmartComplete, on the thread that calls it; holds the delayed search
     * runnables.
     */
    private Handler mSmartCompleteHandler;
    private MentioningUsersAdapter mMentioningUsersAdapter;
    /**
     * Service tag picked in the tag strip, or null; while set, queries are prefixed with its key
     * and a colon, and it is kept out of the tags adapter.
     */
    private GrapeSearchService mCurrentlyChosenTagService;
    private GrapeSearchTagsAdapter mGrapeSearchTagsAdapter;
    /**
     * Pending idle timer from setTyping, replaced on every keystroke that leaves text in the
     * field.
     */
    private Subscription mTimerSubscription;

    /**
     * The most recently posted search, kept so the next call inside the debounce window can remove
     * it from the handler.
     */
    private Runnable triggerSmartCompleteSearchRunnable;
    /**
     * Normal text colour; normal-coloured spans placed after a highlight keep the following text
     * from looking like part of a completion.
     */
    private int mTextColor;
    private int mHighlightColor;
    /**
     * False only when the organization permission comes back as an explicit false; see the
     * constructor.
     */
    private boolean mCanUseGrapeSearch;
    /**
     * The two mode flags exclude each other: startMentioningMode returns while grape search is
     * active, and startSmartCompleteMode does nothing while mentioning is active.
     */
    private boolean mMentioningModeActive =false;
    private boolean mGrapeSearchModeActive =false;
    /**
     * While false, the main watcher's afterTextChanged returns at once and the focus listener
     * ignores focus gains; it is cleared around programmatic edits so they do not re-enter the
     * mode logic.
     */
    private boolean mNewMessageInputEditTextWatcherEnabled;
    /**
     * True while a lookupUsers request is in flight.
     */
    private boolean isLoading =false;
    /**
     * Last typing state sent to the API, so setTyping only calls the API on a change.
     */
    private boolean mIsTyping = false;

    /**
     * Bound by ButterKnife against the activity in the constructor, so these ids must exist in the
     * activity's layout.
     */
    @BindView(R.id.rl_background_overlay) View vBackgroundOverlay;
    @BindView(R.id.rl_layout) View vRootLayout;
    @BindView(R.id.progressbar) ProgressBar vProgressbar;
    @BindView(R.id.et_input_message) EditText vNewMessageInputEditText;
    @BindView(R.id.et_input_grape_search) EditTextWithSpaceAndCursorWatcher vSmartCompleteEditText;
    @BindView(R.id.rv_mentions_results) RecyclerView vMentionsResultsRecyclerView;
    @BindView(R.id.rv_grape_search_results) RecyclerView vGrapeSearchResultsRecyclerView;
    @BindView(R.id.ll_grape_search_input_and_result_layout) LinearLayout vGrapeSearchInputAndResultLayout;
    @BindView(R.id.ll_grape_search_text_and_tags_layout) LinearLayout vGrapeSearchTextAndTagsLayout;
    @BindView(R.id.rv_grape_search_tags) RecyclerView vSmartCompleteTagsRecyclerView;
    @BindView(R.id.tv_grape_search_chosen_tag) TextView vSmartCompleteChosenTagTextView;
    @BindView(R.id.toolbar) Toolbar vToolbar;


    /**
     * Binds the views and injects dependencies first, because the watchers and mode methods use
     * both. The colours are read once and reused for every span.
     */
    public ChannelInputHelper(ChannelActivity channelActivity, ArrayList<AutoCompletion> autoCompletionObjectsArrayList) {
        mChannelActivity = channelActivity;
        ButterKnife.bind(this, channelActivity);
        WelsaBexApp.getInstance().getAppComponent().inject(this);
        mAutoCompletionObjectsArrayList = autoCompletionObjectsArrayList;
        Resources res = channelActivity.getResources();
        mTextColor = res.getColor(R.color.jet_light);
        mHighlightColor = res.getColor(R.color.primary_color);

        // Null means no answer: with no current organization, or when getPermission returns null,
        // the flag becomes true, and only an explicit Boolean false turns smart complete off.
        Boolean canUseGrapeSearch = null;
        if (WelsaBexAPI.getInstance().getCurrentOrganization() != null) {
            canUseGrapeSearch = WelsaBexAPI.getInstance().getCurrentOrganization().getPermission("can_use_grapesearch");
        }
        mCanUseGrapeSearch = canUseGrapeSearch == null || canUseGrapeSearch;
    }

    public boolean isMentioningModeActive() {
        return mMentioningModeActive;
    }

    public boolean isGrapeSearchModeActive() {
        return mGrapeSearchModeActive;
    }


    /**
     * Installs the smart-complete field watcher, the message field focus listener and the main
     * message watcher. Each call adds new listeners, so it is meant to run once, and it relies on
     * setUpSmartComplete having created the handler and adapters these listeners use.
     */
    public void setUpInputField() {

        vSmartCompleteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is only empty once the leading space has also been erased. The first
                // such delete drops a chosen tag; only when no tag is left does it close the mode
                // and send focus back to the message field.
                if(s.length()==0) {
                    if (mCurrentlyChosenTagService != null) {
                        // Put the chosen tag back into the tag list.
                        replaceChosenTagBy(null);
                    } else {
                        abortGrapeSearch();
                        vNewMessageInputEditText.requestFocus();
                        Utils.moveCursorToEditTextEnd(vNewMessageInputEditText);
                    }
                } else if(s.toString().charAt(0) != ' ') {
                    vSmartCompleteEditText.setText(SPACE_PLACEHOLDER + s);
                }
                // Runs on every change, including the nested one caused by setText; blank queries
                // are dropped inside triggerSmartCompleteSearch, and its debounce folds rapid
                // calls into one request.
                triggerSmartCompleteSearch(mCurrentlyChosenTagService, s.toString());
            }
        });

        // Abort mentioning or grape search every time the message edit text gains focus.
        InstrumentationCallbacks.setOnFocusChangeListenerCalled(vNewMessageInputEditText, (view, hasFocus) -> {
            // Focus gains while the flag is off are ignored, so startMentioningMode, which
            // refocuses this field with the flag cleared, does not close the mode it has just
            // opened.
            if (hasFocus && mNewMessageInputEditTextWatcherEnabled) {
                if(isMentioningModeActive() || isGrapeSearchModeActive()) {
                    abortGrapeSearch();
                }
            }
        });

        vNewMessageInputEditText.addTextChangedListener(new TextWatcher()
        {
            // Text length before the change; afterTextChanged compares it with the new length to
            // tell an insertion from a deletion.
            int lastLength = 0;
            // Characters the change removes, or null when nothing is removed.
            String deletedCharacters;
            // The completion whose span held the start of the change, or null; afterTextChanged
            // removes that whole completion after a deletion.
            Object deleteEntry;
            Editable lastEditable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Recorded before the edit is applied, so the span positions below are the
                // pre-edit ones.
                lastLength = vNewMessageInputEditText.getText().length();
                lastEditable = vNewMessageInputEditText.getText();
                // count greater than after means characters go away. Example: replacing 3
                // characters at start 5 with 1 keeps the first and records substring(6, 8), the
                // two characters actually removed.
                if (count > after) {
                    deletedCharacters = s.toString().substring(start+after, start+count);
                }else {
                    deletedCharacters = null;
                }

                // Find the completion whose span contains the change start.
                for (AutoCompletion item : mAutoCompletionObjectsArrayList) {
                    ForegroundColorSpan foregroundColorSpan = item.span;
                    if (start >= lastEditable.getSpanStart(foregroundColorSpan) && start < lastEditable.getSpanEnd(foregroundColorSpan)) {
                        deleteEntry = item;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!mNewMessageInputEditTextWatcherEnabled) {
                    return;
                }

                // The send button and typing state follow whether the text has any non-whitespace
                // content; the second condition holds whenever the first fails.
                if (s.toString().trim().length() == 0) {
                    mChannelActivity.hideSendButton();
                    setTyping(false);
                } else if (s.toString().trim().length() > 0) {
                    mChannelActivity.showSendButton();
                    setTyping(true);
                }

                // Only growth counts as typing; a same-length replacement or a shrink takes the
                // deletion path below.
                if (s.length() > lastLength) {
                    int currentPostition;
                    // A selection start of 0 in non-empty text is treated as the cursor being at
                    // the end; the same rule appears in the deletion path, addGrapeSearchObject
                    // and abortGrapeSearch.
                    if (s.length() > 0 && vNewMessageInputEditText.getSelectionStart() == 0) {
                        currentPostition = s.length();
                    } else {
                        currentPostition = vNewMessageInputEditText.getSelectionStart();
                    }

                    // When the cursor sits at the end of a completion's span after a keystroke,
                    // the typed character is split off. A space is inserted before it, the
                    // highlight shrinks to end before that space, and the typed character is
                    // coloured normally. Example: span 0..5, cursor 5: a space goes in at 4, the
                    // cursor becomes 6, the new highlight is 0..4, and index 5 gets the normal
                    // colour. The flag is cleared around the insert so this watcher does not
                    // handle its own edit.
                    for (AutoCompletion item : mAutoCompletionObjectsArrayList) {
                        ForegroundColorSpan foregroundColorSpan = item.span;
                        if ((currentPostition - 1) != -1 && foregroundColorSpan != null) {
                            if (currentPostition == s.getSpanEnd(foregroundColorSpan)) {
                                mNewMessageInputEditTextWatcherEnabled = false;
                                s.insert(currentPostition - 1, SPACE_PLACEHOLDER);
                                currentPostition++;
                                foregroundColorSpan = new ForegroundColorSpan(mHighlightColor);
                                s.setSpan(foregroundColorSpan,s.getSpanStart(item.span),currentPostition - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                s.removeSpan(item.span);
                                s.setSpan(new ForegroundColorSpan(mTextColor), currentPostition - 1, currentPostition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mNewMessageInputEditTextWatcherEnabled = true;
                                // The list entry must point to the new span; otherwise later span
                                // lookups in beforeTextChanged and the deletion path would find
                                // nothing for it.
                                if(item instanceof UserMention) {
                                	((UserMention) item).span = foregroundColorSpan;
                                } else if (item instanceof RoomMention) {
                                	((RoomMention) item).span = foregroundColorSpan;
                                } else if (item instanceof SmartCompletion) {
                                	((SmartCompletion) item).span = foregroundColorSpan;
                                } else if (item instanceof CGLinkAutoCompletion) {
                                    ((CGLinkAutoCompletion) item).span = foregroundColorSpan;
                                }
                            }
                        }
                    }

                    // The character just before the cursor, taken as the one just typed.
                    String currentCharacter = s.toString().substring(currentPostition - 1, currentPostition);
                    String previousCharacter = null;

                    // Leaves mentioning mode once no "@" remains before the cursor.
                    if (mMentioningModeActive && s.toString().substring(0, currentPostition).lastIndexOf("@") == -1) {
                        stopMentioningMode();
                    } else if (mMentioningModeActive && s.toString().contains("@")) {
                        mGrapeSearchModeActive = false;

                        int atIndex = s.toString().substring(0, currentPostition).lastIndexOf("@");
                        int spaceIndex;
                        if(s.toString().indexOf(" @", currentPostition) != -1) {

                            spaceIndex = s.toString().indexOf(" @", currentPostition);
                        } else {
                            spaceIndex = s.toString().length();
                        }
                        s.setSpan(new ForegroundColorSpan(mHighlightColor), atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        String suffixText = s.toString().substring(atIndex + 1, spaceIndex);
                        // A space or newline just typed ends the query. With exactly one
                        // suggestion the query is matched against it; otherwise the text is
                        // recoloured plain and the mode closes.
                        boolean hasSuffixState = currentCharacter.equals(SPACE_PLACEHOLDER) || currentCharacter.equals("\n");
                        if(hasSuffixState && mMentioningUsersAdapter.getListItems().size() == 1 && !suffixText.trim().equals("")) {
                            // Check for single user match
                            Object singleListItem = mMentioningUsersAdapter.getListItems().get(0);
                            if(singleListItem instanceof MentioningUsersListItem.User) {
                                MentioningUsersListItem.User userItem = ((MentioningUsersListItem.User)singleListItem);
                                // The match includes the space just typed. Example: for user Ann
                                // Lee, the suffix "ann lee " equals "Ann Lee " lowercased, and
                                // addUserMention replaces "@ann lee " with the display name.
                                if((userItem.user.getFirstName() + " " + userItem.user.getLastName() + SPACE_PLACEHOLDER).toLowerCase().equals(suffixText.toLowerCase())) {
                                    addUserMention(s, atIndex, suffixText, userItem.user);
                                }
                            } else if(singleListItem instanceof MentioningUsersListItem.Room) {
                                MentioningUsersListItem.Room roomItem = ((MentioningUsersListItem.Room)singleListItem);
                                if((roomItem.room.getName() + SPACE_PLACEHOLDER).toLowerCase().equals(suffixText.toLowerCase())) {
                                    addRoomMention(s, atIndex, suffixText, roomItem.room);
                                }
                            } else if(singleListItem instanceof MentioningUsersListItem.NoMatches) {
                                s.setSpan(new ForegroundColorSpan(mTextColor), atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                stopMentioningMode();
                            }
                        } else if(hasSuffixState){

                            s.setSpan(new ForegroundColorSpan(mTextColor), atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            stopMentioningMode();

                        } else {
                            // Still typing the query: search again with the current suffix.
                            lookupUsers(s, atIndex, suffixText);
                        }
                    } else if (mGrapeSearchModeActive && s.toString().contains("#")) {
                        mMentioningModeActive= false;

                        int atIndex = s.toString().substring(0, currentPostition).lastIndexOf("#");
                        int spaceIndex;
                        if(s.toString().indexOf(" #", currentPostition) != -1) {

                            spaceIndex = s.toString().indexOf(" #", currentPostition);
                        } else {
                            spaceIndex = s.toString().length();
                        }
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mHighlightColor);
                        try {
                            s.setSpan(foregroundColorSpan, atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().log("Editable text is : [" + s.toString() + "]");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        // No active mode applies, so both flags are cleared.
                        mMentioningModeActive = false;
                        mGrapeSearchModeActive = false;
                    }

                    // The character before the one that was just typed.
                    if (currentPostition - 2 >= 0) {
                        previousCharacter = s.toString().substring(currentPostition - 2, currentPostition - 1);
                    }

                    // "@" starts mentioning only at the start of the text or after a space-class
                    // character, outside private-message channels, and only when mentioning is not
                    // already on. Example: "mail@x" does not trigger and "hi @" does.
                    if (currentCharacter.equals("@") && (!mMentioningModeActive) && !mChannelActivity.isCurrentChannelPM()) {
                        if (previousCharacter == null || Character.isSpaceChar(previousCharacter.toCharArray()[0])) {
                            startMentioningMode(false);
                        }
                    } else if (currentCharacter.equals("#") && (!mGrapeSearchModeActive)) {
                        if (previousCharacter == null || Character.isSpaceChar(previousCharacter.toCharArray()[0])) {
                            startSmartCompleteMode(false);
                        }
                    }

                } else {
                    // A character was deleted.
                    if (deletedCharacters != null && deletedCharacters.trim().contains("@") && mMentioningModeActive) {
                        // If a @ was deleted, exit mentioning mode.
                        stopMentioningMode();
                    }
                    if (deletedCharacters != null && deletedCharacters.trim().contains("#") && mGrapeSearchModeActive) {
                        // If a # was deleted, exit grape search mode.
                        stopGrapeSearchMode();
                    }

                    // After a deletion inside an active mention, the query range is recomputed as
                    // in the insertion path and the shortened query is searched again.
                    if (s.toString().trim().length() > 0 && mMentioningModeActive && s.toString().contains("@")) {
                        int currentPostition;
                        if (s.length() > 0 && vNewMessageInputEditText.getSelectionStart() == 0) {
                            currentPostition = s.length();
                        } else {
                            currentPostition = vNewMessageInputEditText.getSelectionStart();
                        }
                        int atIndex = s.toString().substring(0, currentPostition).lastIndexOf("@");
                        int spaceIndex;
                        if(s.toString().indexOf(" @", currentPostition) != -1) {

                            spaceIndex = s.toString().indexOf(" @", currentPostition);
                        } else {
                            spaceIndex = s.toString().length();
                        }
                        try {
                            s.setSpan(new ForegroundColorSpan(mHighlightColor), atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().log("Editable text is : [" + s.toString() + "]");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        String suffixText = s.toString().substring(atIndex + 1, spaceIndex);

                        lookupUsers(s, atIndex, suffixText);
                    } else if (s.toString().trim().length() > 0 && mGrapeSearchModeActive && s.toString().contains("#")) {
                        int currentPostition;
                        if (s.length() > 0 && vNewMessageInputEditText.getSelectionStart() == 0) {
                            currentPostition = s.length();
                        } else {
                            currentPostition = vNewMessageInputEditText.getSelectionStart();
                        }
                        int atIndex = s.toString().substring(0, currentPostition).lastIndexOf("#");
                        int spaceIndex;
                        if(s.toString().indexOf(" #", currentPostition) != -1) {

                            spaceIndex = s.toString().indexOf(" #", currentPostition);
                        } else {
                            spaceIndex = s.toString().length();
                        }
                        s.setSpan(new ForegroundColorSpan(mHighlightColor), atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // If the deletion started inside a completion, the whole completion is removed
                    // from both the list and the text, so completions are deleted as a unit; when
                    // the text is blank the list is simply cleared.
                    if (deleteEntry != null) {
                        if (s.toString().trim().equals("")) {
                            mAutoCompletionObjectsArrayList.clear();
                        } else {
                            if(deleteEntry instanceof UserMention) {
                                UserMention userMention = (UserMention) deleteEntry;
                                // Cleared before replace, because replace re-enters this watcher
                                // while the flag is on; the entry has also left the list, so the
                                // nested pass cannot find it again.
                                deleteEntry = null;
                                mAutoCompletionObjectsArrayList.remove(userMention);
                                int startIndex = s.getSpanStart(userMention.span);
                                int endIndex = s.getSpanEnd(userMention.span);
                                try {
                                    s.replace(startIndex, endIndex, "");
                                } catch(IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else if(deleteEntry instanceof RoomMention) {
                                RoomMention roomMention = (RoomMention) deleteEntry;
                                deleteEntry = null;
                                mAutoCompletionObjectsArrayList.remove(roomMention);
                                int startIndex = s.getSpanStart(roomMention.span);
                                int endIndex = s.getSpanEnd(roomMention.span);
                                try {
                                    s.replace(startIndex, endIndex, "");
                                } catch(IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else if(deleteEntry instanceof SmartCompletion) {
                                SmartCompletion smartCompletion = (SmartCompletion) deleteEntry;
                                deleteEntry = null;
                                mAutoCompletionObjectsArrayList.remove(smartCompletion);
                                int startIndex = s.getSpanStart(smartCompletion.span);
                                int endIndex = s.getSpanEnd(smartCompletion.span);
                                try {
                                    // Smart completions also take the two characters before the
                                    // highlighted name, the icon placeholder and its space, as
                                    // laid out by addGrapeSearchObject. Example: icon at 10, space
                                    // at 11, name span from 12, so the replace starts at 10.
                                    s.replace(startIndex - 2, endIndex, "");
                                } catch(IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else if(deleteEntry instanceof CGLinkAutoCompletion) {
                                CGLinkAutoCompletion linkCompletion = (CGLinkAutoCompletion) deleteEntry;
                                deleteEntry = null;
                                mAutoCompletionObjectsArrayList.remove(linkCompletion);
                                int startIndex = s.getSpanStart(linkCompletion.span);
                                int endIndex = s.getSpanEnd(linkCompletion.span);
                                try {
                                    s.replace(startIndex, endIndex, "");
                                } catch(IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                        if (s.toString().trim().equals(SPACE_PLACEHOLDER)) {
                            s.replace(0, 1, "");
                        }
                    }
                }
                // Stores state for the next change; deleteEntry is reset so an old match never
                // applies to a later edit.
                lastLength = s.length();
                lastEditable = s;
                deleteEntry = null;
            }
        });
    }

    /**
     * Swaps the chosen tag. The previous tag goes back to the front of the strip, and a new one is
     * removed from the strip and shown as a "key:" label; null only clears. The current search
     * text is then searched again so the change takes effect without more typing.
     */
    public void replaceChosenTagBy(GrapeSearchService service) {
        if(mCurrentlyChosenTagService != null) {
            mGrapeSearchTagsAdapter.insertItemAtPosition(0, mCurrentlyChosenTagService);
            vSmartCompleteTagsRecyclerView.scrollToPosition(0);
        }

        if(service == null) {
            // Clear the chosen tag and hide its label.
            mCurrentlyChosenTagService = null;
            vSmartCompleteChosenTagTextView.setVisibility(View.GONE);
        } else {
            mCurrentlyChosenTagService = service;
            mGrapeSearchTagsAdapter.removeItem(mCurrentlyChosenTagService);
            vSmartCompleteChosenTagTextView.setText(mCurrentlyChosenTagService.key + ":");
            vSmartCompleteChosenTagTextView.setVisibility(View.VISIBLE);
        }
        // Peek at the edit text and trigger another search with the new chosen tag.
        String currentTextInSearchInput = vSmartCompleteEditText.getText().toString().trim();
        triggerSmartCompleteSearch(mCurrentlyChosenTagService, currentTextInSearchInput);
    }

    /**
     * Closes smart-complete mode and writes the result as icon placeholder, space, name and space,
     * replacing the last "#" before the cursor, or appending at the end when there is none.
     * Example: "see #" with the cursor at 5 and name "Doc" becomes "see I Doc ", with the icon
     * span at 4..5, the highlight at 6..9 and normal colour at 9..10.
     */
    public void addGrapeSearchObject(GrapeSearchResult grapeSearchResult) {
        stopGrapeSearchMode();
        Editable s = vNewMessageInputEditText.getText();
        int currentPostition;
        if (s.length() > 0 && vNewMessageInputEditText.getSelectionStart() == 0) {
            currentPostition = s.length();
            CLog.i(TAG, "1 - addGrapeSearchObject - selectionStart 1 = " + currentPostition);
        } else {
            currentPostition = vNewMessageInputEditText.getSelectionStart();
            CLog.i(TAG, "1 - addGrapeSearchObject - selectionStart 2 = " + currentPostition);
        }
        String textToInsertInEditText = IMAGE_SPAN_PLACEHOLDER + " " + grapeSearchResult.getName() + SPACE_PLACEHOLDER;
        int insertIndex = s.toString().substring(0, currentPostition).lastIndexOf("#");

        int placeholderIconIndex = -1;
        if (insertIndex == -1) {
            // No # before the cursor: append the completion at the end.
            placeholderIconIndex = s.length();
            s.append(textToInsertInEditText);
        } else {
            s.replace(insertIndex, insertIndex + 1, textToInsertInEditText);
        }

        // The icon span covers only the placeholder character, at the replaced "#" or at the old
        // end of the text.
        Drawable iconDrawable = MessageDisplayUtils.getServiceIcon(mChannelActivity, grapeSearchResult.getService());
        ImageSpan imageSpan = new ImageSpan(iconDrawable);
        if(insertIndex != -1) {
            s.setSpan(imageSpan, insertIndex, insertIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s.setSpan(imageSpan, placeholderIconIndex, placeholderIconIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int completionNameStartIndex;
        if(insertIndex != -1) {
            completionNameStartIndex = insertIndex + 2;
        } else {
            completionNameStartIndex = placeholderIconIndex + 2;
        }

        int completionNameEndIndex = completionNameStartIndex + grapeSearchResult.getName().length();
        ForegroundColorSpan highlightColorSpan = new ForegroundColorSpan(mHighlightColor);
        s.setSpan(highlightColorSpan, completionNameStartIndex, completionNameEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mTextColor);
        s.setSpan(foregroundColorSpan, completionNameEndIndex, completionNameEndIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The list entry holds the name highlight; the watcher widens its range by two on deletion
        // to remove the icon and space too.
        mAutoCompletionObjectsArrayList.add(new SmartCompletion(grapeSearchResult, highlightColorSpan));
    }

    /**
     * Does nothing while smart complete is active. Shows the overlay and results list, then
     * shrinks the toolbar to height 0 and hides it when the resize ends. With the flag true, an
     * "@" is inserted at the cursor, with a space before it if needed; otherwise the "@" was just
     * typed and only the space is ensured. Example: "hi" with the cursor at 2 becomes "hi @", and
     * index 3 is highlighted.
     */
    public void startMentioningMode(boolean addAtSignAtCurrentPosition) {
        if (mGrapeSearchModeActive) {
            return;
        }
        mMentioningModeActive = true;
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(500);

        vBackgroundOverlay.setVisibility(View.VISIBLE);
        vMentionsResultsRecyclerView.setVisibility(View.VISIBLE);
        vBackgroundOverlay.startAnimation(fadeIn);
        vMentionsResultsRecyclerView.startAnimation(fadeIn);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
        fadeOut.setDuration(250);

        ResizeAnimation animation = new ResizeAnimation(
                vToolbar,
                vToolbar.getWidth(),
                vToolbar.getHeight(),
                vToolbar.getWidth(),
                0
        );
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator(1.5f));

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeOut);
        animationSet.addAnimation(animation);
        vToolbar.startAnimation(animationSet);
        animation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                vToolbar.setVisibility(View.GONE);
            }
        });

        Editable editable = vNewMessageInputEditText.getText();
        int cursorPosition = vNewMessageInputEditText.getSelectionStart();
        // Same cursor rule as the watcher: position 0 in non-empty text means the end.
        if (editable.length() > 0 && cursorPosition == 0) {
            cursorPosition = editable.length();
        }
        try {
            if(addAtSignAtCurrentPosition) {
                // On blank text the trim check short-circuits, so the substring before the cursor
                // is only read when there is text to read.
                if (!editable.toString().trim().equals("") && !editable.toString().substring(cursorPosition - 1, cursorPosition).equals(" ")) {
                    // The @ is placed where the cursor is, preceded by a space.
                    mNewMessageInputEditTextWatcherEnabled = false;
                    editable.insert(cursorPosition, " ");
                    cursorPosition++;
                    mNewMessageInputEditTextWatcherEnabled = true;
                }
                editable.insert(cursorPosition, "@");
                cursorPosition++;
            } else {
                if (editable.toString().substring(cursorPosition - 1, cursorPosition).equals("@")) {
                    // The @ was typed last; make sure a space precedes it.
                    if (cursorPosition - 2 != -1 && !editable.toString().substring(cursorPosition - 2, cursorPosition - 1).equals(" ")) {
                        mNewMessageInputEditTextWatcherEnabled = false;
                        editable.insert(cursorPosition - 1, " ");
                        cursorPosition++;
                        mNewMessageInputEditTextWatcherEnabled = true;
                    }
                    editable.replace(cursorPosition - 1, cursorPosition, "@");
                }
            }
            // Highlights the character just before the cursor, the "@". Index errors in the steps
            // above are logged to Crashlytics instead of thrown, so the mode still opens.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mHighlightColor);
            editable.setSpan(foregroundColorSpan, cursorPosition - 1, cursorPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("Error in startSmartCompleteMode. Text in vNewMessageInputEditText is = [" + vNewMessageInputEditText.getText().toString() + "]");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Refocuses with the flag off so the focus listener does not abort the mode just opened.
        mNewMessageInputEditTextWatcherEnabled = false;
        vNewMessageInputEditText.requestFocus();
        vNewMessageInputEditText.setSelection(cursorPosition);
        showKeyboard(vNewMessageInputEditText);
        mNewMessageInputEditTextWatcherEnabled = true;
    }

    /**
     * Asks the input method to show the soft keyboard for the given field, as an implicit rather
     * than forced request.
     */
    public void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) mChannelActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears the flag at once. The overlay and results fade out over 300 ms and become GONE when
     * the fade ends, while the toolbar is shown and grown from 0 back to the toolbar_height
     * dimension.
     */
    private void stopMentioningMode() {
        mMentioningModeActive = false;

        // Perform fade out animation
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
        fadeOut.setDuration(300);

        vBackgroundOverlay.startAnimation(fadeOut);
        vMentionsResultsRecyclerView.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                vBackgroundOverlay.setVisibility(View.GONE);
                vMentionsResultsRecyclerView.setVisibility(View.GONE);
            }
        });

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(500);

        ResizeAnimation animation = new ResizeAnimation(
                vToolbar,
                vToolbar.getWidth(),
                0,
                vToolbar.getWidth(),
                mChannelActivity.getResources().getDimension(R.dimen.toolbar_height)
        );
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator(1.5f));

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(animation);
        vToolbar.setVisibility(View.VISIBLE);
        vToolbar.startAnimation(animationSet);
    }

    /**
     * Runs only when mentioning is off and the organization allows grape search. The toolbar
     * collapses as in mentioning mode, and the search panel slides down from one own height above,
     * starting 200 ms in. The search field gets its leading space and focus, and on API 21 and
     * later the root colour is animated. The "#" is then placed in the message field by the same
     * rules as "@" in startMentioningMode, and the services list is fetched.
     */
    public void startSmartCompleteMode(boolean addHashtagAtCurrentPosition) {
        if (!mMentioningModeActive && mCanUseGrapeSearch) {
            mGrapeSearchModeActive = true;
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);

            vBackgroundOverlay.setVisibility(View.VISIBLE);
            vGrapeSearchInputAndResultLayout.setVisibility(View.VISIBLE);
            vBackgroundOverlay.startAnimation(fadeIn);
            vGrapeSearchResultsRecyclerView.startAnimation(fadeIn);

            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(250);

            ResizeAnimation animation = new ResizeAnimation(
                    vToolbar,
                    vToolbar.getWidth(),
                    vToolbar.getHeight(),
                    vToolbar.getWidth(),
                    0
            );
            animation.setDuration(300);
            animation.setInterpolator(new DecelerateInterpolator(1.5f));

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(fadeOut);
            animationSet.addAnimation(animation);
            vToolbar.startAnimation(animationSet);
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    vToolbar.setVisibility(View.GONE);
                }
            });

            TranslateAnimation translation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0
            );
            translation.setDuration(300);
            translation.setStartOffset(200);
            translation.setInterpolator(new DecelerateInterpolator(1.5f));
            // Seeds the leading space the field's watcher maintains; that watcher sees one space,
            // leaves it, and its blank query sends no search.
            vSmartCompleteEditText.setText(SPACE_PLACEHOLDER);
            vSmartCompleteEditText.requestFocus();
            showKeyboard(vSmartCompleteEditText);
            Utils.moveCursorToEditTextEnd(vSmartCompleteEditText);
            vGrapeSearchTextAndTagsLayout.startAnimation(translation);

            if(Build.VERSION.SDK_INT >= 21) {
                UIUtils.startColorAnimation(vRootLayout,
                        500,
                        mChannelActivity.getResources().getColor(R.color.primary_color_dark),
                        mChannelActivity.getResources().getColor(R.color.primary_color)
                );
            }

            Editable s = vNewMessageInputEditText.getText();
            int currentPostition = vNewMessageInputEditText.getSelectionStart();
            try {
                if(addHashtagAtCurrentPosition) {
                    // The # is placed where the cursor is, preceded by a space.
                    if (!s.toString().trim().equals("") && !s.toString().substring(currentPostition - 1, currentPostition).equals(" ")) {
                        mNewMessageInputEditTextWatcherEnabled = false;
                        s.insert(currentPostition, " ");
                        currentPostition++;
                        mNewMessageInputEditTextWatcherEnabled = true;
                    }
                    s.insert(currentPostition, "#");
                    currentPostition++;
                } else {
                    if (s.toString().substring(currentPostition - 1, currentPostition).equals("#")) {
                        // The # was typed last; make sure a space precedes it.
                        if (currentPostition - 2 != -1 && !s.toString().substring(currentPostition - 2, currentPostition - 1).equals(" ")) {
                            mNewMessageInputEditTextWatcherEnabled = false;
                            s.insert(currentPostition - 1, " ");
                            currentPostition++;
                            mNewMessageInputEditTextWatcherEnabled = true;
                        }
                        s.replace(currentPostition - 1, currentPostition, "#");
                    }
                }

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mHighlightColor);
                s.setSpan(foregroundColorSpan, currentPostition - 1, currentPostition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch(Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("Error in startSmartCompleteMode. Text in vNewMessageInputEditText is = [" + vNewMessageInputEditText.getText().toString() + "]");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Focus returns to the search field after the edits made in the message field.
            vSmartCompleteEditText.requestFocus();
            // Fetches the available services on each entry. Errors show only the server message,
            // if there is one; success is passed to WelsaBexAPI, which handles storing the
            // services.
            WelsaBexAPIClient.getInstance().grapeSearchServices(grapeSearchServicesResponse -> {
                if (grapeSearchServicesResponse.getError() != null) {
                    if (grapeSearchServicesResponse.getServerErrorMessage() != null) {
                        Toast.makeText(WelsaBexApp.getInstance(), grapeSearchServicesResponse.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    WelsaBexAPI.getInstance().onGrapeSearchServicesResponseReceived(grapeSearchServicesResponse.getResponse());
                }
            }, null);

            showKeyboard(vNewMessageInputEditText);
        }
    }

    /**
     * Clears the flag at once, fades the overlay and results, and slides the search panel back up.
     * The root colour animation runs in reverse, and the toolbar grows back after a 200 ms offset.
     * Focus then goes to the end of the message field.
     */
    private void stopGrapeSearchMode() {
        mGrapeSearchModeActive = false;

        // Perform fade out animation
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
        fadeOut.setDuration(300);

        vBackgroundOverlay.startAnimation(fadeOut);
        vGrapeSearchResultsRecyclerView.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                vBackgroundOverlay.setVisibility(View.GONE);
                vGrapeSearchInputAndResultLayout.setVisibility(View.GONE);
            }
        });

        TranslateAnimation translation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1
        );
        translation.setDuration(300);
        translation.setInterpolator(new DecelerateInterpolator(1.5f));
        translation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                vGrapeSearchInputAndResultLayout.setVisibility(View.GONE);
            }
        });
        // Kept visible until the slide ends; the end listeners on both the fade and the slide set
        // it to GONE.
        vGrapeSearchInputAndResultLayout.setVisibility(View.VISIBLE);
        vGrapeSearchTextAndTagsLayout.startAnimation(translation);

        if(Build.VERSION.SDK_INT >= 21) {
            UIUtils.startColorAnimation(vRootLayout,
                    300,
                    mChannelActivity.getResources().getColor(R.color.primary_color),
                    mChannelActivity.getResources().getColor(R.color.primary_color_dark)
            );
        }

        // Give the fade out effect time to be rendered before showing the toolbar again.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(500);
        fadeIn.setStartOffset(200);

        ResizeAnimation animation = new ResizeAnimation(
                vToolbar,
                vToolbar.getWidth(),
                0,
                vToolbar.getWidth(),
                mChannelActivity.getResources().getDimension(R.dimen.toolbar_height)
        );
        animation.setDuration(300);
        animation.setStartOffset(200);
        animation.setInterpolator(new DecelerateInterpolator(1.5f));

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(animation);
        vToolbar.setVisibility(View.VISIBLE);
        vToolbar.startAnimation(animationSet);

        // The flag is already cleared, so this focus gain does not lead the focus listener into
        // abortGrapeSearch.
        vNewMessageInputEditText.requestFocus();
        vNewMessageInputEditText.setSelection(vNewMessageInputEditText.getText().length());
    }

    public void addUserMention(Editable editable, int atIndex, String suffixText, User user) {
        stopMentioningMode();
        String userName = MessageDisplayUtils.getDisplayName(user);
        if (userName.charAt(0) != '@') {
            userName = "@" + userName;
        }
        editable.replace(atIndex, atIndex + suffixText.length() + 1, userName);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mHighlightColor);
        editable.setSpan(foregroundColorSpan, atIndex, atIndex + userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAutoCompletionObjectsArrayList.add(new UserMention(user, foregroundColorSpan));
        editable.append(SPACE_PLACEHOLDER);
    }

    /**
     * Same steps as addUserMention for a room, using the channel name and recording a RoomMention.
     */
    public void addRoomMention(Editable editable, int atIndex, String suffixText, Channel room) {
        stopMentioningMode();
        String roomName = room.getName();
        if (roomName.charAt(0) != '@') {
            roomName = "@" + roomName;
        }
        editable.replace(atIndex, atIndex + suffixText.length() + 1, roomName);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mHighlightColor);
        editable.setSpan(foregroundColorSpan, atIndex, atIndex + roomName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAutoCompletionObjectsArrayList.add(new RoomMention(room, foregroundColorSpan));
        editable.append(SPACE_PLACEHOLDER);
    }

    /**
     * Closes whichever mode is active and recolours the unfinished "@" or "#" query as normal
     * text, finding the range as the watcher does. With neither mode active the command character
     * is "", so lastIndexOf gives the cursor position and the range runs from the cursor to the
     * next space or the end.
     */
    public void abortGrapeSearch() {
        String commandCharacter = "";
        if (mMentioningModeActive) {
            stopMentioningMode();
            commandCharacter = "@";
        } else if (mGrapeSearchModeActive) {
            stopGrapeSearchMode();
            commandCharacter = "#";
        }
        Editable s = vNewMessageInputEditText.getText();
        int currentPostition;
        if (s.length() > 0 && vNewMessageInputEditText.getSelectionStart() == 0) {
            currentPostition = s.length();
        } else {
            currentPostition = vNewMessageInputEditText.getSelectionStart();
        }
        int atIndex = s.toString().substring(0, currentPostition).lastIndexOf(commandCharacter);
        int spaceIndex;
        if (s.toString().indexOf(" " + commandCharacter, currentPostition) != -1) {
            spaceIndex = s.toString().indexOf(" " + commandCharacter, currentPostition);
        } else {
            spaceIndex = s.toString().length();
        }
        // A start of -1, with no command character before the cursor, makes setSpan throw; it is
        // logged rather than propagated.
        try {
            s.setSpan(new ForegroundColorSpan(mTextColor), atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("Error in abortGrapeSearch. Text in s is = [" + s + "]");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * With a chosen service, the query becomes its key, a colon and the text. Example: key "files"
     * and text " report" give "files: report".
     */
    private void triggerSmartCompleteSearch(GrapeSearchService currentlyChosenService, String queryText) {
        if (currentlyChosenService == null) {
            triggerSmartCompleteSearch(queryText);
        } else {
            triggerSmartCompleteSearch(currentlyChosenService.key + ":" + queryText);
        }
    }

    /**
     * Debounced search. Example: a call at 0 ms schedules a search for 300; a call at 120 ms is
     * inside the window, so the first is removed and a new one runs at 420. A blank query returns
     * before any cancelling, so a search already scheduled for an earlier query still runs.
     */
    private void triggerSmartCompleteSearch(String query) {
        if (query.trim().equals("")) {
            // Don't trigger if the query text is empty.
            return;
        }

        // 1- If the previous query was triggered less than 300ms ago, cancel it.
        if (System.currentTimeMillis() - triggerSmartCompleteSearchRunnableTimeMs < SMART_COMPLETE_TRIGGER_DELAY) {
            // Only the latest runnable is tracked; a call 300 ms or more after the previous one
            // cancels nothing.
            mSmartCompleteHandler.removeCallbacks(triggerSmartCompleteSearchRunnable);
        }

        // 2- Now register a new runnable and time at this very moment.
        triggerSmartCompleteSearchRunnableTimeMs = System.currentTimeMillis();
        triggerSmartCompleteSearchRunnable = () -> {
            String alteredQuery = query.trim();
            CLog.i(TAG, "TRIGGERING SMART COMPLETE SEARCH FOR : " + alteredQuery);
            WelsaBexAPIClient.getInstance().grapeSearch(alteredQuery, (response) -> {
                if(response.getError() != null) {
                    if(response.getServerErrorMessage() != null) {
                        Toast.makeText(WelsaBexApp.getInstance(), response.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    GrapeSearchResponse grapeSearchResponse = response.getResponse();
                    // Results are posted with the query that produced them, so subscribers can
                    // match a response to its query; errors only show the server message, if there
                    // is one.
                    EventBus.getDefault().post(new GrapeSearchResponseReceivedEvent(alteredQuery, grapeSearchResponse));
                }
            }, null);
        };

        // Schedule the search to run after 300ms.
        mSmartCompleteHandler.postDelayed(triggerSmartCompleteSearchRunnable, SMART_COMPLETE_TRIGGER_DELAY);
    }

    /**
     * Loads the saved draft for the channel into the message field with the watcher off, so
     * restoring does not change the send button or typing state, or start a mode.
     */
    public void restoreDraftText(int channelId) {
        mNewMessageInputEditTextWatcherEnabled = false;
        String draftText = mChannelActivity.getMessagesDataSource().getDraftForChannelWithId(channelId);
        vNewMessageInputEditText.setText(draftText);
        mNewMessageInputEditTextWatcherEnabled = true;
    }

    /**
     * Creates the handler used for debounced searches and sets up the mentions list with an empty
     * adapter. A click on the chosen-tag label clears the tag. The horizontal tag strip is filled
     * from the services JSON cached in shared preferences under ALL_SERVICES_JSON; a missing entry
     * or a null parse gives an empty strip. Tapping a tag calls replaceChosenTagBy.
     */
    public void setUpSmartComplete() {
        mSmartCompleteHandler = new Handler();

        // Set up the mentions recycler view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mChannelActivity);
        vMentionsResultsRecyclerView.setLayoutManager(layoutManager);

        mMentioningUsersAdapter = new MentioningUsersAdapter(mChannelActivity, new ArrayList<>());
        vMentionsResultsRecyclerView.setAdapter(mMentioningUsersAdapter);

        // Chosen tag text view setup.
        vSmartCompleteChosenTagTextView.setSelected(true);
        InstrumentationCallbacks.setOnClickListenerCalled(vSmartCompleteChosenTagTextView, view -> {
            replaceChosenTagBy(null);
        });

        // Set up the tags recycler view.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(mChannelActivity, LinearLayoutManager.HORIZONTAL, false);
        vSmartCompleteTagsRecyclerView.setLayoutManager(horizontalManager);
        final String servicesJson = WelsaBexAPI.getInstance().getSharedPreferences().getString("ALL_SERVICES_JSON", null);
        ArrayList<GrapeSearchService> services = null;
        if(servicesJson != null) {
            services = mGsonParser.fromJson(servicesJson, new TypeToken<ArrayList<GrapeSearchService>>(){}.getType());
        }

        if(services == null) {
            services = new ArrayList<>();
        }
        mGrapeSearchTagsAdapter = new GrapeSearchTagsAdapter(services, (service) -> {
            replaceChosenTagBy(service);
        });
        vSmartCompleteTagsRecyclerView.setAdapter(mGrapeSearchTagsAdapter);
    }

    /**
     * Fills the strip only while the adapter is empty; once items are shown, later calls leave
     * them unchanged.
     */
    public void setGrapeSearchTagsAdapterListItems(ArrayList<GrapeSearchService> services) {
        if(mGrapeSearchTagsAdapter.isEmpty()) {
            mGrapeSearchTagsAdapter.setListItems(services);
        }
    }

    /**
     * Shows the progress bar and searches channels with the query, the page size and the current
     * channel id. On error it shows the server message, if any, and hides the progress bar. On
     * success the response goes to updateLookUpUserList along with the Editable, the "@" index and
     * the query.
     */
    private void lookupUsers(Editable s, int endIndex, String string) {
        vProgressbar.setVisibility(View.VISIBLE);
        isLoading = true;
        WelsaBexAPIClient.getInstance().searchChannels(
                string,
                PAGE_SIZE,
                mChannelActivity.mChannelId,
                (response) -> {
                    if (response.getError() != null) {
                        if (response.getServerErrorMessage() != null) {
                            Toast.makeText(WelsaBexApp.getInstance(), response.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                        vProgressbar.setVisibility(View.GONE);
                        isLoading = false;
                    } else {
                        updateLookUpUserList(response.getResponse(), s, endIndex, string);
                        vProgressbar.setVisibility(View.GONE);
                        isLoading = false;
                    }
                }, null);
    }

    /**
     * Builds the suggestion lists with MentionsAutoCompleteHelper and hands them to the adapter
     * with the current channel, its private-message flag and the lookup string. With no current
     * channel it records an exception and finishes the activity.
     */
    private void updateLookUpUserList(SearchChannelsResponse searchChannelsResponse, Editable editable, int atIndex, String suffixText) {
        MentionsAutoCompleteLists mentionsAutoCompleteLists = MentionsAutoCompleteHelper.getMentionsAutoCompleteLists(mChannelActivity, searchChannelsResponse, editable, atIndex, suffixText);

        if (WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel() != null) {
            mMentioningUsersAdapter.setCurrentChannel(WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel());
            mMentioningUsersAdapter.setListItems(mentionsAutoCompleteLists, WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().isPrivateMessageChannel());
            mMentioningUsersAdapter.setLookupString(suffixText);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("ChannelInputHelper::updateLookUpUserList() - current channel is null, finishing activity."));
            mChannelActivity.finish();
        }
    }

    /**
     * Reports typing only on changes. Every true restarts a 2 s timer that reports false if the
     * user is still marked as typing when it fires; an explicit false cancels the timer. Example:
     * keystrokes at 0, 500 and 900 ms send true once, at 0, and false at 2900 if nothing follows.
     */
    private void setTyping(boolean typing) {
        if (typing) {
            if (mTimerSubscription != null && !mTimerSubscription.isUnsubscribed()) {
                mTimerSubscription.unsubscribe();
            }
            mTimerSubscription = Observable.timer(TYPING_IDLE_DELAY, TimeUnit.MILLISECONDS)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            if (mIsTyping) {
                                mIsTyping = false;
                                WelsaBexAPI.getInstance().setTyping(mIsTyping);
                            }
                        }
                    });
        }

        if (mIsTyping != typing) {
            mIsTyping = typing;
            WelsaBexAPI.getInstance().setTyping(mIsTyping);
            if (!mIsTyping) {
                if (mTimerSubscription != null && !mTimerSubscription.isUnsubscribed()) {
                    mTimerSubscription.unsubscribe();
                }
            }
        }
    }

    /**
     * Lets the activity switch off the main watcher and the focus listener's abort during its own
     * edits to the message field.
     */
    public void setTextWatcherEnabled(boolean enabled) {
        mNewMessageInputEditTextWatcherEnabled = enabled;
    }
}
