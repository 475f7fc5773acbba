package com.welsabex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.mainactivity.MainActivity;

import org.junit.Test;

public class LoginTest extends AppTest {

    /** Launcher, intro, server choice, user name and password: the chat list. */
    @Test
    public void logInWithPasswordReachesTheChatList() {
        launch(MainActivity.class, null);
        IntroActivity intro = nextActivity(IntroActivity.class);
        intro.findViewById(R.id.intro_intro_log_in_button).performClick();
        LoginServerActivity server = nextActivity(LoginServerActivity.class);
        ((TextView) server.findViewById(R.id.login_server_url_edit_text)).setText("localhost");
        server.findViewById(R.id.continue_text_view).performClick();
        LoginConnectActivity connect = nextActivity(LoginConnectActivity.class);
        ((TextView) connect.findViewById(R.id.login_username)).setText("anna");
        ((TextView) connect.findViewById(R.id.login_password)).setText("anna-pass");
        connect.findViewById(R.id.login_login_button).performClick();
        await("the chat list", () -> org.robolectric.Shadows.shadowOf(connect).getNextStartedActivity() != null);
        assertNotNull(WelsaBexAPI.getInstance().getAuthToken());
        assertEquals("anna", WelsaBexAPI.getInstance().getCurrentUser(false).getUsername());
    }

    /** The quick log-in the other tests use lands on the chat list too. */
    @Test
    public void logInHelperConnects() {
        logIn("bob");
        assertEquals("bob", WelsaBexAPI.getInstance().getCurrentUser(false).getUsername());
        assertTrue(WelsaBexAPI.getInstance().isConnectedToWelsaBexServers());
    }
}
