/*
 * Looks up each of RoomDialogFragment's six view fields by id in the source view, assigns them,
 * and clears them all again on unbind.
 */
package com.welsabex.android.channels;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

public class RoomDialogFragment_ViewBinding<T extends RoomDialogFragment> implements Unbinder {
  protected T target;

  public RoomDialogFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or the view has another
    // type, so a layout out of step with the fields fails here at bind time.
    target.vRoomTypeRadioGroup = finder.findRequiredViewAsType(source, R.id.room_type_radio_group, "field 'vRoomTypeRadioGroup'", RadioGroup.class);
    target.vRoomPublicRadioButton = finder.findRequiredViewAsType(source, R.id.room_type_public_radio_button, "field 'vRoomPublicRadioButton'", RadioButton.class);
    target.vRoomPrivateRadioButton = finder.findRequiredViewAsType(source, R.id.room_type_private_radio_button, "field 'vRoomPrivateRadioButton'", RadioButton.class);
    target.vRoomNameEditText = finder.findRequiredViewAsType(source, R.id.room_name_edit_text, "field 'vRoomNameEditText'", MaterialEditText.class);
    target.vProgressWheel = finder.findRequiredViewAsType(source, R.id.main_loading_progress_wheel, "field 'vProgressWheel'", ProgressWheel.class);
    target.vCreateRoomContainer = finder.findRequiredViewAsType(source, R.id.main_create_room_container, "field 'vCreateRoomContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one sets target to null at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields drops the fragment's references to the dialog's views.
    target.vRoomTypeRadioGroup = null;
    target.vRoomPublicRadioButton = null;
    target.vRoomPrivateRadioButton = null;
    target.vRoomNameEditText = null;
    target.vProgressWheel = null;
    target.vCreateRoomContainer = null;

    this.target = null;
  }
}
