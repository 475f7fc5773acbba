/*
 * Shows one dialog that creates, renames or deletes a chat room. The mode stored in the fragment
 * arguments chooses the title, the buttons and which controls are visible. Pressing the positive
 * button checks the typed name, swaps the form for a progress wheel and calls the matching API
 * client method. Its callback either puts an error on the name field or dismisses the dialog and
 * moves the user on. onCreateDialog must run before onResume, because it binds the views and
 * stores the activity that onResume uses to size the window.
 */
package com.welsabex.android.channels;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.OrganizationDefaults;
import com.welsabex.android.mainactivity.MainActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

public class RoomDialogFragment extends DialogFragment {
    /**
     * Mode codes passed to newInstance and matched by both switches in onCreateDialog.
     */
    public static final int RENAME_MODE = 1;
    public static final int DELETE_MODE = 2;
    public static final int CREATE_MODE = 3;
    /**
     * Argument keys; onCreateDialog reads the values back through getArguments, so they survive
     * the fragment being recreated.
     */
    private static final String MODE = "MODE";
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final String CHANNEL_NAME = "CHANNEL_NAME";

    /**
     * Filled from the inflated dialog layout by ButterKnife.bind in onCreateDialog; they are null
     * before that call.
     */
    @BindView(R.id.room_type_radio_group) RadioGroup vRoomTypeRadioGroup;
    @BindView(R.id.room_type_public_radio_button) RadioButton vRoomPublicRadioButton;
    @BindView(R.id.room_type_private_radio_button) RadioButton vRoomPrivateRadioButton;
    @BindView(R.id.room_name_edit_text) MaterialEditText vRoomNameEditText;
    @BindView(R.id.main_loading_progress_wheel) ProgressWheel vProgressWheel;
    @BindView(R.id.main_create_room_container) LinearLayout vCreateRoomContainer;

    /**
     * Host activity captured in onCreateDialog and read later by onResume and by the delete and
     * create callbacks.
     */
    FragmentActivity mActivity;

    /**
     * Packs mode, channel id and name into the argument bundle; create mode never reads the id or
     * name, so a call such as newInstance(CREATE_MODE, 0, null) works.
     */
    public static RoomDialogFragment newInstance(int mode, int channelId, String channelName) {
        RoomDialogFragment fragment = new RoomDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        args.putInt(CHANNEL_ID, channelId);
        args.putString(CHANNEL_NAME, channelName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because builder.setView attaches it later; the lint warning
        // about that is suppressed.
        @SuppressLint("InflateParams") final View v = layoutInflater.inflate(R.layout.fragment_dialog_room_settings, null);
        // Binding must come before the mode switch below, which writes to the bound views.
        ButterKnife.bind(this, v);
        WelsaBexApp.getInstance().getAppComponent().inject(this);

        mActivity = getActivity();

        // Missing keys read as 0 for the ints and null for the name.
        final int mode = getArguments().getInt(MODE);
        final int channelId = getArguments().getInt(CHANNEL_ID);
        final String channelName = getArguments().getString(CHANNEL_NAME);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch(mode) {
            case CREATE_MODE:
                // Preselects the radio button matching the organisation's default visibility; a
                // value equal to neither constant leaves both unchecked, and createRoom then
                // receives false for public.
                int groupsVisibility = WelsaBexAPI.getInstance().getCurrentOrganization().getDefaults().getGroupsVisibility();
                vRoomPublicRadioButton.setChecked(groupsVisibility == OrganizationDefaults.VISIBILITY_DEFAULT_PUBLIC);
                vRoomPrivateRadioButton.setChecked(groupsVisibility == OrganizationDefaults.VISIBILITY_DEFAULT_PRIVATE);

                builder.setTitle(getString(R.string.create_new_room));
                builder.setPositiveButton(getString(R.string.create), null);
                builder.setNegativeButton(getString(R.string.cancel), null);
                break;
            case DELETE_MODE:
                vRoomTypeRadioGroup.setVisibility(View.GONE);
                // Wraps the name before formatting it into the action_type hint, so General
                // becomes " 'General'" with a leading space and quotes.
                String channelNameString = " '" + channelName + "'";
                vRoomNameEditText.setHint(getActivity().getString(R.string.action_type, channelNameString));
                builder.setTitle(getString(R.string.delete_room));
                // Whatever the user types is later sent to deleteRoom together with the channel
                // id.
                builder.setMessage(getString(R.string.delete_room_warning_confirmation, channelName));
                builder.setPositiveButton(getString(R.string.delete_room), null);
                builder.setNegativeButton(getString(R.string.cancel), null);
                break;
            case RENAME_MODE:
                vRoomTypeRadioGroup.setVisibility(View.GONE);
                vRoomNameEditText.setHint(getString(R.string.new_name));
                builder.setTitle(getString(R.string.rename_room));
                builder.setPositiveButton(getString(R.string.rename), null);
                builder.setNegativeButton(getString(R.string.cancel), null);
                break;
        }

        builder.setView(v);
        final AlertDialog dialog = builder.create();

        // Dialog buttons exist only once the dialog is shown, so listeners are attached here;
        // replacing the builder's null listeners this way stops a positive click from dismissing
        // the dialog on its own, so it stays open on an empty name or an API error and closes only
        // through explicit dismiss calls.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            InstrumentationCallbacks.setOnClickListenerCalled(button,v1 -> {
                // Trimmed, so a name of only spaces counts as empty and shows the missing-name
                // error without any API call.
                String roomName = vRoomNameEditText.getText().toString().trim();
                if (roomName.isEmpty()) {
                    vRoomNameEditText.setError(getString(R.string.room_name_missing));
                } else {
                    // Hides the form behind the wheel; every callback path below ends with
                    // showProgress(false).
                    showProgress(true);

                    switch(mode) {
                        case RENAME_MODE:
                            // Errors show the server message on the name field, or the generic
                            // random_error text when there is none; on success the dialog closes
                            // and WelsaBexApp.restartApp is called with this fragment's context.
                            WelsaBexAPIClient.getInstance().renameRoom(roomName, channelId, new EventResponse.IEventResponse<Object>() {
                                @Override
                                public void onResponse(EventResponse<Object> response) {
                                    if (response.getError() != null) {
                                        showProgress(false);
                                        if (response.getServerErrorMessage() != null) {
                                            vRoomNameEditText.setError(response.getServerErrorMessage());
                                        } else {
                                            vRoomNameEditText.setError(getString(R.string.random_error));
                                        }
                                    } else {
                                        showProgress(false);
                                        dialog.dismiss();

                                        WelsaBexApp.restartApp(getContext());
                                    }
                                }
                            }, null);
                            break;
                        case DELETE_MODE:
                            // Error handling matches rename; on success MainActivity is started
                            // with FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an
                            // existing MainActivity in the task.
                            WelsaBexAPIClient.getInstance().deleteRoom(roomName, channelId, new EventResponse.IEventResponse<Object>() {
                                @Override
                                public void onResponse(EventResponse<Object> response) {
                                    if (response.getError() != null) {
                                        showProgress(false);
                                        String errorMessage;
                                        if (response.getServerErrorMessage() != null) {
                                            errorMessage = response.getServerErrorMessage();
                                        } else {
                                            errorMessage = getString(R.string.random_error);
                                        }
                                        vRoomNameEditText.setError(errorMessage);
                                    } else {
                                        showProgress(false);
                                        dialog.dismiss();

                                        Intent intent = new Intent(mActivity, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }
                            }, null);
                            break;
                        case CREATE_MODE:
                            // Sends the public radio state as a boolean. Without a server message,
                            // the error falls back to room_error_name_exists rather than the
                            // generic text. On success a second request joins the new room, and
                            // the wheel stays visible across both requests.
                            WelsaBexAPIClient.getInstance().createRoom(roomName, vRoomPublicRadioButton.isChecked(), new EventResponse.IEventResponse<Channel>() {
                                @Override
                                public void onResponse(EventResponse<Channel> response) {
                                    if (response.getError() != null) {
                                        showProgress(false);
                                        if (response.getServerErrorMessage() != null) {
                                            vRoomNameEditText.setError(response.getServerErrorMessage());
                                        } else {
                                            vRoomNameEditText.setError(getString(R.string.room_error_name_exists));
                                        }
                                    } else {
                                        Toast.makeText(mActivity, getString(R.string.room_created), Toast.LENGTH_SHORT).show();

                                        // join room
                                        WelsaBexAPIClient.getInstance().joinRoom(response.getResponse().getId(), response1 -> {
                                            // The room already exists at this point, so a join
                                            // failure still dismisses the dialog; the toasts use
                                            // the application object as context rather than the
                                            // activity.
                                            if (response1.getError() != null) {
                                                // A join error without a server message is reported
                                                // with the generic error text.
                                                if (response1.getServerErrorMessage() != null) {
                                                    Toast.makeText(WelsaBexApp.getInstance(), response1.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(WelsaBexApp.getInstance(), getString(R.string.random_error), Toast.LENGTH_SHORT).show();
                                                }

                                                showProgress(false);
                                                dialog.dismiss();

                                                // Rebuilds the host activity in place after a failed
                                                // join.
                                                getActivity().recreate();
                                            } else {
                                                // Room created and joined
                                                showProgress(false);
                                                dialog.dismiss();

                                                // The host activity is finished before
                                                // ChannelActivity starts, so it is no longer on the
                                                // back stack beneath the new room.
                                                getActivity().finish();

                                                Intent intent = new Intent(getActivity(), ChannelActivity.class);
                                                // The literal key "CHANNEL_ID" has the same value as
                                                // this class's CHANNEL_ID constant but is written
                                                // out here.
                                                intent.putExtra("CHANNEL_ID", response.getResponse().getId());
                                                startActivity(intent);
                                            }
                                        }, null);
                                    }
                                }
                            }, null);
                            break;
                        default:
                            // Reached only for a mode outside the three constants; it just hides
                            // the wheel again and leaves the dialog open.
                            showProgress(false);
                            break;
                    }
                }
            });

            // Cancel only dismisses the dialog, with no API call.
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            InstrumentationCallbacks.setOnClickListenerCalled(cancel,v12 -> dialog.dismiss());
        });

        return dialog;
    }

    /**
     * Called when dialog is being shown
     */
    @Override
    public void onResume() {
        super.onResume();

        // Width to five sixths of the screen
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // On a 1080-pixel-wide display, 1080 * 0.8333333333333334 is just over 900, and the int
        // cast truncates it to 900.
        int width = (int) (size.x * 0.8333333333333334);

        // Only the width is fixed; the height follows the content.
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Show progress bar
     * @param show  True to show, false to hide
     */
    final void showProgress(boolean show) {
        // Uses INVISIBLE rather than GONE, so the hidden container still takes up its space in the
        // layout while the wheel shows.
        if (show) {
            vCreateRoomContainer.setVisibility(View.INVISIBLE);
            vProgressWheel.setVisibility(View.VISIBLE);
        } else {
            vCreateRoomContainer.setVisibility(View.VISIBLE);
            vProgressWheel.setVisibility(View.INVISIBLE);
        }
    }
}
