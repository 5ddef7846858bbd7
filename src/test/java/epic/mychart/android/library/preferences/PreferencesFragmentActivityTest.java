/*
 * Drives the settings screen to check two settings. The screenshot switch starts off with
 * FLAG_SECURE on the window. Turning it on clears the flag, sets the manager's screenshot state
 * and stores the choice; turning it off again restores the flag. A custom locale entered through
 * the change listener sets both the display locale and the formatter locale, which switches
 * temperature formatting from Fahrenheit to Celsius.
 */
package epic.mychart.android.library.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.UnitConversionUtil;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentActivityTest {

    @Test
    public void theSettingsAllowScreenshotsAndSetTheLanguageAndFormats() throws Exception {
        PreferencesFragmentActivity activity = Robolectric.buildActivity(PreferencesFragmentActivity.class).setup().get();
        // Idling lets the fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment sits in the platform content view and comes from the platform fragment
        // manager, not the AndroidX one.
        PreferencesFragment fragment = (PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // Screenshots start blocked; the switch allows them and the choice is kept.
        SwitchPreference screenshots = fragment.findPreference(activity.getString(R.string.wp_key_preferences_screenshots));
        assertFalse(screenshots.isChecked());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        screenshots.performClick();
        assertTrue(screenshots.isChecked());
        assertTrue(MyChartManager.getMyChartManager().isScreenshotEnabledInternal());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // The stored key is the package name followed by "#screenshot", read with false as the
        // default when it is missing.
        assertTrue(AppPreferences.getBooleanOrDefault(activity.getPackageName() + "#screenshot", false));
        screenshots.performClick();
        assertFalse(MyChartManager.getMyChartManager().isScreenshotEnabledInternal());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // A custom locale sets the language and the formats: temperatures are then shown in Celsius.
        assertEquals("98.6\u02daF", UnitConversionUtil.formatTemperature("98.6"));
        EditTextPreference locale = fragment.findPreference(activity.getString(R.string.wp_key_preferences_custom_locale));
        // callChangeListener runs the preference's listener directly; true means the value was
        // accepted.
        assertTrue(locale.callChangeListener("de-DE"));
        assertEquals(new Locale("de", "DE"), LocaleUtil.getCurrentLocale());
        assertEquals(new Locale("de", "DE"), LocaleUtil.getFormatterLocale());
        // Worked: 98.6 F converts to exactly 37 C and is shown without decimals. 99.5 F converts
        // to 37.5 C and is shown with the German decimal comma as 37,5.
        assertEquals("37\u02daC", UnitConversionUtil.formatTemperature("98.6"));
        assertEquals("37,5\u02daC", UnitConversionUtil.formatTemperature("99.5"));
    }
}
