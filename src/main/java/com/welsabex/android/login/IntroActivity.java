/*
 * Intro screen shown before login. onCreate reads intent flags to reset the API singleton, show a
 * remote-logout dialog or show an error toast, then builds a four-page pager. As the user swipes,
 * the pager scales the outgoing and incoming page images and dims the page indicators. Every
 * onResume re-checks Google Play Services and may show a dialog. The login button opens
 * LoginServerActivity and finishes this activity.
 */
package com.welsabex.android.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.base.BaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class IntroActivity extends BaseActivity {

  private static final float ANIMATION_SCALE = 0.75f;
  private static final float ANIMATION_SCALE_BASELINE = 0.25f;

  public static final String RESET_WELSABEX_API = "RESET_WELSABEX_API";
  public static final String RESET_WELSABEX_API_UNKNOWN_ERROR = "RESET_WELSABEX_API_UNKNOWN_ERROR";
  public static final String RESET_WELSABEX_API_AND_ASK_TO_LOGIN_AGAIN = "RESET_WELSABEX_API_WITH_RELOGIN";

  private static final String TAG = "IntroActivity";

  private IntroPagerAdapter mIntroPagerAdapter;
  @BindView(R.id.intro_intro_view_pager)
  ViewPager vIntroPager;
  @BindView(R.id.intro_intro_page_indicators)
  ViewGroup vPageIndicators;

  private AlertDialog logoutDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);
    ButterKnife.bind(this);

    // Make status bar transparent
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    final Intent intent = getIntent();
    if (intent != null) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        // A flag missing from the extras reads as false, so only the flags that are set take
        // effect.
        final boolean resetWelsaBexApi = extras.getBoolean(IntroActivity.RESET_WELSABEX_API);
        final boolean showsRandomErrorMessage = extras.getBoolean(IntroActivity.RESET_WELSABEX_API_UNKNOWN_ERROR);
        final boolean showLoggedOutMessageAndReset = extras.getBoolean(IntroActivity.RESET_WELSABEX_API_AND_ASK_TO_LOGIN_AGAIN);
        // Either reset flag clears the API singleton, and the re-login variant also shows the
        // dialog.
        if (resetWelsaBexApi || showLoggedOutMessageAndReset) {
          WelsaBexAPI.getInstance().reset();
        }

        if (showLoggedOutMessageAndReset) {
          showLoggedOutDialog();
        }

        if (showsRandomErrorMessage) {
          Toast.makeText(this, R.string.random_error, Toast.LENGTH_LONG).show();
        }
      }
    } else {
      // Without an intent, show the logged out dialog if a remote logout was flagged
      boolean wasRemotelyLoggedOut = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WAS_REMOTELY_LOGGED_OUT", false);
      if (wasRemotelyLoggedOut) {
        showLoggedOutDialog();
      }
    }

    setUpViewPager();
  }

  private void showLoggedOutDialog() {
    // Built once and then reused, so repeated calls only reset the message and show the same
    // instance again.
    if (this.logoutDialog == null) {
      final AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
      logoutDialogBuilder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
        // Clearing the flag on OK and on dismiss means the dialog does not come back on the next
        // launch, however it was closed.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WAS_REMOTELY_LOGGED_OUT", false).apply();
        logoutDialog.dismiss();
      });
      logoutDialogBuilder.setOnDismissListener(dialog -> PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WAS_REMOTELY_LOGGED_OUT", false).apply());
      this.logoutDialog = logoutDialogBuilder.create();
      // The title feature is requested on the created dialog before show is first called.
      this.logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.logoutDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    this.logoutDialog.setMessage(getString(R.string.logged_out_remotely_message));
    this.logoutDialog.show();
  }

  @Override
  protected void onResume() {
    super.onResume();

    checkPlayServices(this);
  }

  private void setUpViewPager() {
    mIntroPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
    vIntroPager.setAdapter(mIntroPagerAdapter);
    // Keeping all four pages alive lets instantiateItem return fragments that already have views,
    // so the images can be found. getView can still be null before the first layout, which is why
    // the results are null-checked.
    vIntroPager.setOffscreenPageLimit(mIntroPagerAdapter.getCount());
    vIntroPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      float currentOffset;
      int currentPage = vIntroPager.getCurrentItem();
      View currentImage;
      View nextImage;

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each image view's tag records the page it belongs to, so the image is looked up again
        // only when the scroll position moves to another page. The current image is fetched only
        // for positions above 0.
        if (position > 0 && (currentImage == null || Integer.parseInt(currentImage.getTag().toString()) != position)) {
          View newCurrent = ((Fragment) mIntroPagerAdapter.instantiateItem(vIntroPager, position)).getView();

          if (newCurrent != null) {
            currentImage = newCurrent.findViewById(R.id.intro_page_image);
            if (currentImage != null) {
              currentImage.setTag(position);
            }
          }
        }
        if (position < mIntroPagerAdapter.getCount() - 1 &&
          (nextImage == null || Integer.parseInt(nextImage.getTag().toString()) != position + 1)) {
          View newNext = ((Fragment) mIntroPagerAdapter.instantiateItem(vIntroPager, position + 1)).getView();

          if (newNext != null) {
            nextImage = newNext.findViewById(R.id.intro_page_image);
            if (nextImage != null) {
              nextImage.setTag(position + 1);
            }
          }
        }

        // An offset larger than the last one means a forward swipe. The current image shrinks from
        // 1.0 toward 0.25 while the next grows from 0.25 toward 1.0. At offset 0.4 the current
        // image is 1 - 0.75*0.4 = 0.7 and the next is 0.25 + 0.3 = 0.55. A zero duration applies
        // the scale at once.
        if (positionOffset > currentOffset) {
          // When the current item goes left
          if (currentImage != null) {
            currentImage.animate()
              .scaleX(1.0f - ANIMATION_SCALE * positionOffset)
              .scaleY(1.0f - ANIMATION_SCALE * positionOffset)
              .setDuration(0)
              .start();
          }

          if (nextImage != null) {
            nextImage.animate()
              .scaleX(ANIMATION_SCALE_BASELINE + ANIMATION_SCALE * positionOffset)
              .scaleY(ANIMATION_SCALE_BASELINE + ANIMATION_SCALE * positionOffset)
              .setDuration(0)
              .start();
          }
        } else if (position < currentPage || (positionOffset != 0.0f && positionOffset < currentOffset)) {
          // When the current item goes right
          if (currentImage != null) {
            currentImage.animate()
              .scaleX(ANIMATION_SCALE_BASELINE + ANIMATION_SCALE * (1.0f - positionOffset))
              .scaleY(ANIMATION_SCALE_BASELINE + ANIMATION_SCALE * (1.0f - positionOffset))
              .setDuration(0)
              .start();
          }

          if (nextImage != null) {
            nextImage.animate()
              .scaleX(ANIMATION_SCALE_BASELINE + ANIMATION_SCALE * positionOffset)
              .scaleY(ANIMATION_SCALE_BASELINE + ANIMATION_SCALE * positionOffset)
              .setDuration(0)
              .start();
          }
        }
        // Kept so the next callback can tell the swipe direction by comparing offsets.
        currentOffset = positionOffset;
      }

      @Override
      public void onPageSelected(int position) {
        // Indicator children are indexed like pages: the old page's dot dims to 0.4 and the new
        // one goes to full opacity. The offset is reset so the next swipe compares against 0.
        vPageIndicators.getChildAt(currentPage).setAlpha(.4f);
        vPageIndicators.getChildAt(position).setAlpha(1f);
        currentPage = position;
        currentOffset = 0;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
  }

  /**
   * Returns true when the user earlier chose to continue without Play Services, or when the
   * services are available. Every other status returns false, and some of them show a dialog.
   * onResume ignores the result, so a dialog can appear on each resume until the user opts out.
   */
  public static boolean checkPlayServices(final BaseActivity activity) {
    if (WelsaBexAPI.getInstance().getSharedPreferences().getBoolean("USE_APP_WITHOUT_GOOGLE_PLAY_SERVICES", false)) {
      return true;
    }

    final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    switch (status) {
      case ConnectionResult.SUCCESS:
        return true;
      // For update-required and updating states, the library's own error dialog is shown only when
      // the error is user-resolvable.
      case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
      case ConnectionResult.SERVICE_UPDATING:
        if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
          GoogleApiAvailability.getInstance().getErrorDialog(activity, 9000, status).show();
        }
        return false;
      // For missing, disabled or invalid services, a custom dialog is shown. In the resolvable
      // case, Skip stores the opt-out and Install opens the library dialog. Otherwise, Quit
      // finishes the activity and Continue stores the opt-out. Each button records a non-fatal
      // exception that includes the status.
      case ConnectionResult.SERVICE_MISSING:
      case ConnectionResult.SERVICE_DISABLED:
      case ConnectionResult.SERVICE_INVALID:
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        // If it can be fixed
        if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
          adb.setMessage(activity.getString(R.string.google_play_services_required_resolvable));
          adb.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              WelsaBexAPI.getInstance().getSharedPreferences().edit().putBoolean("USE_APP_WITHOUT_GOOGLE_PLAY_SERVICES", true).apply();
              FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Oh! Someone tried installing the app on a device without Google Play Services! Actually with error code: " + status + " then pressed Skip (1)"));
            }
          });
          adb.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              GoogleApiAvailability.getInstance().getErrorDialog(activity, 9000, status).show();
              FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Oh! Someone tried installing the app on a device without Google Play Services! Actually with error code: " + status + " then pressed Install"));
            }
          });
        } else {
          // If it can't be fixed
          adb.setMessage(R.string.google_play_services_required_unresolvable);
          adb.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              activity.finish();
              FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Oh! Someone tried installing the app on a device without Google Play Services! Actually with error code: " + status + " then pressed Quit"));
            }
          });
          adb.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              WelsaBexAPI.getInstance().getSharedPreferences().edit().putBoolean("USE_APP_WITHOUT_GOOGLE_PLAY_SERVICES", true).apply();
              FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Oh! Someone tried installing the app on a device without Google Play Services! Actually with error code: " + status + " then pressed Skip (2)"));
            }
          });
        }
        AlertDialog alertDialog = adb.create();
        alertDialog.show();
        return false;
      default:
        return false;
    }
  }

  @OnClick(R.id.intro_intro_log_in_button)
  public void loginButtonClicked() {
    startActivity(new Intent(this, LoginServerActivity.class));
    finish();
  }

  public class IntroPagerAdapter extends FragmentStatePagerAdapter {

    public IntroPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    /**
     * Position 0 and any position not listed fall through to the first page layout.
     */
    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 1:
          return IntroPageFragment.newInstance(R.layout.activity_intro_page_02);
        case 2:
          return IntroPageFragment.newInstance(R.layout.activity_intro_page_03);
        case 3:
          return IntroPageFragment.newInstance(R.layout.activity_intro_page_04);
        default:
          return IntroPageFragment.newInstance(R.layout.activity_intro_page_01);
      }
    }

    @Override
    public int getCount() {
      return 4;
    }
  }
}
