/*
 * Carries the list of Channel rooms built from, or written to, a rooms response.
 */
package com.welsabex.android.api.models;

import java.util.ArrayList;

public class GetRoomsResponse {
    private ArrayList<Channel> rooms;

    public ArrayList<Channel> getRooms() {
        return rooms;
    }

    public void setRooms(ArrayList<Channel> rooms) {
        this.rooms = rooms;
    }

}
