/*
 * Runs the sign-in screen, which accepts a username and password (with an optional one-time code),
 * a Google account through a Play services client, or a GitHub or SSO browser flow that returns a
 * token as a deep link read in onResume. Every successful path stores an auth token in the
 * WelsaBexAPI singleton and calls onLoginSuccess, which plays a greeting animation and opens the
 * WebSocket connection. Progress from user and organization initialization leads to
 * openMainActivityWithAnimation, which waits until MIN_CONNECTION_TIME has passed since connecting
 * began, then animates out and starts MainActivity. Every failure ends in
 * resetLoginActivityAfterLoginFailure, which cancels running animations, clears sensitive
 * preferences and restores the input form. The EventBus subscription is added in onStart and
 * removed in onPause.
 */
package com.welsabex.android.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.animations.listeners.AnimationEndListener;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.ConnectingToWebSocketsFailedEvent;
import com.welsabex.android.api.OnWampCallListener;
import com.welsabex.android.api.events.OrganizationsInitializedEvent;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.channels.PermissionHelper;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.ExceptionsUtil;
import com.welsabex.android.utils.UIUtils;
import com.welsabex.android.utils.Utils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.greenrobot.event.EventBus;
import de.tavendo.autobahn.WebSocketConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Acts as its own connection and failure listener for the client built in getGoogleApiClient, so
 * the Google sign-in flow continues in onConnected or onConnectionFailed.
 */
public class LoginConnectActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


	private static final String TAG = LoginConnectActivity.class.getSimpleName();

	/**
	 * These three codes are compared by intValue against the Integer results passed to
	 * onWampCallResult and onWampCallError in greetUserAndConnect.
	 */
	public static final Integer INITIALIZED_USER_COMPLETED = 10;
	public static final Integer INITIALIZED_AN_ORGANIZATION_COMPLETED = 11;
	public static final Integer NO_ORGANIZATIONS_TO_BE_INITIALIZED = 12;
	/**
	 * Causes passed to onLoginFailure; onLoginFailureMainThread picks the info text from them, and
	 * any value other than -100 or -103 gets the connection-error text.
	 */
	private static final int LOGIN_FAILURE_SHOW_AUTH_ERROR_TEXT = -100;
	private static final int LOGIN_FAILURE_BECAUSE_OF_OTHER = -102;
	private static final int LOGIN_FAILURE_SHOW_DEFAULT_TEXT = -103;

	/**
	 * Request codes that onActivityResult uses to tell an offline-consent screen apart from a
	 * sign-in resolution screen.
	 */
	private static final int REQUEST_OFFLINE_AUTHORIZATION = 9989;
	private static final int SIGN_IN_REQUEST_CODE = 9988;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * True while a resolution screen started by onConnectionFailed is showing, so a second failure
	 * callback cannot start another one; onActivityResult clears it.
	 */
	private boolean mIntentInProgress;
	/**
	 * Intent extra key; when it is true in the launching intent, onResume hides the Google and
	 * GitHub buttons and the info text switches to the SSO wording.
	 */
	public static final String ON_PREMISE = "ON_PREMISE";

	/**
	 * Minimum time in milliseconds the greeting stays up after connecting starts, even when
	 * initialization finishes sooner.
	 */
	private static final int MIN_CONNECTION_TIME = 3000;



	/**
	 * Guards openMainActivityWithAnimation, so repeated OrganizationsInitializedEvents start only
	 * one exit transition.
	 */
	private boolean mOpenMainActivityWithAnimationOngoing;
	/**
	 * Wall-clock milliseconds when greetUserAndConnect began connecting; it stays zero until the
	 * first login, and onEventMainThread uses that to ignore events that arrive earlier.
	 */
	private long mConnectionStartedTime;

	@BindView(R.id.mainlayout) LinearLayout vAllLoginButtons;
	@BindView(R.id.logged_in_text) TextView vGreetingText;
	@BindView(R.id.loginHoldOn) TextView vLoginHoldOnTextView;
	@BindView(R.id.google_plus_login_button) TextView vGooglePlusLoginButton;
	@BindView(R.id.forgot_password_button) TextView vForgotPasswordButton;
	@BindView(R.id.github_login_button) TextView vGithubLoginButton;
	@BindView(R.id.info_text) TextView vInfoText;
	@BindView(R.id.pw) ProgressWheel vProgressWheel;
	@BindView(R.id.login_button) TextView vLoginButton;
	@BindView(R.id.user_avatar) SimpleDraweeView vUserAvatar;
	@BindView(R.id.userinput_layout) LinearLayout vUserInputLayout;
	@BindView(R.id.loggedin_layout) LinearLayout vLoggedInLayout;
	@BindView(R.id.login_username_edittext) MaterialEditText vUsername;
	@BindView(R.id.login_password_edittext) MaterialEditText vPassword;
	@BindView(R.id.nav_logo) ImageView vLogo;
	private boolean isOnPremise = false;
	@BindView(R.id.mywebview) WebView vWebView;

	/**
	 * Set on each Google button tap and cleared in onConnected or when a resolution is cancelled;
	 * onConnectionFailed only starts a resolution while it is set.
	 */
	private boolean googleSignInButtonClicked = false;
	/**
	 * Limits the consent screen from UserRecoverableAuthException to one launch per Google button
	 * tap, so repeated background retries cannot stack consent screens.
	 */
	private boolean requestAlreadyProcessedOnceSinceLastClickOnGoogleSignInButton = false;

	/**
	 * Views whose entry animations greetUserAndConnect started; the reset method clears their
	 * animations when login fails before they finish.
	 */
	private ArrayList<View> mViewsWithAnimationsToCancelIfLoginFailsQuicklyArrayList = new ArrayList<>();

	/**
	 * When false, the fade-out end listener no longer hides the input form, so a reset during the
	 * fade leaves the form visible.
	 */
	private boolean mAnimationsEndListenersEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_connect);

		// Binding must happen before any field annotated with BindView is read, including the
		// forgot-password button just below.
		ButterKnife.bind(this);

		// Window.setStatusBarColor only exists from API level 21.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.setStatusBarColor(Color.TRANSPARENT);
		}

		// The string resource holds markup, which fromHtml renders as styled text.
		vForgotPasswordButton.setText(Html.fromHtml(getString(R.string.login_forgot_password)));

	}

	@Override
	public void onStart() {
		super.onStart();

		// Checked so that a second onStart without an unregister in between does not register the
		// same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so onResume reads the deep link that brought the activity
		// back, not the one that first launched it.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntroActivity.checkPlayServices(this);

		Intent intent = getIntent();
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();

		// A browser sign-in flow returns here with a view URI; a path of exactly one segment is
		// taken as the token, so "/abc123" gives the token "abc123". Any other path shape is
		// ignored.
		if (Intent.ACTION_VIEW.equals(action)) {
			List<String> segments = intent.getData().getPathSegments();
			if (segments.size() == 1) {

				String authToken = segments.get(0);

				if (Utils.tokenLooksValid(authToken)) {
					WelsaBexAPI.getInstance().setAuthToken(authToken);
					// Null name and avatar give the generic greeting and the default avatar.
					onLoginSuccess(null, null);
				}


			}
		}

		// Re-checked on every resume from the current intent; nothing here sets isOnPremise back
		// to false.
		if (bundle != null && bundle.getBoolean(ON_PREMISE)) {
			isOnPremise = true;
			vGooglePlusLoginButton.setVisibility(View.GONE);
			vGithubLoginButton.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public boolean isOpenMainActivityWithAnimationOngoing() {
		return mOpenMainActivityWithAnimationOngoing;
	}

	public void setOpenMainActivityWithAnimationOngoing(boolean openMainActivityWithAnimationOngoing) {
		mOpenMainActivityWithAnimationOngoing = openMainActivityWithAnimationOngoing;
	}

	/**
	 * The client is created on first use and then reused, so connect, disconnect and the
	 * background token task all work on the same instance with the Plus login and profile scopes.
	 */
	private GoogleApiClient getGoogleApiClient() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN)
					.addScope(Plus.SCOPE_PLUS_PROFILE)
					.build();
		}
		return mGoogleApiClient;
	}

	private void greetUserAndConnect() {
		CLog.i(TAG, "greetUserAndConnect");

		// Turns the end listeners back on after a previous failed attempt turned them off.
		mAnimationsEndListenersEnabled = true;


		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(300);
		// Hides the form only once the 300 ms fade ends, unless a failure has disabled the
		// listeners by then.
		fadeOutAnimation.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {

				if (mAnimationsEndListenersEnabled) {
					vUserInputLayout.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The buttons disappear at once while the form fades out, so they cannot be tapped during
		// the greeting.
		vAllLoginButtons.setVisibility(View.GONE);
		vUserInputLayout.startAnimation(fadeOutAnimation);

		mViewsWithAnimationsToCancelIfLoginFailsQuicklyArrayList.add(vUserInputLayout);


		AlphaAnimation greetingsFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		greetingsFadeInAnimation.setDuration(1250);
		// Slides the greeting from 100 dp below up to its place; density turns dp into pixels, so
		// at density 2.0 it starts 200 px lower.
		TranslateAnimation greetingsSlideUpAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 100 * getResources().getDisplayMetrics().density, TranslateAnimation.ABSOLUTE, 0.0f);
		greetingsSlideUpAnimation.setDuration(1000);
		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
		greetingsSlideUpAnimation.setInterpolator(decelerateInterpolator);

		// False lets each child keep its own interpolator, so only the slide decelerates while the
		// fade runs linearly.
		AnimationSet animations = new AnimationSet(false);
		animations.addAnimation(greetingsFadeInAnimation);
		animations.addAnimation(greetingsSlideUpAnimation);
		vLoggedInLayout.setVisibility(View.VISIBLE);
		vLoggedInLayout.startAnimation(animations);
		mViewsWithAnimationsToCancelIfLoginFailsQuicklyArrayList.add(vLoggedInLayout);


		// Marks the start of the minimum greeting window measured in
		// openMainActivityWithAnimation.
		mConnectionStartedTime = System.currentTimeMillis();

		final WelsaBexAPI api = WelsaBexAPI.getInstance();
		api.connectToWelsaBexWebSocketServerAfterLogin(new WelsaBexAPI.WelsaBexConnectionListener() {

			// Becomes true only when an organization finishes initializing; onClose then leaves
			// the screen alone, since the move to the main activity is already under way.
			private boolean loginDone = false;

			@Override
			public void onStart() {

			}

			@Override
			public void onOpen() {

				// Cleared on every open so that a later connection is judged on its own progress.
				loginDone = false;

				api.initializeUserAndOrganizations(new OnWampCallListener() {
					@Override
					public void onWampCallStart() {
						// The WAMP callbacks may arrive off the UI thread, so every view update is
						// posted with runOnUiThread.
						runOnUiThread(() -> vLoginHoldOnTextView.setText(R.string.login_info_text_getting_user_info));
					}

					@Override
					public void onWampCallResult(final Object result) {
						runOnUiThread(() -> {
							// A null result counts as completion and goes straight to the
							// main-activity transition.
							if (result == null) {
								onEventMainThread(new OrganizationsInitializedEvent());
							} else if (result instanceof Integer) {

								// User initialization is only a progress step that updates the
								// text; loginDone stays false until an organization completes.
								if (((Integer) result).intValue() == INITIALIZED_USER_COMPLETED) {
									vLoginHoldOnTextView.setText(R.string.login_info_text_getting_organizations);
								} else if (((Integer) result).intValue() == INITIALIZED_AN_ORGANIZATION_COMPLETED) {
									loginDone = true;
									onEventMainThread(new OrganizationsInitializedEvent()); // this will open the main activity
								}
							}
						});
					}

					@Override
					public void onWampCallError(final Object result) {

						runOnUiThread(() -> {

							// A null error is only logged, but the form is still restored below.
							if (result == null) {

								FirebaseCrashlytics.getInstance().log("Random error logging in");

							} else if (result instanceof Integer) {

								if (((Integer) result).intValue() == INITIALIZED_USER_COMPLETED) {
									FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error logging in. Error initializing user. This might be for any reason, including connection issues of the user"));
									Toast.makeText(LoginConnectActivity.this, R.string.error_logging_in, Toast.LENGTH_SHORT).show();

								} else if (((Integer) result).intValue() == INITIALIZED_AN_ORGANIZATION_COMPLETED) {
									FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error logging in. Error initializing an organization. This might be for any reason, including connection issues of the user"));
									Toast.makeText(LoginConnectActivity.this, R.string.error_logging_in, Toast.LENGTH_SHORT).show();

								} else if (((Integer) result).intValue() == NO_ORGANIZATIONS_TO_BE_INITIALIZED) {
									FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error logging in. User has no organizations."));
									Toast.makeText(LoginConnectActivity.this, R.string.you_dont_belong_to_any_org_yet_please_join, Toast.LENGTH_SHORT).show();
								}
							}

							// Every error, whatever its code, returns the screen to the input
							// form.
							resetLoginActivityAfterLoginFailure();
						});
					}
				});


			}

			@Override
			public void onClose(WebSocketConnection.Status status) {


				runOnUiThread(() -> {
					// The status only changes the log line; the user-facing reaction below depends
					// only on loginDone.
					if (status == WebSocketConnection.Status.UNSTARTED_OR_COMPLETELY_CLOSED) {
						CLog.e(TAG, "Error connecting to grape servers - WONT RECONNECT");
					} else {
						CLog.e(TAG, "Error connecting to grape servers");
					}

					// A close before any organization finished initializing counts as a failed
					// login.
					if (!loginDone) {
						Toast.makeText(LoginConnectActivity.this, R.string.error_logging_in, Toast.LENGTH_SHORT).show();
						FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error logging in. This might because of a connection issue somewhere"));
						resetLoginActivityAfterLoginFailure();
					}
				});
			}
		});
	}

	private void resetLoginActivityAfterLoginFailure() {

		// Animations are cleared and the end listeners disabled before the views are restored, so
		// a pending fade-out callback cannot hide the form again afterwards.
		for (View v : mViewsWithAnimationsToCancelIfLoginFailsQuicklyArrayList) {
			v.clearAnimation();
		}

		mAnimationsEndListenersEnabled = false;

		// Removes stored sensitive data, so a token saved by the failed attempt does not persist.
		WelsaBexAPI.getInstance().deleteSensitiveSharedPreferences();
		vUserInputLayout.setVisibility(View.VISIBLE);
		vLoggedInLayout.setVisibility(View.INVISIBLE);
		vAllLoginButtons.setVisibility(View.VISIBLE);
		vProgressWheel.setVisibility(View.INVISIBLE);
		vInfoText.setText(isOnPremise ? R.string.login_info_sso_text : R.string.login_info_text);
		vInfoText.setTextColor(getResources().getColor(R.color.white));
		vLoginButton.setAlpha(1f);
		// Re-enables the button that login disabled at the start of the attempt.
		vLoginButton.setEnabled(true);
		vUserInputLayout.clearAnimation();
	}

	public void login(View v) {

		// The username is trimmed and the password is not, so a whitespace-only username is
		// rejected while spaces inside or around the password are sent as typed.
		if (getTrimmedUsernameEntered().equals("")) {
			vUsername.setError(getString(R.string.login_username_missing));
			return;
		}

		if (getUntrimmedPasswordEntered().equals("")) {
			vPassword.setError(getString(R.string.login_password_missing));
			return;
		}

		UIUtils.hideKeyboard(this);

		if (!Utils.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.login_make_sure_youre_connected), Toast.LENGTH_LONG).show();
		} else {
			// The tapped button is dimmed and disabled so it cannot send a second request; the
			// reset method restores it.
			v.setAlpha(0.4f);
			v.setEnabled(false);
			vProgressWheel.setVisibility(View.VISIBLE);
			vAllLoginButtons.setVisibility(View.INVISIBLE);

			connectWithUsernamePassword(getTrimmedUsernameEntered(), getUntrimmedPasswordEntered(), null);
		}
	}

	/**
	 * Opens the password-reset page for the configured server in a browser; if no app can open it,
	 * a dialog offers to copy the URL.
	 */
	public void forgotPasswordButtonClicked() {

		String forgotPasswordUrl = getString(R.string.forgot_password_url, WelsaBexAPI.getInstance().getServerUrlWithoutHttps());

		Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl));
		try {
			startActivity(intent1);
		} catch (ActivityNotFoundException ex) {
			ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(this, forgotPasswordUrl);
		}


	}

	/**
	 * Account access is requested through Dexter before connecting, because the background task
	 * reads the account name through Plus.AccountApi.
	 */
	public void googlePlusSignInButtonClicked() {

		Dexter.checkPermission(new PermissionListener() {

			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				googleSignInButtonClicked = true;
				requestAlreadyProcessedOnceSinceLastClickOnGoogleSignInButton = false;

				// A client that is still connected forgets its default account and disconnects, so
				// connect() starts a fresh sign-in instead of reusing the previous account.
				if (getGoogleApiClient().isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					getGoogleApiClient().disconnect();
				}

				getGoogleApiClient().connect();
			}

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) {
				PermissionHelper.reactToPermissionDenied(LoginConnectActivity.this, response);
			}

			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
				PermissionHelper.reactToPermissionRationaleShouldBeShown(LoginConnectActivity.this, permission, token);
			}

		}, Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * Same browser pattern as the forgot-password link; the resulting token comes back through the
	 * deep link handled in onResume.
	 */
	public void githubSignInButtonClicked() {
		String githubLoginUrl = getString(R.string.github_oauth_url, WelsaBexAPI.getInstance().getServerUrlWithoutHttps());
		Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(githubLoginUrl));
		try {
			startActivity(intent1);
		} catch (ActivityNotFoundException ex) {
			ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(this, githubLoginUrl);
		}
	}

	/**
	 * SSO uses the same browser hand-off and deep-link return as GitHub.
	 */
	public void ssoButtonClicked() {
		String ssoLoginUrl = getString(R.string.sso_oauth_url, WelsaBexAPI.getInstance().getServerUrlWithoutHttps());
		Intent ssoLoginIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ssoLoginUrl));
		try {
			startActivity(ssoLoginIntent);
		} catch (ActivityNotFoundException ex) {
			ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(this, ssoLoginUrl);
		}
	}

	@Override
	public void onBackPressed() {

		// Back first closes the sign-in web view if it is showing.
		if (vWebView.getVisibility() == View.VISIBLE) {

			vWebView.setVisibility(View.GONE);

		} else if (isTaskRoot()) {

			// When this activity is the only one in its task, back rebuilds the declared parent's
			// stack without animation instead of leaving the app.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			TaskStackBuilder.create(this)
					.addNextIntentWithParentStack(upIntent)
					.startActivities();

		} else {

			super.onBackPressed();
		}
	}

	/**
	 * Only logged; the connection listener's onClose handles resetting the screen.
	 */
	public void onEvent(ConnectingToWebSocketsFailedEvent ev) {
		CLog.e(TAG, "ConnectingToWebSocketsFailedEvent ConnectingToWebSocketsFailedEvent ConnectingToWebSocketsFailedEvent ConnectingToWebSocketsFailedEvent");
	}

	/**
	 * Called both by EventBus and directly from the WAMP result callback.
	 */
	public void onEventMainThread(final OrganizationsInitializedEvent ev) {

		if (mConnectionStartedTime == 0) {
			// No connection has been started yet
			return;
		}

		if (!isOpenMainActivityWithAnimationOngoing()) {
			openMainActivityWithAnimation();
		}

	}

	private void openMainActivityWithAnimation() {


		setOpenMainActivityWithAnimationOngoing(true);

		WelsaBexAPI.getInstance().getCurrentUser(true).getId();


		// The delay fills out the minimum greeting time: with MIN_CONNECTION_TIME 3000 and 1200 ms
		// already passed, it waits 1800 ms; after 4000 ms, Math.max clamps it to 0.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {


				AlphaAnimation alphaAnimator = new AlphaAnimation(1f, 0f);
				alphaAnimator.setDuration(1000);
				// fillAfter keeps the views faded out after the animation ends instead of snapping
				// back before MainActivity appears.
				alphaAnimator.setFillAfter(true);
				// Moves up by 100 dp while fading; the anticipate interpolator first pulls back
				// slightly before moving.
				TranslateAnimation translateAnimator = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, -100 * getResources().getDisplayMetrics().density);
				translateAnimator.setDuration(1000);
				AnticipateInterpolator anticipateInterpolator = new AnticipateInterpolator(1.5f);
				translateAnimator.setInterpolator(anticipateInterpolator);
				AnimationSet animations = new AnimationSet(false);
				animations.setFillAfter(true);
				animations.addAnimation(alphaAnimator);
				animations.addAnimation(translateAnimator);
				vLogo.startAnimation(animations);
				vLoggedInLayout.startAnimation(animations);
				vProgressWheel.stopSpinning();
				vProgressWheel.startAnimation(alphaAnimator);
				vAllLoginButtons.setVisibility(View.INVISIBLE);

				animations.setAnimationListener(new AnimationEndListener() {
					@Override
					public void onAnimationEnd(Animation animation) {

						Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
						// CLEAR_TOP reuses an existing MainActivity in the task and removes
						// anything above it.
						mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainActivityIntent);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);


						// Finishing waits 500 ms so the fade transition plays over this activity;
						// the ongoing flag is only cleared then.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
								setOpenMainActivityWithAnimationOngoing(false);
							}
						}, 500);
					}
				});
			}
		}, Math.max(0, MIN_CONNECTION_TIME - (System.currentTimeMillis() - mConnectionStartedTime)));


	}

	// Should be run in the UI thread
	private void onLoginSuccess(final String username, final String imageUrl) {
		// Called on the UI thread with the first name and avatar URL when the server returned
		// them, and with nulls from the deep-link and web-view paths.
		CLog.i(TAG, "onLoginSuccess");

		final WelsaBexAPI api = WelsaBexAPI.getInstance();
		api.registerFCMToken(this);

		if (username != null) {
			vGreetingText.setText(getString(R.string.login_info_text_success_with_first_name, username));
		} else {
			vGreetingText.setText(getString(R.string.login_info_text_success));
		}

		// A null URL, or one that Utils.isGif accepts, falls back to the bundled default avatar.
		Uri avatarUri = imageUrl != null && !Utils.isGif(imageUrl) ? Uri.parse(imageUrl) : Utils.resourceToUri(R.drawable.img_default_user_avatar);


		greetUserAndConnect();
		// Radius 0 with roundAsCircle draws the avatar as a circle.
		vUserAvatar.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(0).setRoundAsCircle(true));
		vUserAvatar.setImageURI(avatarUri);

	}

	private void onLoginFailure(final int loginFailureCause) {
		// Callers include the Ion callback and the AsyncTask's background thread, so the work is
		// always posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onLoginFailureMainThread(loginFailureCause);
			}
		});
	}

	// Should be run in the UI thread
	private void onLoginFailureMainThread(int loginFailureCause) {

		// The form is reset first, and the info text it sets is then overwritten by the cause
		// below.
		resetLoginActivityAfterLoginFailure();

		final boolean networkAvailable = Utils.isNetworkAvailable();

		// Missing network takes priority over the cause: an auth error while offline shows the
		// default text plus the connectivity toast.
		if (!networkAvailable || loginFailureCause == LOGIN_FAILURE_SHOW_DEFAULT_TEXT) {
			vInfoText.setText(isOnPremise ? R.string.login_info_sso_text : R.string.login_info_text);
			vInfoText.setTextColor(getResources().getColor(R.color.white));
			if (!networkAvailable) {
				Toast.makeText(this, getString(R.string.login_make_sure_youre_connected), Toast.LENGTH_LONG).show();
			}
		} else if (loginFailureCause == LOGIN_FAILURE_SHOW_AUTH_ERROR_TEXT) {
			vInfoText.setText(R.string.login_info_text_wrong_credentials);
			vInfoText.setTextColor(getResources().getColor(R.color.sea_pink));
		} else {
			vInfoText.setText(R.string.login_info_text_connection_error);
			vInfoText.setTextColor(getResources().getColor(R.color.sea_pink));
		}

	}

	public void connectWithUsernamePassword(final String username, final String password, final String otp) {
		CLog.i(TAG, "connectWithUsernamePassword");

		// The old token is removed first, so nothing left from an earlier session survives a new
		// attempt.
		WelsaBexAPI.getInstance().removeAuthToken();

		String auth = username + ":" + password;
		// Builds an HTTP Basic header from "username:password"; NO_WRAP keeps line breaks out of
		// the encoded value, which must sit on a single header line.
		auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

		String auth_url = getString(R.string.auth_url, WelsaBexAPI.getInstance().getServerUrlWithoutHttps());

		if (otp != null) {
			// The one-time code goes in as a query parameter on the same auth URL, so a code retry
			// sends the same credentials again.
			auth_url += "?otp=" + otp;
		}


		Builders.Any.B ionBuilder = Ion.with(getApplicationContext())
				.load(auth_url)
				.setHeader("Authorization", auth)
				.setHeader("Content-Type", "application/json; charset=utf-8");
		ionBuilder.asJsonObject()
				.setCallback((e, result) -> {
					if (e == null) {
						CLog.e(TAG, "getAuthTokenFromUsernamePassword result received");

						// A response containing "authtoken" is a success and must also carry a
						// "user" object with "first_name" and "avatar_url".
						if (result.get("authtoken") != null) {

							final String authToken = result.get("authtoken").getAsString();
							final JsonObject userJsonObject = result.get("user").getAsJsonObject();

							WelsaBexAPI.getInstance().setAuthToken(authToken);

							runOnUiThread(() -> onLoginSuccess(userJsonObject.get("first_name").getAsString(), userJsonObject.get("avatar_url").getAsString()));
							CLog.e(TAG, "getAuthTokenFromUsernamePassword posted LoginSuccessfulEvent with username: " + userJsonObject.get("first_name"));

						} else {
							CLog.e(TAG, "Error signing in: " + result.toString());

							// Without a token, a "detail" field starting with "Invalid OTP" means
							// a code is required; it is split on "---", and "Invalid
							// OTP---x---Enter code" gives "Enter code" as the dialog message.
							JsonElement detailJsonElement = result.get("detail");
							boolean detailError = detailJsonElement != null;

							if (detailError) {

								String detail = detailJsonElement.getAsString();
								if (detail.startsWith("Invalid OTP")) {

									String[] split = detail.split("---");

									if (split.length >= 3) {
										String message = split[2];
										showOTPPopupScreen(message);
									} else {
										FirebaseCrashlytics.getInstance().recordException(new RuntimeException("split.length is < 3, this case is not well supported."));
									}

									// The form is reset to the default text while the code dialog
									// stays open for the retry, and returning skips the
									// wrong-credentials text below.
									onLoginFailure(LOGIN_FAILURE_SHOW_DEFAULT_TEXT);

									return;
								}
							}

							onLoginFailure(LOGIN_FAILURE_SHOW_AUTH_ERROR_TEXT);
						}
					} else {
						// A non-null exception means the request or JSON parsing failed, which is
						// reported as a connection error rather than bad credentials.
						onLoginFailure(LOGIN_FAILURE_BECAUSE_OF_OTHER);
						CLog.e(TAG, "getAuthTokenFromUsernamePassword Error getting auth token: " + e.getMessage());
					}
				});
	}

	/**
	 * OK repeats connectWithUsernamePassword with the entered code; Cancel resets the screen with
	 * the default text.
	 */
	private void showOTPPopupScreen(String message) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final EditText otpEdittext = new EditText(this);
		otpEdittext.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (message != null) {
			builder.setMessage(message);
		} else {
			builder.setMessage(R.string.please_enter_two_factor_auth_code);
		}
		builder.setTitle(R.string.two_factor_auth);
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Pads the input field by 10 dp on each side inside the dialog.
		int marginLeft = UIUtils.convertDpToPixel(10, this);
		params.leftMargin = marginLeft;
		int marginRight = UIUtils.convertDpToPixel(10, this);
		params.rightMargin = marginRight;
		otpEdittext.setLayoutParams(params);
		layout.addView(otpEdittext);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Username and password are read again from the fields, so the retry uses whatever
				// they hold now.
				String otp = otpEdittext.getText().toString().trim();
				// showing progress until the 2 factor authentication returns a response from grape server.
				String username = getTrimmedUsernameEntered();
				String password = getUntrimmedPasswordEntered();

				UIUtils.hideKeyboard(LoginConnectActivity.this);

				if (!Utils.isNetworkAvailable()) {
					Toast.makeText(LoginConnectActivity.this, getString(R.string.login_make_sure_youre_connected), Toast.LENGTH_LONG).show();
				} else {

					vProgressWheel.setVisibility(View.VISIBLE);
					vAllLoginButtons.setVisibility(View.INVISIBLE);

					connectWithUsernamePassword(username, password, otp);
				}


			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLoginFailure(LOGIN_FAILURE_SHOW_DEFAULT_TEXT);
			}
		});
		builder.show();

	}

	private String getTrimmedUsernameEntered() {
		return vUsername.getText().toString().trim();
	}

	private String getUntrimmedPasswordEntered() {
		return vPassword.getText().toString();
	}

	/*Google Plus Login*/
	@Override
	public void onConnected(Bundle bundle) {
		// Once the client connects, the token exchange runs in the background, and the tap flag is
		// cleared so later connection failures do not start a resolution by themselves.
		new GetAuthorizationCodeFromGoogleTask().execute();
		googleSignInButtonClicked = false;
	}

	/**
	 * A suspended connection is reconnected at once with the same client.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		// Attempt to reconnect
		getGoogleApiClient().connect();
	}

	/**
	 * Method to resolve any signin errors
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// A resolution is only started after a button tap and while none is showing; connection
		// failures at other times are ignored.
		if (!mIntentInProgress && googleSignInButtonClicked) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this, SIGN_IN_REQUEST_CODE);
					mIntentInProgress = true;
				} catch (IntentSender.SendIntentException e) {
					// The intent was canceled before it was sent; try connecting again
					mIntentInProgress = false;
					getGoogleApiClient().connect();
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == SIGN_IN_REQUEST_CODE) {
			// A cancelled resolution clears the tap flag, so the reconnect below cannot start the
			// same resolution screen again in a loop.
			if (resultCode != LoginConnectActivity.RESULT_OK) {
				googleSignInButtonClicked = false;
			}

			mIntentInProgress = false;

			if (!getGoogleApiClient().isConnected()) {
				getGoogleApiClient().reconnect();
			}
		} else if (requestCode == REQUEST_OFFLINE_AUTHORIZATION) {
			// The user has answered the consent screen, so the token fetch runs again from the
			// start.
			new GetAuthorizationCodeFromGoogleTask().execute();
		}
	}

	/**
	 * Fetches a Google token for the connected account off the UI thread, exchanges it with the
	 * server for an auth token, and returns either null or a resolution that onPostExecute turns
	 * into a web view or a sign-up dialog.
	 */
	private class GetAuthorizationCodeFromGoogleTask extends AsyncTask<Void, Void, GetAuthorizationCodeFromGoogleTask.GetAuthorizationCodeResolution> {

		private final static String SCOPE1 = "https://www.googleapis.com/auth/plus.login";
		private final static String SCOPE2 = "https://www.googleapis.com/auth/plus.profile.emails.read";
		private final static String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
		/**
		 * Written in the "oauth2:server:client_id:…:api_scope:…" form that GoogleAuthUtil.getToken
		 * accepts, with the two scopes separated by a space.
		 */
		private final static String mScopes = "oauth2:server:client_id:" + SERVER_CLIENT_ID + ":api_scope:" + SCOPE1 + " " + SCOPE2;
		private String mServerUrl;
		private static final String TAG = "GetAuthorizat";

		private static final String OPEN_WEB_VIEW = "OPEN_WEB_VIEW";

		/**
		 * Allows a single retry after the server rejects a token, so repeated 400 responses cannot
		 * recurse without end.
		 */
		private boolean mRetriedAfterRejectedToken = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so the server URL is read before the background work starts.
			mServerUrl = WelsaBexAPI.getInstance().getServerUrlWithoutHttps();
		}

		@Override
		protected GetAuthorizationCodeResolution doInBackground(Void... voids) {
			try {

				String accessToken;
				accessToken = GoogleAuthUtil.getToken(
						LoginConnectActivity.this,
						Plus.AccountApi.getAccountName(LoginConnectActivity.this.getGoogleApiClient()),
						mScopes);

				Response<JsonObject> resultResponse = WelsaBexAPI.getInstance().connectWithGooglePlus(accessToken, mServerUrl);

				if (resultResponse.getResult() != null) {

					CLog.i(TAG, "GetAuthorizationCodeResolution, code = " + resultResponse.getHeaders().code());

					// A 400 clears the cached token and retries once with a freshly fetched one; a
					// second 400 falls through to return null.
					if (resultResponse.getHeaders().code() == 400) {
						// The token was rejected; clear it from the cache
						GoogleAuthUtil.clearToken(LoginConnectActivity.this, accessToken);
						//Try again.
						if (!mRetriedAfterRejectedToken) {
							mRetriedAfterRejectedToken = true;
							return doInBackground();
						}


					} else {

						if (resultResponse.getResult().get("authtoken") != null) {

							final String authToken = resultResponse.getResult().get("authtoken").getAsString();
							final JsonObject userJsonObject = resultResponse.getResult().get("user").getAsJsonObject();

							// A non-empty "next" array means the account still needs sign-up, so
							// no token is stored and the returned resolution carries only the
							// message id.
							if (resultResponse.getResult().get("next").getAsJsonArray().size() > 0) {

								return new GetAuthorizationCodeResolution(null, null, R.string.sign_up_not_supported);
							}

							WelsaBexAPI.getInstance().setAuthToken(authToken);


							LoginConnectActivity.this.runOnUiThread(() -> {
								onLoginSuccess(userJsonObject.get("first_name").getAsString(), userJsonObject.get("avatar_url").getAsString());
							});


						}

					}

				} else {
					// Rethrown only so it can be logged; any failure without a result shows the
					// wrong-credentials text.
					try {
						throw resultResponse.getException();
					} catch (Exception e) {
						e.printStackTrace();
						onLoginFailure(LOGIN_FAILURE_SHOW_AUTH_ERROR_TEXT);
						return null;
					}
				}

			} catch (IOException transientEx) {
				// Transient network error; nothing to do
				CLog.w(TAG, "transientEx");
			} catch (final UserRecoverableAuthException e) {

				// The consent intent is launched only once per tap; its result comes back as
				// REQUEST_OFFLINE_AUTHORIZATION and starts a new task.
				if (!requestAlreadyProcessedOnceSinceLastClickOnGoogleSignInButton) {
					LoginConnectActivity.this.startActivityForResult(e.getIntent(), REQUEST_OFFLINE_AUTHORIZATION);

					requestAlreadyProcessedOnceSinceLastClickOnGoogleSignInButton = true;
				}

				CLog.w(TAG, "UserRecoverableAuthException - " + e.getMessage());

			} catch (GoogleAuthException authEx) {
				CLog.w(TAG, "GoogleAuthException " + authEx.getMessage());
				FirebaseCrashlytics.getInstance().recordException(authEx);
			} catch (InterruptedException e) {
				e.printStackTrace();
				CLog.w(TAG, "InterruptedException");
			} catch (ExecutionException e) {
				e.printStackTrace();
				CLog.w(TAG, "ExecutionException");
			} catch (IllegalStateException e) {
				e.printStackTrace();
				CLog.w(TAG, "IllegalStateException");

			}
			// Null means onPostExecute does nothing.
			return null;
		}

		@Override
		protected void onPostExecute(final GetAuthorizationCodeResolution resolution) {
			super.onPostExecute(resolution);

			// The constructor always sets resolutionString to OPEN_WEB_VIEW, so the branch depends
			// on the token and URL: the sign-up resolution has both null and shows the message
			// dialog.
			if (resolution != null && (resolution.resolutionString.contentEquals(OPEN_WEB_VIEW))) {
				if (resolution.mAuthToken != null && resolution.mUrlString != null) {

					vWebView.getSettings().setJavaScriptEnabled(true);
					vWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(final WebView view, String url) {

							// A navigation to this scheme ends the web flow; the token stored as
							// the Google auth token is promoted to the session token and then
							// removed.
							if (url.startsWith("welsabex://chat")) {

								//Means we got the auth token
								vWebView.setVisibility(View.GONE);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onLoginSuccess(null, null);
									}
								});
								String authToken = WelsaBexAPI.getInstance().getGoogleAuthToken();

								WelsaBexAPI.getInstance().setAuthToken(authToken);

								WelsaBexAPI.getInstance().removeGoogleAuthToken();

								return true;
							}

							return super.shouldOverrideUrlLoading(view, url);
						}
					});

					// The form-style body with the token and the next URL is Base64-encoded with
					// DEFAULT flags before it is posted.
					String s = "token=" + resolution.mAuthToken + "&next=" + resolution.mUrlString;

					byte[] postData = Base64.encode(s.getBytes(), Base64.DEFAULT);

					vWebView.postUrl(getString(R.string.oauth_url, WelsaBexAPI.getInstance().getServerUrlWithoutHttps()), postData);
					vWebView.setVisibility(View.VISIBLE);

				} else if (resolution.mToastMessageResId != 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final LoginConnectActivity activity = LoginConnectActivity.this;
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
							builder.setMessage(activity.getString(resolution.mToastMessageResId));
							// The dialog offers to open the server's sign-up page in a browser,
							// with the same copy-to-clipboard fallback as the other links.
							builder.setPositiveButton(R.string.open_browser, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									String signUpUrl = activity.getString(R.string.sign_up_url, WelsaBexAPI.getInstance().getServerUrlWithoutHttps());

									Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(signUpUrl));
									try {
										startActivity(intent1);
									} catch (ActivityNotFoundException ex) {
										ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(activity, signUpUrl);
									}
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					});
				}
			}
		}

		public class GetAuthorizationCodeResolution {

			public final String mAuthToken;
			public final String mUrlString;
			public int mToastMessageResId = 0;
			public final String resolutionString;

			/**
			 * mToastMessageResId stays 0 unless a message id is given, and onPostExecute only
			 * shows the dialog when it is non-zero.
			 */
			public GetAuthorizationCodeResolution(final String authToken, final String openWebViewUrl, int toastMessageResId) {

				mToastMessageResId = toastMessageResId;
				this.resolutionString = OPEN_WEB_VIEW;
				this.mAuthToken = authToken;
				this.mUrlString = openWebViewUrl;
			}
		}
	}


}
