/*
 * Shows one user's profile. The user id and a flag for the chat buttons travel through the
 * argument bundle that newInstance sets. setUp binds the views and asks the API client for that
 * user, and a successful answer goes to populateUserDetails. That method fills the name, avatar
 * and handle, then appends to the bound linear layout one row for each non-blank contact field and
 * up to two action buttons. Row backgrounds come from getSuitableCustomBackgroundForFirstSection,
 * which looks at the row's position and at which other rows exist. The host activity saved in
 * onAttach is the context for rows, clipboard and toasts; onAttach runs before onCreateView, so it
 * is set before any row is built.
 */
package com.welsabex.android.channels;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.api.models.User;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.filebrowser.SharedFilesActivity;
import com.welsabex.android.ui.ListButton;
import com.facebook.drawee.view.SimpleDraweeView;

import io.karim.Utils;

public class UserProfileFragment extends BaseFragment {

  private static final String TAG = "UserProfileFragment";

  /**
   * These four view fields are filled by UserProfileFragment_ViewBinding when setUp binds the
   * layout. They are package-private so that class can assign them.
   */
  TextView vFullNameTextView;

  SimpleDraweeView vAvatarDrawee;

  TextView vUserNameTextView;

  LinearLayout vMainLinearLayout;

  /**
   * Host activity saved in onAttach, used as the Context for every generated row, for the
   * clipboard service and for toasts.
   */
  private UserProfileActivity mUserProfileActivity;
  /**
   * Copied from the arguments in setUp. Together with the permission checks it gates both buttons
   * of the second section.
   */
  private boolean mShowPrivateMessageButton;

  public UserProfileFragment() {
    // Required empty public constructor
  }

  /**
   * Puts the arguments in a Bundle so Android can recreate the fragment with the same values. The
   * keys must match the ones read in setUp.
   */
  public static UserProfileFragment newInstance(int userId, boolean showPrivateMessageButton) {
    UserProfileFragment fragment = new UserProfileFragment();
    Bundle args = new Bundle();
    args.putInt("USER_ID", userId);
    args.putBoolean("SHOW_OPEN_PM_BUTTON", showPrivateMessageButton);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // The cast means the fragment can only live in a UserProfileActivity; any other host throws
    // ClassCastException here.
    mUserProfileActivity = (UserProfileActivity) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View v = inflater.inflate(R.layout.fragment_user_profile_details, container, false);
    // Binding and the user request happen here, so both repeat each time the view is recreated.
    setUp(v);
    return v;
  }

  public void setUp(View v) {
    // Assigns the four view fields through the generated binding. It must come before
    // populateUserDetails, which writes to those fields.
    ButterKnife.bind(this, v);

    // Injects for Dagger
    WelsaBexApp.getInstance().getAppComponent().inject(this);

    // Without arguments no request is made and the layout stays as inflated.
    if (getArguments() != null) {
      WelsaBexAPIClient welsaBexAPIClient = WelsaBexAPIClient.getInstance();
      // getInt returns 0 when the key is absent.
      int mUserId = getArguments().getInt("USER_ID");
      mShowPrivateMessageButton = getArguments().getBoolean("SHOW_OPEN_PM_BUTTON");

      // An answer that arrives after the user has left the screen is dropped, since the views and
      // resources it fills in are gone.
      welsaBexAPIClient.getUser(mUserId, new EventResponse.IEventResponse<User>() {
        @Override public void onResponse(EventResponse<User> event) {
          if (!isAdded()) {
            return;
          }
          // On an error only a server message is shown. An error without one leaves the screen as
          // inflated with no notice.
          if (event.getError() != null) {
            if (event.getServerErrorMessage() != null) {
              Toast.makeText(getActivity(), event.getServerErrorMessage(), Toast.LENGTH_SHORT)
                  .show();
            }
          } else {
            // Any response without an error is taken as the user and passed on.
            User user = event.getResponse();
            populateUserDetails(user);
          }
        }
      });
    }
  }

  private void populateUserDetails(final User user) {
    vFullNameTextView.setText(user.getDisplayName());
    vAvatarDrawee.setImageURI(Uri.parse(user.getAvatarUrl()));
    // Shows the handle with a leading @; for example, username "user1" displays as "@user1".
    vUserNameTextView.setText("@" + user.getUsername());

    // Each flag means the field is non-null and not only whitespace, so "  " counts as absent. The
    // flags decide which rows are built and how the helper shapes their corners.
    boolean hasWhatIDo;
    boolean hasEmail;
    boolean hasSkype;
    boolean hasSkypeForBusiness;
    boolean hasPhone;

    if (user.getWhatIDo() != null && user.getWhatIDo().trim().length() != 0) {
      hasWhatIDo = true;
    } else {
      hasWhatIDo = false;
    }

    // Email also counts as absent when the user's hide flag is set, even if an address exists.
    if (user.getHideEmailField() || user.getEmail() == null || user.getEmail().trim().length()
        == 0) {
      hasEmail = false;
    } else {
      hasEmail = true;
    }

    if (user.getSkypeUsername() != null && user.getSkypeUsername().trim().length() != 0) {
      hasSkype = true;
    } else {
      hasSkype = false;
    }

    if (user.getSkypeForBusinessEmail() != null
        && user.getSkypeForBusinessEmail().trim().length() != 0) {
      hasSkypeForBusiness = true;
    } else {
      hasSkypeForBusiness = false;
    }

    if (user.getPhoneNumber() != null && user.getPhoneNumber().trim().length() != 0) {
      hasPhone = true;
    } else {
      hasPhone = false;
    }

    // Part 1 Of UI - What I Do, Email, Skype, Skype For Business, and Phone

    if (hasWhatIDo) {
      // UI
      ListButton whatIDoListButton = new ListButton(mUserProfileActivity);
      // The index 0 to 4 passed to the helper is this row's fixed place in the order the blocks
      // append rows. Reordering the blocks means changing the helper to match.
      whatIDoListButton.setCustomBackground(
          getSuitableCustomBackgroundForFirstSection(0, hasWhatIDo, hasEmail, hasSkype,
              hasSkypeForBusiness, hasPhone));
      whatIDoListButton.setIcon(getResources().getDrawable(R.drawable.icon_comment));
      whatIDoListButton.setText(user.getWhatIDo());

      // Listener
      InstrumentationCallbacks.setOnClickListenerCalled(whatIDoListButton, view -> {
        // A tap copies the text to the clipboard, labelled with the message string, and confirms
        // with a toast.
        ClipboardManager clipboard = (ClipboardManager) mUserProfileActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(mUserProfileActivity.getResources().getString(R.string.message), user.getWhatIDo());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(mUserProfileActivity, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
      });

      // Layout
      LinearLayout.LayoutParams paramsForWhatIDo =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      // First-section rows get only side margins, so they stack with no gap. The first button of
      // the second section gets the top margin instead.
      paramsForWhatIDo.leftMargin = Utils.dpToPx(getResources(), 10);
      paramsForWhatIDo.rightMargin = Utils.dpToPx(getResources(), 10);
      whatIDoListButton.setLayoutParams(paramsForWhatIDo);
      vMainLinearLayout.addView(whatIDoListButton);
    }

    // Email
    if (hasEmail) {
      // UI
      ListButton emailListButton = new ListButton(mUserProfileActivity);
      emailListButton.setCustomBackground(
          getSuitableCustomBackgroundForFirstSection(1, hasWhatIDo, hasEmail, hasSkype,
              hasSkypeForBusiness, hasPhone));
      emailListButton.setIcon(getResources().getDrawable(R.drawable.icon_mail));
      emailListButton.setText(user.getEmail());

      // Listener
      InstrumentationCallbacks.setOnClickListenerCalled(emailListButton, view -> {
        try {
          // ACTION_SENDTO with a mailto URI opens a mail composer addressed to the user. If no app
          // handles it, ActivityNotFoundException leads to the copy below.
          Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
          emailIntent.setData(Uri.parse("mailto:" + user.getEmail()));
          startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
          // Without a mail app the address is copied, as the phone row does without a dialer.
          ClipboardManager clipboard = (ClipboardManager) mUserProfileActivity.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText(mUserProfileActivity.getResources().getString(R.string.message), user.getEmail());
          clipboard.setPrimaryClip(clip);
          Toast.makeText(mUserProfileActivity, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
        }
      });

      // Layout
      LinearLayout.LayoutParams paramsForEmail =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      paramsForEmail.leftMargin = Utils.dpToPx(getResources(), 10);
      paramsForEmail.rightMargin = Utils.dpToPx(getResources(), 10);
      emailListButton.setLayoutParams(paramsForEmail);
      vMainLinearLayout.addView(emailListButton);
    }

    // Skype
    if (hasSkype) {
      // UI
      ListButton skypeListButton = new ListButton(mUserProfileActivity);
      skypeListButton.setCustomBackground(
          getSuitableCustomBackgroundForFirstSection(2, hasWhatIDo, hasEmail, hasSkype,
              hasSkypeForBusiness, hasPhone));
      skypeListButton.setIcon(getResources().getDrawable(R.drawable.icon_skype));
      skypeListButton.setText(user.getSkypeUsername());

      // Listener
      InstrumentationCallbacks.setOnClickListenerCalled(skypeListButton, v -> {
        try {
          // Opens the calling app through its URI scheme with the username. If nothing handles it,
          // a toast asks the user to install the app and a store page is opened.
          Intent skypeIntent = new Intent("android.intent.action.VIEW");
          skypeIntent.setData(Uri.parse("skype:" + user.getSkypeUsername()));
          startActivity(skypeIntent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(mUserProfileActivity, getString(R.string.please_install_skype),
              Toast.LENGTH_LONG).show();
          Intent installIntent = new Intent("android.intent.action.VIEW");
          installIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.skype.raider"));
          startActivity(installIntent);
        }
      });

      // Layout
      LinearLayout.LayoutParams paramsForSkype =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      paramsForSkype.leftMargin = Utils.dpToPx(getResources(), 10);
      paramsForSkype.rightMargin = Utils.dpToPx(getResources(), 10);
      skypeListButton.setLayoutParams(paramsForSkype);
      vMainLinearLayout.addView(skypeListButton);
    }

    // Skype For Business
    if (hasSkypeForBusiness) {
      // UI
      ListButton skypeBSListButton = new ListButton(mUserProfileActivity);
      skypeBSListButton.setCustomBackground(
          getSuitableCustomBackgroundForFirstSection(3, hasWhatIDo, hasEmail, hasSkype,
              hasSkypeForBusiness, hasPhone));
      skypeBSListButton.setIcon(getResources().getDrawable(R.drawable.icon_skype));
      skypeBSListButton.setText(user.getSkypeForBusinessEmail());

      // Listener
      InstrumentationCallbacks.setOnClickListenerCalled(skypeBSListButton, v -> {
        try {
          // The address goes in as the id parameter of the business-call URI. The fallback matches
          // the row above but uses its own message and store page.
          Intent sfbIntent = new Intent("android.intent.action.VIEW");
          sfbIntent.setData(Uri.parse("ms-sfb://call?id=" + user.getSkypeForBusinessEmail()));
          startActivity(sfbIntent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(mUserProfileActivity, getString(R.string.please_install_skype_bs),
              Toast.LENGTH_LONG).show();
          Intent installIntent = new Intent("android.intent.action.VIEW");
          installIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.microsoft.office.lync15"));
          startActivity(installIntent);
        }
      });

      // Layout
      LinearLayout.LayoutParams paramsForSkypeBS =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      paramsForSkypeBS.leftMargin = Utils.dpToPx(getResources(), 10);
      paramsForSkypeBS.rightMargin = Utils.dpToPx(getResources(), 10);
      skypeBSListButton.setLayoutParams(paramsForSkypeBS);
      vMainLinearLayout.addView(skypeBSListButton);
    }

    // Phone
    if (hasPhone) {
      // UI
      ListButton phoneListButton = new ListButton(mUserProfileActivity);
      phoneListButton.setCustomBackground(
          getSuitableCustomBackgroundForFirstSection(4, hasWhatIDo, hasEmail, hasSkype,
              hasSkypeForBusiness, hasPhone));
      phoneListButton.setIcon(getResources().getDrawable(R.drawable.icon_phone));
      phoneListButton.setText(user.getPhoneNumber());

      // Listener
      InstrumentationCallbacks.setOnClickListenerCalled(phoneListButton, v -> {
        try {
          // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
          // Without a dialer the number is copied to the clipboard instead.
          Intent callIntent = new Intent("android.intent.action.DIAL");
          callIntent.setData(Uri.parse("tel:" + user.getPhoneNumber()));
          startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
          ClipboardManager clipboard = (ClipboardManager) mUserProfileActivity.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText(mUserProfileActivity.getResources().getString(R.string.message), user.getPhoneNumber());
          clipboard.setPrimaryClip(clip);
          Toast.makeText(mUserProfileActivity, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
        }
      });

      // Layout
      LinearLayout.LayoutParams paramsForPhone =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      paramsForPhone.leftMargin = Utils.dpToPx(getResources(), 10);
      paramsForPhone.rightMargin = Utils.dpToPx(getResources(), 10);
      phoneListButton.setLayoutParams(paramsForPhone);
      vMainLinearLayout.addView(phoneListButton);
    }

    // Part 2 Of UI - Private Message Button and Shared Files Button

    final boolean isCurrentUser = user.getId() == WelsaBexAPI.getInstance().getCurrentUser(true).getId();
    // Shown only when the caller asked for it, the profile belongs to someone else and the user
    // grants the can_create_pm permission.
    final boolean showOpenPrivateMessageButton = mShowPrivateMessageButton && !isCurrentUser
        && user.getPermission("can_create_pm");
    // Adds one more condition to those of the private message button: an existing chat channel id.
    // So whenever this is true, that button is shown too.
    final boolean showFilesButton = mShowPrivateMessageButton && !isCurrentUser
        && user.getPermission("can_create_pm") && user.getPmChannelId() != null;

    // Open PM Button
    if (showOpenPrivateMessageButton) {
      // UI
      ListButton openPrivateMessageButton = new ListButton(mUserProfileActivity);

      // With the files button below it, this button takes the first background; on its own it
      // takes the only background.
      if (showFilesButton) {
        openPrivateMessageButton.setCustomBackground(
            getResources().getDrawable(R.drawable.bg_channel_details_panel_first_selector_vdep));
      } else {
        openPrivateMessageButton.setCustomBackground(
            getResources().getDrawable(R.drawable.bg_channel_details_panel_only_selector_vdep));
      }

      openPrivateMessageButton.setIcon(getResources().getDrawable(R.drawable.icon_open));
      openPrivateMessageButton.setText(R.string.open_private_message);

      // Listener
      InstrumentationCallbacks.setOnClickListenerCalled(openPrivateMessageButton, view -> {
        openPrivateMessageChannel(user);
      });

      // Layout
      LinearLayout.LayoutParams openPMButtonParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      // The top margin separates the second section from the contact rows above it.
      openPMButtonParams.topMargin = Utils.dpToPx(getResources(), 10);
      openPMButtonParams.leftMargin = Utils.dpToPx(getResources(), 10);
      openPMButtonParams.rightMargin = Utils.dpToPx(getResources(), 10);
      openPrivateMessageButton.setLayoutParams(openPMButtonParams);
      vMainLinearLayout.addView(openPrivateMessageButton);
    }

    // Shared Files Button
    if (showFilesButton) {
      // UI
      ListButton openSharedFilesButton = new ListButton(mUserProfileActivity);

      // Placed under the private message button, it takes the last background and closes the pair.
      if (showOpenPrivateMessageButton) {
        openSharedFilesButton.setCustomBackground(
            getResources().getDrawable(R.drawable.bg_channel_details_panel_last_selector_vdep));
      } else {
        openSharedFilesButton.setCustomBackground(
            getResources().getDrawable(R.drawable.bg_channel_details_panel_only_selector_vdep));
      }

      openSharedFilesButton.setIcon(
          getResources().getDrawable(R.drawable.ic_file_folder_shared_black));
      openSharedFilesButton.setText(getString(R.string.shared_files));

      // Listener
      InstrumentationCallbacks.setOnClickListenerCalled(openSharedFilesButton, view -> {
        openSharedFiles(user);
      });

      // Layout
      LinearLayout.LayoutParams openSharedFilesButtonParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      if (!showOpenPrivateMessageButton) {
        // No button drawn above this in the section, so give this one a top margin
        openSharedFilesButtonParams.topMargin = Utils.dpToPx(getResources(), 10);
      }
      openSharedFilesButtonParams.leftMargin = Utils.dpToPx(getResources(), 10);
      openSharedFilesButtonParams.rightMargin = Utils.dpToPx(getResources(), 10);
      openSharedFilesButton.setLayoutParams(openSharedFilesButtonParams);
      vMainLinearLayout.addView(openSharedFilesButton);
    }
  }

  /**
   * Picks the background for row indexOfButton from whether rows exist before and after it. No
   * rows on either side gives only, none before gives first, none after gives last, and rows on
   * both sides give intermediate. Example: if only hasEmail and hasSkypeForBusiness are true,
   * email (1) has nothing before it but a row after, so it gets first. The business row (3) has
   * email before it and no phone after, so it gets last.
   */
  private Drawable getSuitableCustomBackgroundForFirstSection(int indexOfButton,
      boolean hasWhatIDo, boolean hasEmail, boolean hasSkype, boolean hasSkypeForBusiness,
      boolean hasPhone) {
    switch (indexOfButton) {
      case 0: {
        // What I Do
        if (!hasEmail && !hasSkype && !hasSkypeForBusiness && !hasPhone) {
          // This is the only UI item in the section
          return getResources().getDrawable(R.drawable.bg_channel_details_panel_only_selector_vdep);
        } else {
          // First one in section, curve top corners
          return getResources().getDrawable(R.drawable.bg_channel_details_panel_first_selector_vdep);
        }
      }
      // Each later case moves one flag from the "after" check to the "before" check, following the
      // fixed row order.
      case 1: {
        // Email
        if (!hasWhatIDo) {
          if (!hasSkype && !hasSkypeForBusiness && !hasPhone) {
            // This is the only UI item in the section
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_only_selector_vdep);
          } else {
            // First one in section, curve top corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_first_selector_vdep);
          }
        } else {
          // There is a What I Do item before, don't round the top corners
          if (!hasSkype && !hasSkypeForBusiness && !hasPhone) {
            // Last one in section, curve bottom corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_last_selector_vdep);
          } else {
            // Not final one in section, no corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_intermediate_selector_vdep);
          }
        }
      }
      case 2: {
        // Skype
        if (!hasWhatIDo && !hasEmail) {
          if (!hasSkypeForBusiness && !hasPhone) {
            // This is the only UI item in the section
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_only_selector_vdep);
          } else {
            // First one in section, curve top corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_first_selector_vdep);
          }
        } else {
          // Either What I Do or Email before, don't round the top corners
          if (!hasSkypeForBusiness && !hasPhone) {
            // Last one in section, curve bottom corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_last_selector_vdep);
          } else {
            // Not final one in section, no corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_intermediate_selector_vdep);
          }
        }
      }
      case 3: {
        // Skype for Business
        if (!hasWhatIDo && !hasEmail && !hasSkype) {
          if (!hasPhone) {
            // This is the only UI item in the section
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_only_selector_vdep);
          } else {
            // First one in section, curve top corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_first_selector_vdep);
          }
        } else {
          if (!hasPhone) {
            // Last one in section, curve bottom corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_last_selector_vdep);
          } else {
            // Not final one in section, no corners
            return getResources().getDrawable(
                R.drawable.bg_channel_details_panel_intermediate_selector_vdep);
          }
        }
      }
      // Phone is always appended last, so it only chooses between only and last.
      case 4: {
        // Phone
        if (!hasWhatIDo && !hasEmail && !hasSkype && !hasSkypeForBusiness) {
          // This is the only UI item in the section
          return getResources().getDrawable(R.drawable.bg_channel_details_panel_only_selector_vdep);
        } else {
          // Last one in section, curve bottom corners
          return getResources().getDrawable(R.drawable.bg_channel_details_panel_last_selector_vdep);
        }
      }

      // Any index outside 0 to 4 gives null; the callers above pass only 0 to 4.
      default:
        return null;
    }
  }

  /**
   * Opens ChannelActivity. With no chat channel yet, it passes -1 as the channel id plus the other
   * user's id; otherwise it passes the existing channel id alone.
   */
  private void openPrivateMessageChannel(User user) {

    if (user.getPmChannelId() == null) {
      // They have never had a PM with the person yet, start a new PM

      Intent intent = new Intent(getActivity(), ChannelActivity.class);
      intent.putExtra("CHANNEL_ID", -1);
      intent.putExtra("OTHER_USER_IN_PM_ID", user.getId());
      startActivity(intent);
    } else {
      // They have had a PM before, open the existing channel

      Intent intent = new Intent(getActivity(), ChannelActivity.class);
      intent.putExtra("CHANNEL_ID", user.getPmChannelId());
      startActivity(intent);
    }
  }

  /**
   * Opens SharedFilesActivity with the user's chat channel id, or with -1 when there is none.
   */
  private void openSharedFiles(User user) {
    if (user.getPmChannelId() == null) {
      // They have never had a PM with the person yet, no files to load
      Intent intent = new Intent(getActivity(), SharedFilesActivity.class);
      intent.putExtra("CHANNEL_ID", -1);
      startActivity(intent);
    } else {
      // Channel ID for the PM exists, load the files
      Intent intent = new Intent(getActivity(), SharedFilesActivity.class);
      intent.putExtra("CHANNEL_ID", user.getPmChannelId());
      startActivity(intent);
    }
  }

}
