/*
 * Defines the row models that the mention adapter tells apart by class: user and room rows that
 * carry a model and an optional click listener, a no-match marker, and a header title. The
 * listener receives the clicked row's ViewHolder.
 */
package com.welsabex.android.autocomplete.mentioning.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.api.models.Channel;

public class MentioningUsersListItem {

    public static class User {
        public final com.welsabex.android.api.models.User user;
        public final ItemClickListener clickListener;

        public User(com.welsabex.android.api.models.User user, ItemClickListener clickListener) {
            this.user = user;
            this.clickListener = clickListener;
        }
    }

    public static class Room  {
        public final Channel room;
        public final ItemClickListener clickListener;

        public Room(Channel room, ItemClickListener clickListener) {
            this.room = room;
            this.clickListener = clickListener;
        }
    }

    public static class NoMatches {}

    public static class Header {
        public final String title;

        public Header(String title) {
            this.title = title;
        }
    }

    /**
     * Callback invoked when the adapter's row is clicked; a null listener leaves the row
     * unclickable.
     */
    public interface ItemClickListener {
        void onClick(RecyclerView.ViewHolder holder);
    }

}
