/*
 * Launches the intro screen and checks its pages and indicators, the Play services dialog whose
 * Skip is remembered across launches, the hand-off to the server choice, and the launch extra that
 * clears the auth token.
 */
package com.welsabex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.server.ChatServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The intro: its pages, the check for Google Play services, the way on to the log-in, and the
 * log-out entry.
 */
public class IntroTest extends AppTest {

    /** Four pages, the indicator of the shown one lit; the log-in button opens the server choice. */
    @Test
    public void pagesAndLogInButton() {
        IntroActivity intro = launch(IntroActivity.class, null);
        ViewPager pager = intro.findViewById(R.id.intro_intro_view_pager);
        ViewGroup indicators = intro.findViewById(R.id.intro_intro_page_indicators);
        assertEquals(4, pager.getAdapter().getCount());
        // The pager holds all four pages as children, not only the shown one.
        assertEquals(4, pager.getChildCount());

        pager.setCurrentItem(2);
        // The shown page's indicator is at full alpha and the others are dimmed to 0.4, compared
        // exactly with delta 0.
        assertEquals(1f, indicators.getChildAt(2).getAlpha(), 0f);
        assertEquals(.4f, indicators.getChildAt(0).getAlpha(), 0f);

        click(intro.findViewById(R.id.intro_intro_log_in_button));
        // The intro finishes itself when it moves on, so it does not stay in the back stack.
        assertTrue(intro.isFinishing());
        nextActivity(LoginServerActivity.class);
    }

    /** Without Play services a dialog says so; after "Skip" the app goes on without asking again. */
    @Test
    public void noPlayServicesDialogSkipped() {
        launch(IntroActivity.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.google_play_services_required_resolvable), shadowOf(dialog).getMessage().toString());

        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        launch(IntroActivity.class, null);
        // assertSame shows that the second launch created no new dialog, so the Skip choice was
        // remembered.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The log-out entry (the drawer's) resets the session: the token is gone. */
    @Test
    public void resetExtraLogsOut() {
        WelsaBexAPI.getInstance().setAuthToken(ChatServer.tokenFor("anna"));
        launch(IntroActivity.class, new Intent().putExtra(IntroActivity.RESET_WELSABEX_API, true));
        // The extra resets the API object, which drops the token set just before the launch.
        assertNull(WelsaBexAPI.getInstance().getAuthToken());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
