/*
 * Builds the settings screen from an XML resource and wires two preferences to the shared
 * MyChartManager: a screenshot switch and a free-text locale override. Dialog requests for the
 * About and tool tip keys are routed to custom dialogs, and all other keys go to the default
 * preference dialogs. Manager access in the switch goes through getMyChartManagerOrNull, which
 * prints and swallows any exception from the lookup.
 */
package epic.mychart.android.library.preferences;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.SwitchPreference;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.tooltips.ToolTipSettingsDialog;

import java.util.Locale;

public class PreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.wp_preferences);

        // Screen shots.
        SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.wp_key_preferences_screenshots));
        // The switch starts from the manager's stored setting, not from the value the preference
        // saved itself.
        switchPreference.setChecked(getMyChartManagerOrNull().isScreenshotEnabledInternal());
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This flips the manager's current setting instead of reading newValue; returning
                // true lets the switch update its own checked state to match.
                boolean isScreenShotEnabled = !getMyChartManagerOrNull().isScreenshotEnabledInternal();
                getMyChartManagerOrNull().setScreenshotEnabledInternal(getActivity(), isScreenShotEnabled);
                return true;
            }
        });

        // Custom Locale.
        final EditTextPreference localePreference = (EditTextPreference) findPreference(getString(R.string.wp_key_preferences_custom_locale));
        if (localePreference != null) {
            localePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    String localeString = null;
                    Locale locale = null;

                    if (newValue != null) {
                        localeString = newValue.toString();
                    }

                    // Text such as "en-US" splits into language "en" and country "US", while "fr"
                    // gives a language-only locale. Input with three or more parts, such as
                    // "zh-Hant-TW", leaves locale null, and so does empty text.
                    if (!StringUtils.isNullOrEmpty(localeString)) {
                        String[] localeArray = localeString.split("-");

                        if (localeArray.length == 2) {
                            locale = new Locale(localeArray[0], localeArray[1]);
                        } else if (localeArray.length == 1) {
                            locale = new Locale(localeArray[0]);
                        }
                    }

                    // Apply the locale override through the preference's context.
                    try {
                        // Both the language and the formatter overrides receive the same locale,
                        // including null when the text was empty or did not split into one or two
                        // parts.
                        MyChartManager.getMyChartManager().setLanguageLocaleOverrideInternal(preference.getContext(), locale);
                        MyChartManager.getMyChartManager().setFormatterLocaleOverrideInternal(preference.getContext(), locale);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning true lets the preference store the raw text even when the manager
                    // calls above threw.
                    return true;
                }
            });
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Keys are compared against string resources, so these resources must match the keys used
        // in the preferences XML.
        if (preference.getKey().equals(getString(R.string.wp_key_preferences_about))) {
            AboutFragment.newInstance(this).show(getFragmentManager(), ".preferences.WPPreferenceFragment.AboutFragment");
        } else if (preference.getKey().equals(getString(R.string.wp_key_preferences_tool_tip))) {
            ToolTipSettingsDialog.newInstance(getActivity()).show(getFragmentManager(), "tool tips");
        } else {
            // Any other dialog preference gets the default androidx dialog.
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Returns a MyChartManager object if one exists, otherwise returns null.
     *
     * @return A MyChartManager object.
     */
    private MyChartManager getMyChartManagerOrNull() {
        try {
            return MyChartManager.getMyChartManager();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
