/*
 * Exercises the settings screen opened from the drawer, plus notifications for pushes handed to
 * deliver. openSettings and tapPreference find rows by their visible text and preference key
 * rather than by position. shownDialog returns a dialog only once it is attached to a window. The
 * language tests check both the user record on the server and the locale of the restarted
 * MainActivity. The notification test overrides Build.VERSION.SDK_INT for its whole body and
 * restores it in finally, so the change does not carry over into other tests.
 */
package com.welsabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.larswerkman.licenseview.LicenseView;
import com.welsabex.android.AppTest;
import com.welsabex.android.R;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings, opened from the drawer: the language (server and restart), the notification switches
 * and the licences.
 */
public class SettingsTest extends AppTest {

    /** Taps Settings in the drawer of the chat list. */
    private static SettingsActivity openSettings(MainActivity main) {
        RecyclerView drawer = main.findViewById(R.id.drawer_left_recyclerView);
        String title = main.getString(R.string.drawer_settings);
        // The drawer binds its rows asynchronously, so the row is polled for before the click.
        await("the drawer's settings row", () -> drawerRow(drawer, title) != null);
        drawerRow(drawer, title).performClick();
        return nextActivity(SettingsActivity.class);
    }

    private static View drawerRow(RecyclerView drawer, String title) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.drawer_item_text);
            // Children without this text view are skipped, so the scan does not throw on them.
            if (text != null && title.contentEquals(text.getText())) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of the preference key in the settings list. */
    private static void tapPreference(SettingsActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only Preference entries have a key to compare; other items are passed over.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // A freshly built row view is passed, as the item click listener would receive it
                // from a tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Failing here names the missing key instead of leaving a later wait to time out.
        fail("no preference " + key);
    }

    /** The dialog the app shows, once it is on screen. */
    private static AlertDialog shownDialog() {
        // Being the latest dialog is not enough: it must also be attached to a window, so a dialog
        // that exists but is not yet shown is not returned.
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().isAttachedToWindow());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String localeOf(MainActivity main) {
        // The first locale is the one the app runs in; only its language code is compared.
        return main.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /** Choosing a language stores it on the server and restarts the app in it. */
    @Test
    public void languageIsSentAndTheAppRestartsInIt() {
        SettingsActivity settings = openSettings(logIn("anna"));
        tapPreference(settings, SettingsFragment.KEY_PREF_USER_LANGUAGE);
        AlertDialog dialog = shownDialog();
        // The list is the server's: its chat config offers en, de and fr.
        ListView languages = dialog.getListView();
        assertEquals(3, languages.getCount());
        assertEquals("Deutsch", languages.getItemAtPosition(1).toString());
        // Position 1 is chosen, which the assertion above showed to be Deutsch.
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, languages.getItemIdAtPosition(1));
        // The choice reaches the server asynchronously, so the user record is polled.
        await("the language on the server", () -> "de".equals(ChatServer.user("anna").language));
        // The restart creates a new MainActivity whose configuration carries the chosen language.
        assertEquals("de", localeOf(nextActivity(MainActivity.class)));
    }

    /** A language set on another device makes the app ask to reload, then restart in it. */
    @Test
    public void languageChangedElsewhereAsksToReload() {
        logIn("anna");
        // The change comes through the server as the same user, so the app learns of it only from
        // the server.
        ChatServer.call("anna", "users.set_profile", Map.of("language", "fr"));
        AlertDialog dialog = shownDialog();
        // The message shows that this is the language-changed prompt and not some other dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_language_changed), shadowOf(dialog).getMessage().toString());
        // Accepting the prompt triggers the restart that is awaited next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the restart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("fr", localeOf(nextActivity(MainActivity.class)));
    }

    /**
     * Below Android 8 (from 8 on, the system's channel settings take their place) the sound and
     * vibration switches show; turned off, a message push and a missed-call push stay silent. The
     * host has Android 15 only, so the test plays Android 7.1 through Build.VERSION.SDK_INT.
     */
    @Test
    public void switchesOffSilencePushes() {
        MainActivity main = logIn("anna");
        // The real value is saved so that finally can restore it.
        int sdk = Build.VERSION.SDK_INT;
        // The field is static, so the override holds for every reader until the finally block
        // resets it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            SettingsActivity settings = openSettings(main);
            // One tap on each switch turns it off, as the silent notifications checked below
            // require.
            tapPreference(settings, SettingsFragment.KEY_PREF_ENABLE_SOUND);
            tapPreference(settings, SettingsFragment.KEY_PREF_ENABLE_VIBRATION);

            // Both pushes share the chat fields built by push and differ only in their matched
            // types and extra keys.
            Bundle message = push("[\"pm\"]");
            message.putString("notification_message", "Lunch at noon?");
            // The message is posted on the server first, so the push carries the id of a real
            // message.
            message.putString("message_id", ChatServer.post("bob", 20, "Lunch at noon?"));
            message.putString("type", "pm");
            Bundle missedCall = push("[\"missed_call\"]");
            missedCall.putString("channel_type", "pm");
            missedCall.putString("call_id", "call-1");

            // The manager's shadow keeps posted notifications by id, which the loop reads back.
            NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            deliver(message);
            deliver(missedCall);
            // The message notification is read at 1 + 20 and the missed call at the service's tag;
            // each must have been posted, or the next line throws.
            for (int id : new int[]{1 + 20, MyFcmListenerService.CALL_MISSED_NOTIFICATION_TAG}) {
                Notification notification = shadowOf(manager).getNotification(id);
                assertNull(notification.sound);
                // Zero after the mask means the vibrate default bit is not set.
                assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
            }
        } finally {
            // This runs even when an assertion fails, so later tests see the real SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** What a push from Bob in his private chat with Anna carries, for the given matched types. */
    private static Bundle push(String matchedTypes) {
        // Every value is put as a string, including the ids and the JSON array of matched types.
        Bundle data = new Bundle();
        data.putString("notification_title", "Bob Cole");
        // The author id is read from the server so that it matches the seeded user.
        data.putString("author_id", String.valueOf(ChatServer.user("bob").id));
        data.putString("channel_id", "20");
        data.putString("organization_id", "1");
        data.putString("matched_types", matchedTypes);
        return data;
    }

    /** The open-source entry lists the licences of the libraries. */
    @Test
    public void licencesAreListed() {
        SettingsActivity settings = openSettings(logIn("anna"));
        tapPreference(settings, SettingsFragment.KEY_PREF_OPEN_SOURCE_BUTTON);
        LicenseActivity licences = nextActivity(LicenseActivity.class);
        // The license view's first child holds the entries; its child 0 is a library's name and
        // child 1 the line below it.
        LinearLayout entries = (LinearLayout) ((LicenseView) licences.findViewById(R.id.license_view)).getChildAt(0);
        assertEquals("Gson", ((TextView) entries.getChildAt(0)).getText().toString());
        assertEquals("Google Inc. - Apache 2.0", ((TextView) entries.getChildAt(1)).getText().toString());
    }
}
