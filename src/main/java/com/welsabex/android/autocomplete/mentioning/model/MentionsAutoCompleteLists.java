/*
 * Holds the mixed-type entry list given to the constructor; the getter returns that same
 * ArrayList, so changes made through either reference are shared.
 */
package com.welsabex.android.autocomplete.mentioning.model;

import java.util.ArrayList;

public class MentionsAutoCompleteLists {
    public MentionsAutoCompleteLists(ArrayList<Object> usersPlusThisRoomList) {
        mUsersPlusThisRoomList = usersPlusThisRoomList;
    }

    private final ArrayList<Object> mUsersPlusThisRoomList;

    public ArrayList<Object> getUsersPlusThisRoomList() {
        return mUsersPlusThisRoomList;
    }
}
