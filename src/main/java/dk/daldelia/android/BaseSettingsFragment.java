/*
 * Builds the general settings screen from the settings XML and wires up its two preferences: the
 * language list is filled from the configuration, and the simple-menu switch from the stored flag.
 * Each change goes to the host activity through Callback, so the host must implement it. onCreate
 * loads the XML first, because both setters look up and cast their preferences by key.
 */
package dk.daldelia.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import dk.daldelia.android.configuration.Language;

import java.util.List;

/**
 * The settings every app has, in the category "general": the language and the simple menu. The
 * host activity implements Callback and carries out a change.
 */
public abstract class BaseSettingsFragment extends PreferenceFragment {

    /**
     * Keys of the preferences in settings_preferences; findPreference returns nothing for a key
     * the XML does not declare.
     */
    private static final String PREFERENCES_SETTINGS_LANGUAGE = "language";
    private static final String PREFERENCES_SETTINGS_SIMPLE_MENU = "simpleMenu";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preferences);

        setLanguagePreference();
        setSimpleMenuPreference();
    }

    /**
     * Lists the configuration's languages by their names; the current one is selected.
     */
    private void setLanguagePreference() {
        List<Language> languages = MobilebankConfiguration.getInstance().getAvailableLanguages();
        // Names and codes are parallel arrays: the entry at index i is shown as names[i] and
        // stored as codes[i]. So a language with display name N and locale language code c is
        // listed as N and yields c.
        CharSequence[] names = new CharSequence[languages.size()];
        CharSequence[] codes = new CharSequence[languages.size()];
        for (int i = 0; i < languages.size(); i++) {
            names[i] = languages.get(i).displayName;
            codes[i] = languages.get(i).locale.getLanguage();
        }
        ListPreference languagePreference = (ListPreference) findPreference(PREFERENCES_SETTINGS_LANGUAGE);
        languagePreference.setEntries(names);
        languagePreference.setEntryValues(codes);
        languagePreference.setValue(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
        languagePreference.setSummary(MobilebankApplication.getMobilbankApplication().getLanguageLocale().displayName);
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((Callback) getActivity()).onLanguageChanged(MobilebankConfiguration.getInstance().getLocaleByLanguage(newValue.toString()));
                // The chosen code is mapped back to a Language by getLocaleByLanguage before the
                // host hears of it; returning true accepts the new value.
                return true;
            }
        });
    }

    /**
     * The simple menu is the accessibility dashboard; a change is stored and then handed to the
     * host, which restarts the app.
     */
    private void setSimpleMenuPreference() {
        SwitchPreference simpleMenuPreference = (SwitchPreference) findPreference(PREFERENCES_SETTINGS_SIMPLE_MENU);
        // Reads the flag under the same key that the listener writes, its name(), and defaults to
        // off when it was never stored.
        simpleMenuPreference.setChecked(PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled, false));
        simpleMenuPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        // newValue is the switch's new Boolean state; it is written before the
                        // host is called, so the host already sees the new value.
                        editor.putBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled.name(), (Boolean) newValue);
                    }
                });
                ((Callback) getActivity()).onSimpleMenuStateChange();
                return true;
            }
        });
    }

    public interface Callback {
        void onLanguageChanged(Language language);

        void onSimpleMenuStateChange();
    }
}
