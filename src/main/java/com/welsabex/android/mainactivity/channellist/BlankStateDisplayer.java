package com.welsabex.android.mainactivity.channellist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsabex.android.R;

/**
 * Fills a shared blank-state layout by reason key and shows or hides it; the layout must contain
 * the title, subtitle and image ids used below.
 */
public class BlankStateDisplayer {
    public static final String EMPTY_MESSAGES = "EMPTY_MESSAGES";
    public static final String EMPTY_MESSAGES_CANNOT_POST = "EMPTY_MESSAGES_CANNOT_POST";
    public static final String EMPTY_SHARED_FILES = "EMPTY_SHARED_FILES";
    public static final String EMPTY_PEOPLE = "EMPTY_PEOPLE";
    public static final String EMPTY_ADD_PEOPLE_BECAUSE_EVERYONE_HAS_BEEN_INVITED = "EMPTY_ADD_PEOPLE_BECAUSE_EVERYONE_HAS_BEEN_INVITED";
    public static final String EMPTY_JOIN_ROOMS = "EMPTY_JOIN_ROOMS";
    public static final String EMPTY_ROOMS_BECAUSE_NO_ROOMS_ARE_JOINED = "EMPTY_ROOMS_BECAUSE_NO_ROOMS_ARE_JOINED";
    public static final String EMPTY_ROOMS_BECAUSE_NO_ROOMS_IN_ORG = "EMPTY_ROOMS_BECAUSE_NO_ROOMS_IN_ORG";
    public static final String EMPTY_SEARCH_RESULTS = "EMPTY_SEARCH_RESULTS";
    public static final String EMPTY_CALL_INVITE_RESULT = "EMPTY_CALL_INVITE_RESULT";

    /**
     * reason must be one of the constants here; an unknown key matches no case, so the view is
     * shown with whatever image and text it last held, and a null key throws in the string switch.
     */
    public static void showEmptyState(View view, String reason) {
        final TextView title = view.findViewById(R.id.blank_state_title_text_view);
        final TextView subtitle = view.findViewById(R.id.blank_state_subtitle_text_view);
        final ImageView image = view.findViewById(R.id.blank_state_image_view);

        // Reset because the search and call-invite cases hide the subtitle and the view is reused
        // across reasons.
        subtitle.setVisibility(View.VISIBLE);

        switch (reason) {
            case EMPTY_MESSAGES:
                image.setImageResource(R.drawable.blank_state_empty_messages);
                title.setText(R.string.blank_state_empty_messages_title);
                subtitle.setText(R.string.blank_state_empty_messages_subtitle);
                break;
            case EMPTY_MESSAGES_CANNOT_POST:
                image.setImageResource(R.drawable.blank_state_empty_messages);
                // Cleared explicitly so a title left from an earlier reason does not remain.
                title.setText("");
                subtitle.setText(R.string.blank_state_empty_messages_subtitle);
                break;
            case EMPTY_PEOPLE:
                image.setImageResource(R.drawable.blank_state_empty_people);
                title.setText(R.string.blank_state_empty_people_title);
                subtitle.setText(R.string.blank_state_empty_people_subtitle);
                break;
            case EMPTY_ADD_PEOPLE_BECAUSE_EVERYONE_HAS_BEEN_INVITED:
                image.setImageResource(R.drawable.blank_state_empty_add_people_every_has_been_invited);
                title.setText(R.string.blank_state_empty_add_people_every_has_been_invited_title);
                subtitle.setText(R.string.blank_state_empty_add_people_every_has_been_invited_subtitle);
                break;
            case EMPTY_SHARED_FILES:
                image.setImageResource(R.drawable.blank_state_empty_shared_files);
                title.setText(R.string.blank_state_empty_shared_files_title);
                subtitle.setText(R.string.blank_state_empty_shared_files_subtitle);
                break;
            case EMPTY_JOIN_ROOMS:
                image.setImageResource(R.drawable.blank_state_empty_join_rooms);
                title.setText(R.string.blank_state_empty_join_rooms_title);
                subtitle.setText(R.string.blank_state_empty_join_rooms_subtitle);
                break;
            case EMPTY_ROOMS_BECAUSE_NO_ROOMS_ARE_JOINED:
                image.setImageResource(R.drawable.blank_state_empty_rooms_because_no_rooms_are_joined);
                title.setText(R.string.blank_state_empty_no_rooms_are_joined_title);
                subtitle.setText(R.string.blank_state_empty_no_rooms_are_joined_subtitle);
                break;
            case EMPTY_ROOMS_BECAUSE_NO_ROOMS_IN_ORG:
                image.setImageResource(R.drawable.blank_state_empty_rooms_because_no_rooms_in_org);
                title.setText(R.string.blank_state_empty_no_rooms_in_org_title);
                subtitle.setText(R.string.blank_state_empty_no_rooms_in_org_subtitle);
                break;
            case EMPTY_SEARCH_RESULTS:
                image.setImageResource(R.drawable.blank_state_empty_messages);
                title.setText(R.string.blank_state_empty_search_results_title);
                subtitle.setVisibility(View.GONE);
                break;
            case EMPTY_CALL_INVITE_RESULT:
                // The image is hidden here but no case sets it visible again, so a later reason
                // reusing this view keeps the image gone.
                image.setVisibility(View.GONE);
                title.setText(R.string.blank_state_empty_invite_search_results_title);
                subtitle.setVisibility(View.GONE);
                break;
        }
        // The container is shown last, after its contents are filled in.
        view.setVisibility(View.VISIBLE);
    }

    public static void hideEmptyState(View view) {
        view.setVisibility(View.GONE);
    }
}
