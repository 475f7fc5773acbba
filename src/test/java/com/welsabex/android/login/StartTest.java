package com.welsabex.android.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.welsabex.android.AppTest;
import com.welsabex.android.mainactivity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Fresco.hasBeenInitialized());
        assertFalse(notifications.getNotificationChannels().isEmpty());

        MainActivity main = launch(MainActivity.class, null);
        assertTrue(main.isFinishing());
        nextActivity(IntroActivity.class);
    }
}
