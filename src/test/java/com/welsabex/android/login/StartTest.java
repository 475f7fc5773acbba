/*
 * Checks what the app does at start when no usable login exists, going through MainActivity as the
 * launcher. The first test confirms that application start-up initialised Fresco and created
 * notification channels, then launches with no saved token. The second puts a server URL and a
 * token the server refuses on the shared WelsaBexAPI singleton before launching. The launcher
 * reads that singleton, so it must check the token with the server and then fall back.
 */
package com.welsabex.android.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.mainactivity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app as it comes up, and where the launcher sends a user who is not logged in.
 */
public class StartTest extends AppTest {

    /**
     * WelsaBexApp.onCreate has set up images and notification channels; with no token the
     * launcher hands over to the intro (not to ExternalAuthActivity: external auth is off in this
     * flavour) and finishes.
     */
    @Test
    public void launcherWithoutTokenOpensTheIntro() {
        // The application object already exists before any activity launches, so its notification
        // channels show what application start-up created.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Fresco.hasBeenInitialized());
        assertFalse(notifications.getNotificationChannels().isEmpty());

        // Finishing is checked right after launch returns, because the launcher hands over to
        // another screen instead of showing its own.
        MainActivity main = launch(MainActivity.class, null);
        assertTrue(main.isFinishing());
        nextActivity(IntroActivity.class);
    }

    /** A saved token that the server no longer takes ends on the intro: logged-out message, no token. */
    @Test
    public void refusedSavedTokenAsksToLogInAgain() {
        // Both values go on the singleton before launch, so the launcher finds a saved token and
        // checks it against the server at this address.
        WelsaBexAPI.getInstance().setServerUrl("localhost");
        WelsaBexAPI.getInstance().setAuthToken("revoked-token");
        launch(MainActivity.class, null);

        // The hand-over comes only after the server answers, so the test waits for a recorded
        // start. Peeking leaves that start for nextActivity to take.
        await("the intro", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextActivity(IntroActivity.class);
        // The expected message comes from the same string resource the app shows, so the check
        // follows the resource's wording.
        String loggedOut = RuntimeEnvironment.getApplication().getString(R.string.logged_out_remotely_message);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && dialog.isShowing() && loggedOut.equals(shadowOf((AlertDialog) dialog).getMessage().toString())));
        // The refused token must also be gone from the singleton, not just reported to the user.
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
    }
}
