/*
 * Adapts a list of channels for a RecyclerView: position 0 is always a "create room" header, and
 * each later position is one room row with a checkbox. Rows map to listItems shifted by one, so a
 * null or empty list still shows the header. Each row reads its checked state from the fragment's
 * selected-channel set, and both checkbox changes and row taps report back through the fragment's
 * onCheckedChangeListener. The header's click goes to the listener passed to the constructor.
 */
package com.welsabex.android.joinrooms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.joinrooms.JoinRoomsFragment;

import java.util.ArrayList;

public class JoinRoomsAdapter extends RecyclerView.Adapter {

  private static final int VIEW_TYPE_NOT_JOINED_ROOM = 1;
  private static final int VIEW_TYPE_HEADER = 0;

  /**
   * Stays null until addListItems or clearListItems creates it; getItemCount and getListItems must
   * tolerate null.
   */
  private ArrayList<Channel> listItems;

  private final JoinRoomsFragment mJoinRoomsFragment;
  private final View.OnClickListener mCreateNewRoomClickListener;

  public JoinRoomsAdapter(JoinRoomsFragment fragment,
                          View.OnClickListener createNewRoomClickListener) {
    this.mJoinRoomsFragment = fragment;
    this.mCreateNewRoomClickListener = createNewRoomClickListener;
  }

  public ArrayList<Channel> getListItems() {
    return listItems;
  }

  /**
   * Appends in order and keeps duplicates. No change notification is sent, and a null argument
   * throws in the loop.
   */
  public void addListItems(ArrayList<Channel> channels) {
    if (listItems == null) {
      listItems = new ArrayList<>();
    }

    for (Channel channel : channels) {
      listItems.add(channel);
    }
  }

  public void clearListItems() {
    if (listItems == null) {
      listItems = new ArrayList<>();
    } else {
      listItems.clear();
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    RecyclerView.ViewHolder vh = null;

    if (viewType == VIEW_TYPE_NOT_JOINED_ROOM) {
      final View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.widget_rooms_list_item_join_room, parent, false);

      vh = new RoomViewHolder(view);
    } else if (viewType == VIEW_TYPE_HEADER) {
      final View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.widget_rooms_list_item_create_room, parent, false);

      vh = new HeaderViewHolder(view);

      // Defaults to allowed when there is no current organization, and a null permission also
      // counts as allowed. Only an explicit false hides the header, and INVISIBLE keeps its space
      // in the list. The check runs when the holder is created, not on each bind.
      Boolean canCreateRoom = true;
      if (WelsaBexAPI.getInstance().getCurrentOrganization() != null) {
        canCreateRoom = WelsaBexAPI.getInstance().getCurrentOrganization().getPermission("can_create_room");
      }
      if (canCreateRoom != null && canCreateRoom == false) {
        ((HeaderViewHolder) vh).itemView.setVisibility(View.INVISIBLE);
      }
    }

    return vh;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    if (holder instanceof RoomViewHolder) {
      // Subtracting one skips the header, so position 3 reads listItems index 2.
      final Channel room = listItems.get(position - 1);

      final RoomViewHolder roomViewHolder = (RoomViewHolder) holder;

      // Set room name
      roomViewHolder.nameText.setText(room.getName());

      // Set user count
      final int userCount = room.getMembersCount();
      if (userCount == 1) {
        roomViewHolder.userCountText.setText(mJoinRoomsFragment.getString(R.string.one_person));
      } else {
        roomViewHolder.userCountText.setText(mJoinRoomsFragment.getString(R.string.number_with_people, String.valueOf(userCount)));
      }

      // Removed before setChecked so that restoring state on a recycled holder does not fire the
      // previous room's listener and report a change the user never made.
      roomViewHolder.checkBox.setOnCheckedChangeListener(null);

      // Restore the checked state from the selected channels
      roomViewHolder.checkBox.setChecked(
        mJoinRoomsFragment.getSelectedChannelsHashSet().contains((room.getId())));

      roomViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton postView, boolean isChecked) {
          mJoinRoomsFragment.onCheckedChangeListener(room.getId(), isChecked);
        }
      });
      // A tap anywhere on the row flips the checkbox, which fires the listener above, so taps and
      // direct checks reach the fragment the same way.
      InstrumentationCallbacks.setOnClickListenerCalled(roomViewHolder.layout, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          roomViewHolder.checkBox.setChecked(!roomViewHolder.checkBox.isChecked());
        }
      });

    } else if (holder instanceof HeaderViewHolder) {
      final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

      InstrumentationCallbacks.setOnClickListenerCalled(headerViewHolder.layout, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mCreateNewRoomClickListener.onClick(v);
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    // One extra slot for the header, so 5 channels give 6 items.
    if (listItems != null) {
      return 1 + listItems.size();
    }

    return 1;
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return VIEW_TYPE_HEADER;
    }

    return VIEW_TYPE_NOT_JOINED_ROOM;
  }

  public class RoomViewHolder extends RecyclerView.ViewHolder {

    public final View layout;
    public final TextView nameText;
    public final TextView userCountText;
    public final CheckBox checkBox;

    public RoomViewHolder(View itemView) {
      super(itemView);

      layout = ButterKnife.findById(itemView, R.id.room_layout);
      nameText = ButterKnife.findById(itemView, R.id.room_name);
      userCountText = ButterKnife.findById(itemView, R.id.room_user_count);
      checkBox = ButterKnife.findById(itemView, R.id.join_room_checkbox);

    }
  }

  private class HeaderViewHolder extends RecyclerView.ViewHolder {

    public final View layout;

    public HeaderViewHolder(View itemView) {
      super(itemView);

      layout = ButterKnife.findById(itemView, R.id.create_new_room_layout);
    }
  }
}
