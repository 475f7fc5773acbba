/*
 * Builds the preference screen from R.xml.preferences and adapts it at creation. It fills the
 * language list from the server's chat config, adds the current user's name to the direct mentions
 * title, sends language changes to the API, and links to the license screen. On API 26 and above
 * it links to the system notification settings and removes the in-app notification categories.
 * Below that it removes the system category instead. Each branch wires a different battery
 * optimization entry.
 */
package com.welsabex.android.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.User;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set in onAttach; the cast fails if the fragment is attached to any other activity type.
     */
    private SettingsActivity mSettingsActivity;

    public static final String KEY_NOTIFICATION_FOR_CATEGORY = "pref_key_receive_notifications";
    public static final String KEY_NOTIFICATION_ALERTS_CATEGORY = "pref_key_notification_alerts";
    /**
     * KEY_PREFT_LANGUAGE_LIST and KEY_PREF_USER_LANGUAGE hold the same key, so both find the one
     * language list preference.
     */
    public static final String KEY_PREFT_LANGUAGE_LIST = "pref_key_user_language";
    public static final String KEY_PREF_USER_LANGUAGE = "pref_key_user_language";
    public static final String KEY_PREF_ALL_MESSAGES = "pref_key_all_messages";
    public static final String KEY_PREF_ACTIVITY_MESSAGES = "pref_key_activity_messages";
    public static final String KEY_PREF_PRIVATE_MESSAGES = "pref_key_private_messages";
    public static final String KEY_PREF_DIRECT_MENTIONS = "pref_key_direct_mentions";
    public static final String KEY_PREF_ROOM_MENTIONS = "pref_key_room_mentions";
    public static final String KEY_PREF_OPEN_SOURCE_BUTTON = "pref_key_open_source_button";
    public static final String KEY_PREF_ENABLE_SOUND = "pref_key_enable_sound";
    public static final String KEY_PREF_ENABLE_VIBRATION = "pref_key_enable_vibration";
    public static final String KEY_PREF_BATTERY = "pref_key_open_battery";
    public static final String KEY_PREF_BATTERY_SYSTEM = "pref_key_open_battery_system";
    public static final String PREF_KEY_MANAGE_NOTIFICATIONS = "pref_key_manage_notifications";
    public static final String PREF_CATEGORY_SYSTEM_NOTIFICATION = "pref_key_system_notifications";

    /**
     * Maps a language code to its localized display name. addLanguageHashmap fills it in onCreate
     * and getLanguageNames reads it.
     */
    private HashMap<String, String> languageKeyValues = new HashMap<String, String>();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mSettingsActivity = (SettingsActivity) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be added before the findPreference calls below; until then those calls
        // find nothing.
        addPreferencesFromResource(R.xml.preferences);
        // Filled before the language list is built below, because getLanguageNames reads this map.
        addLanguageHashmap();
        // With readAgain false, the XML defaults are applied only if they were never applied
        // before, and values already stored are not overwritten.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

        // Requires a preference with key "preferenceScreen" in the XML; the category removals
        // below go through it.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
        ListPreference listPreference = (ListPreference) findPreference(KEY_PREFT_LANGUAGE_LIST);
        // Only a non-empty server language list replaces the XML entries. A missing config, user
        // config or list, or an empty list, keeps the entries from the XML.
        if ((listPreference != null) && (WelsaBexAPI.getInstance().getChatConfig() != null && WelsaBexAPI.getInstance().getChatConfig().getUserConfig() != null && WelsaBexAPI.getInstance().getChatConfig().getUserConfig().getAvailableLanguages() != null) && WelsaBexAPI.getInstance().getChatConfig().getUserConfig().getAvailableLanguages().size() > 0) {
            // Entry values are the raw codes the server sent, and the chosen one is what the
            // preference stores.
            listPreference.setEntryValues(WelsaBexAPI.getInstance().getChatConfig().getUserConfig().getAvailableLanguagesInCharSequence());
            // getLanguageNames labels unknown codes with the code itself, so entries match
            // entryValues.
            listPreference.setEntries(getLanguageNames(WelsaBexAPI.getInstance().getChatConfig().getUserConfig().getAvailableLanguages()));
        }

        // With no current user, the mention title keeps its XML text and no language listener is
        // set, so a language pick is only saved locally.
        User mUser = WelsaBexAPI.getInstance().getCurrentUser(true);
        if (mUser != null) {
            String username = mUser.getDisplayName();
            Preference calcPref = findPreference(KEY_PREF_DIRECT_MENTIONS);
            // Example: a display name dev1 gives the XML title followed by " (@dev1)".
            calcPref.setTitle(mSettingsActivity.getString(R.string.pref_title_direct_mentions) + " " + "(@" + username + ")");

            Preference userLanguagePreferece = findPreference(KEY_PREF_USER_LANGUAGE);
            userLanguagePreferece.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Sends the chosen code to the API; returning true also lets the preference
                    // save the new value.
                    WelsaBexAPI.getInstance().setUserLanguage(newValue.toString(), true);
                    return true;
                }

            });
        }

        Preference mOpensourceButton = findPreference(KEY_PREF_OPEN_SOURCE_BUTTON);
        mOpensourceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                startActivity(new Intent(mSettingsActivity, LicenseActivity.class));
                return true;
            }

        });
        // Settings.ACTION_APP_NOTIFICATION_SETTINGS exists from API 26, so the system notification
        // entry is only wired on those versions.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            findPreference(PREF_KEY_MANAGE_NOTIFICATIONS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    // EXTRA_APP_PACKAGE tells the system settings which app's notification page to
                    // open.
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    getActivity().startActivity(intent);
                    return true;
                }
            });
            // On API 26 and above, the entry keyed pref_key_open_battery_system is wired, and both
            // in-app notification categories are removed while the system category stays.
            addBatteryOptimizationPreference(KEY_PREF_BATTERY_SYSTEM);
            preferenceScreen.removePreference((PreferenceCategory) findPreference(KEY_NOTIFICATION_ALERTS_CATEGORY));
            preferenceScreen.removePreference((PreferenceCategory) findPreference(KEY_NOTIFICATION_FOR_CATEGORY));
        } else {
            // Below API 26, the system notification category is dropped and the
            // pref_key_open_battery entry is wired instead.
            preferenceScreen.removePreference((PreferenceCategory) findPreference(PREF_CATEGORY_SYSTEM_NOTIFICATION));
            addBatteryOptimizationPreference(KEY_PREF_BATTERY);
        }
    }

    /**
     * Attaches a click listener that asks the system to exempt this app from battery optimization.
     * The key must name a preference on the screen.
     */
    private void addBatteryOptimizationPreference(String battery) {
        Preference mBattery = findPreference(battery);
        mBattery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS exists from API 23; on older
                // versions a click does nothing but is still reported as handled.
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        Intent batteryIntent = new Intent();
                        batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // Add package that you want this setting applied to
                        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                        // The request needs a package: URI naming this app.
                        batteryIntent.setData(uri);
                        getActivity().startActivity(batteryIntent);
                    } catch (ActivityNotFoundException e) {
                        // A device with no handler for the request shows a toast instead of
                        // crashing.
                        Toast.makeText(getActivity(), "Error happened", Toast.LENGTH_LONG).show();
                    }

                }
                return true;
            }
        });
    }

    /**
     * Only these seven codes get display names; any other server code is shown as the code itself.
     */
    private void addLanguageHashmap() {
        languageKeyValues.put("en", getString(R.string.language_english));
        languageKeyValues.put("de", getString(R.string.language_german));
        languageKeyValues.put("pl", getString(R.string.language_polish));
        languageKeyValues.put("fr", getString(R.string.language_french));
        languageKeyValues.put("it", getString(R.string.language_italian));
        languageKeyValues.put("es", getString(R.string.language_spanish));
        languageKeyValues.put("ru", getString(R.string.language_russian));
    }

    /**
     * Keeps input order and uses the code itself when there is no mapping; for example,
     * ["en","xx","de"] gives three names.
     */
    private CharSequence[] getLanguageNames(List<String> userLanguagesString) {
        List<String> languageNames = new ArrayList<String>();
        for (int i = 0; i < userLanguagesString.size(); i++) {
            if (languageKeyValues.get(userLanguagesString.get(i)) != null) {
                languageNames.add(languageKeyValues.get(userLanguagesString.get(i)));
            } else {
                languageNames.add(userLanguagesString.get(i));
            }
        }
        // An empty input gives an empty array, though onCreate only calls this with a non-empty
        // list.
        return languageNames.toArray(new CharSequence[languageNames.size()]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fragment should be collectable once destroyed, so LeakCanary's RefWatcher is asked
        // to watch it and report if it stays reachable. A null watcher skips this step.
        RefWatcher refWatcher = WelsaBexApp.getRefWatcher(getActivity());
        if(refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public void onStart() {
        // The AppDynamics agent is told of the start before the platform handles it, and of the
        // stop before super.onStop runs.
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
    }

}
