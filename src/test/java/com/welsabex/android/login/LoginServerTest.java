/*
 * Launches the server choice screen, picks either the hosted service or an own server, and checks
 * two things: the server URL the shared API object ends up with, and the sign-in buttons the
 * log-in screen then shows. Choosing an own server also stores its URL, and a later launch of the
 * same screen offers that URL as its first suggestion. An empty or invalid URL sets an error on
 * the field and keeps the screen where it is.
 */
package com.welsabex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The server choice: the hosted service or an own server, typed with the URLs used before
 * offered, and the messages for a URL that is missing or no URL.
 */
public class LoginServerTest extends AppTest {

    /** The hosted service with nothing typed: its default server, with every sign-in offered. */
    @Test
    public void hostedServiceUsesTheDefaultServer() {
        LoginServerActivity server = launch(LoginServerActivity.class, null);
        // Continuing with nothing typed falls back to the default server.
        click(server.findViewById(R.id.continue_text_view));

        LoginConnectActivity connect = nextActivity(LoginConnectActivity.class);
        // The URL is compared without its https scheme.
        assertEquals(string(R.string.default_base_url_without_https), WelsaBexAPI.getInstance().getServerUrlWithoutHttps());
        assertEquals(View.VISIBLE, connect.findViewById(R.id.login_google_plus_button).getVisibility());
        assertEquals(View.VISIBLE, connect.findViewById(R.id.login_github_button).getVisibility());
    }

    /** A URL typed for an own server is not used once the hosted service is chosen again. */
    @Test
    public void hostedServiceChosenAgainIgnoresTheTypedUrl() {
        LoginServerActivity server = launch(LoginServerActivity.class, null);
        click(server.findViewById(R.id.connect_to_on_premise_layout));
        // This URL is typed while the own server is selected; switching back to the hosted service
        // must discard it.
        urlField(server).setText("https://acme.localhost");
        click(server.findViewById(R.id.connect_to_grape_layout));
        click(server.findViewById(R.id.continue_text_view));

        nextActivity(LoginConnectActivity.class);
        assertEquals(string(R.string.default_base_url_without_https), WelsaBexAPI.getInstance().getServerUrlWithoutHttps());
    }

    /**
     * An own server: its URL without the protocol becomes the server, the log-in offers no Google
     * or GitHub sign-in, and the next server choice suggests the URL first.
     */
    @Test
    public void onPremiseServerIsUsedAndSuggestedNextTime() {
        LoginServerActivity server = launch(LoginServerActivity.class, null);
        click(server.findViewById(R.id.connect_to_on_premise_layout));
        // Selecting a layout moves the checkmark; the unselected one is INVISIBLE, so it keeps its
        // space rather than being GONE.
        assertEquals(View.VISIBLE, server.findViewById(R.id.connect_to_on_premise_checkmark).getVisibility());
        assertEquals(View.INVISIBLE, server.findViewById(R.id.connect_to_grape_checkmark).getVisibility());
        urlField(server).setText("https://acme.localhost");
        click(server.findViewById(R.id.continue_text_view));

        LoginConnectActivity connect = nextActivity(LoginConnectActivity.class);
        assertEquals("acme.localhost", WelsaBexAPI.getInstance().getServerUrlWithoutHttps());
        // For an own server, the Google and GitHub sign-ins are GONE and take no space.
        assertEquals(View.GONE, connect.findViewById(R.id.login_google_plus_button).getVisibility());
        assertEquals(View.GONE, connect.findViewById(R.id.login_github_button).getVisibility());

        // A fresh launch reads the URLs used before, so the one just used is suggested first.
        LoginServerActivity again = launch(LoginServerActivity.class, null);
        assertEquals("acme.localhost", urlField(again).getAdapter().getItem(0));
    }

    /** An own server needs a URL, and a valid one; neither screen moves on without. */
    @Test
    public void onPremiseServerNeedsAValidUrl() {
        LoginServerActivity server = launch(LoginServerActivity.class, null);
        click(server.findViewById(R.id.connect_to_on_premise_layout));
        click(server.findViewById(R.id.continue_text_view));
        // An empty field gets the missing-URL message, not the invalid one.
        assertEquals(string(R.string.login_server_url_missing), urlField(server).getError().toString());

        urlField(server).setText("not a server");
        click(server.findViewById(R.id.continue_text_view));
        assertEquals(string(R.string.server_url_invalid), urlField(server).getError().toString());
        // Neither error finishes the screen or starts another one.
        assertFalse(server.isFinishing());
        assertNull(shadowOf(server).getNextStartedActivity());
    }

    private static AutoCompleteTextView urlField(LoginServerActivity server) {
        return server.findViewById(R.id.login_server_url_edit_text);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
