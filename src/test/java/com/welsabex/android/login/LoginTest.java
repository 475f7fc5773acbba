/*
 * Covers the log-in screen: the field checks, the password and one-time-password paths, the
 * browser log-ins and the token deep link, and Google sign-in through a device account. Form tests
 * fill both fields and click through logInWith. awaitChatList then waits until the main screen has
 * been started, which marks a completed log-in. Afterwards the shared API object's token and
 * current user are checked; a failed attempt must leave the token null and the button enabled. The
 * first test also runs the push-token registration that the log-in starts.
 */
package com.welsabex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.gcm.RegistrationIntentService;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The log-in: user name and password (with a one-time password where the user has one), the
 * browser log-ins and the deep link that brings their token back, and Google sign-in.
 */
public class LoginTest extends AppTest {

    /**
     * Launcher, intro, server choice, user name and password: the chat list, with the device's
     * push token registered for the user.
     */
    @Test
    public void logInWithPasswordReachesTheChatList() {
        // With no one logged in, launching the main screen leads to the intro first.
        launch(MainActivity.class, null);
        IntroActivity intro = nextActivity(IntroActivity.class);
        click(intro.findViewById(R.id.intro_intro_log_in_button));
        LoginServerActivity server = nextActivity(LoginServerActivity.class);
        ((TextView) server.findViewById(R.id.login_server_url_edit_text)).setText("localhost");
        click(server.findViewById(R.id.continue_text_view));
        LoginConnectActivity connect = nextActivity(LoginConnectActivity.class);
        logInWith(connect, "anna", "anna-pass");
        awaitChatList(connect);
        assertEquals("Welcome back, Anna!", text(connect, R.id.login_greeting));
        assertNotNull(WelsaBexAPI.getInstance().getAuthToken());
        assertEquals("anna", WelsaBexAPI.getInstance().getCurrentUser(false).getUsername());

        // The log-in started the push registration service; the test takes it and runs it here to
        // finish the flow.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // Any number of tokens for the user will do here.
        await("the push token on the server", () -> !ChatServer.fcmTokens("anna").isEmpty());
    }

    /** The quick log-in the other tests use lands on the chat list too. */
    @Test
    public void logInHelperConnects() {
        logIn("bob");
        assertEquals("bob", WelsaBexAPI.getInstance().getCurrentUser(false).getUsername());
        assertTrue(WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());
    }

    /** A wrong password: the form comes back with its message, and no one is logged in. */
    @Test
    public void wrongPasswordIsRefused() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        logInWith(connect, "anna", "not-her-pass");
        // Only the wrong-credentials text ends the wait; a connection error would keep it polling.
        await("the refusal", () -> text(connect, R.id.login_info_text).equals(string(R.string.login_info_text_wrong_credentials)));
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
        // The button is enabled again, so the user can retry.
        assertTrue(connect.findViewById(R.id.login_login_button).isEnabled());
    }

    /** A person in no organisation gets that message and stays logged out. */
    @Test
    public void personInNoOrganizationStaysLoggedOut() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        logInWith(connect, "erin", "erin-pass");
        // This refusal comes as a toast, not as the info text.
        await("the message", () -> string(R.string.you_dont_belong_to_any_org_yet_please_join).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
        assertTrue(connect.findViewById(R.id.login_login_button).isEnabled());
        // No next screen was started, so the log-in stops at the form.
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    /** An empty user name, then an empty password, each get their message, and nothing is sent. */
    @Test
    public void emptyFieldsAreAskedFor() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        // The empty user name is caught first, so the empty password needs its own attempt below.
        logInWith(connect, "", "anna-pass");
        assertEquals(string(R.string.login_username_missing), ((EditText) connect.findViewById(R.id.login_username)).getError().toString());
        logInWith(connect, "anna", "");
        assertEquals(string(R.string.login_password_missing), ((EditText) connect.findViewById(R.id.login_password)).getError().toString());
        // The button stays usable after both refusals.
        assertTrue(connect.findViewById(R.id.login_login_button).isEnabled());
    }

    /** No server to reach: the connection error, not the wrong-password one. */
    @Test
    public void unreachableServerShowsTheConnectionError() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        // The server stops accepting connections, so the request fails before any credentials are
        // checked.
        ChatServer.stopAccepting();
        try {
            logInWith(connect, "anna", "anna-pass");
            await("the connection error", () -> text(connect, R.id.login_info_text).equals(string(R.string.login_info_text_connection_error)));
        } finally {
            ChatServer.restart();
        }
    }

    /** A user with a one-time password is asked for it, with the server's words; the code logs in. */
    @Test
    public void oneTimePasswordIsAskedFor() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        logInWith(connect, "carla", "carla-pass");
        // The wait checks that a dialog exists before reading its title, because the latest dialog
        // is null until the server answers.
        await("the code prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && string(R.string.two_factor_auth).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the server's own wording, passed through unchanged.
        assertEquals("Enter the code from your authenticator app.", shadowOf(prompt).getMessage().toString());
        // There is no token yet: the password alone does not log in.
        assertNull(WelsaBexAPI.getInstance().getAuthToken());

        // The prompt's view holds its one field.
        ((EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setText("424242");
        // The positive button sends the code, which completes the log-in.
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        awaitChatList(connect);
        assertEquals("carla", WelsaBexAPI.getInstance().getCurrentUser(false).getUsername());
    }

    /** GitHub, single sign-on and forgot-password each open the browser at the server's page. */
    @Test
    public void browserLogInsOpenTheirPages() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        // Each click starts one browser intent, which assertBrowserAt consumes in order, so the
        // clicks must come in the same order as the expected URLs.
        click(connect.findViewById(R.id.login_github_button));
        assertBrowserAt(connect, "https://localhost/accounts/github/login/");
        click(connect.findViewById(R.id.login_sso_button));
        assertBrowserAt(connect, "https://localhost/accounts/sso/login/");
        click(connect.findViewById(R.id.login_forgot_password_button));
        assertBrowserAt(connect, "https://localhost/accounts/password/reset/");
    }

    /** The browser's way back, welsabex://login/<token>, logs the token's user in. */
    @Test
    public void deepLinkWithTokenLogsIn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("welsabex://login/" + ChatServer.tokenFor("bob")));
        LoginConnectActivity connect = launch(LoginConnectActivity.class, link);
        awaitChatList(connect);
        assertEquals("bob", WelsaBexAPI.getInstance().getCurrentUser(false).getUsername());
    }

    /** A deep link whose token is no token leaves the form as it was. */
    @Test
    public void deepLinkWithMalformedTokenIsIgnored() {
        // A value like short is not taken as a token, so the deep link changes nothing.
        LoginConnectActivity connect = launch(LoginConnectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("welsabex://login/short")));
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
        // The user input layout stays visible, so the form is as it was.
        assertEquals(View.VISIBLE, connect.findViewById(R.id.login_user_input_layout).getVisibility());
    }

    /** Google sign-in with the device's Google account of a known user logs that user in. */
    @Test
    public void googleSignInLogsInTheAccountsUser() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        signInWithGoogle(connect, "dave@acme.test");
        awaitChatList(connect);
        assertEquals("dave", WelsaBexAPI.getInstance().getCurrentUser(false).getUsername());
    }

    /** Google sign-in with an account the server does not know: sign up is not supported here. */
    @Test
    public void googleSignInOfUnknownAccountIsSentToSignUp() {
        LoginConnectActivity connect = launch(LoginConnectActivity.class, null);
        signInWithGoogle(connect, "zoe@elsewhere.test");
        // The wait checks both that a dialog exists and what its message says, because the dialog
        // only appears after the server answers.
        await("the sign-up answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && string(R.string.sign_up_not_supported).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
    }

    /**
     * A device with Play services and the Google account, whose user has let the app see its
     * accounts: the Google button, then the permission check's screen as the host runs it.
     */
    private void signInWithGoogle(LoginConnectActivity connect, String accountName) {
        // Installing an enabled package under the Play services package name makes the device
        // appear to have Play services.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // Robolectric keeps accounts per context's AccountManager: the sign-in asks the screen's.
        shadowOf(AccountManager.get(connect)).addAccount(new Account(accountName, "com.google"));
        // The accounts permission is granted in advance, so the permission screen passes without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        click(connect.findViewById(R.id.login_google_plus_button));
        nextActivity(DexterActivity.class);
    }

    private void logInWith(LoginConnectActivity connect, String username, String password) {
        ((EditText) connect.findViewById(R.id.login_username)).setText(username);
        ((EditText) connect.findViewById(R.id.login_password)).setText(password);
        click(connect.findViewById(R.id.login_login_button));
    }

    private static void awaitChatList(LoginConnectActivity connect) {
        await("the chat list", () -> {
            // peek leaves the start recorded, so the intent can still be taken later.
            Intent next = shadowOf(connect).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    private static void assertBrowserAt(LoginConnectActivity connect, String url) {
        // get consumes one started activity, so repeated calls see the browser starts one after
        // another.
        Intent browser = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // getDataString returns the whole uri as a string, and it is compared in full.
        assertEquals(url, browser.getDataString());
    }

    private static String text(LoginConnectActivity connect, int id) {
        return ((TextView) connect.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
