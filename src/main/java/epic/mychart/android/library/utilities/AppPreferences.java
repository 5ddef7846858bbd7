/*
 * Stores app settings in two SharedPreferences files: the default preferences file, read only
 * through getDefaultString, and a private "_sys" file that every other getter and setter uses.
 * initialize must run before any other accessor, because both static fields stay null until then.
 * Each write goes through its own editor and commit, so the value is saved before the method
 * returns. buildSessionKeyPrefix joins the branding key with the account ids from Session, and
 * clearTempDirectory deletes files from a WPTemp folder under the app's files directory.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import epic.mychart.android.library.general.BrandingStrings;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/// <summary>
/// Brief: Gets user preferences.
/// Summary: This class provides an API to get user preferences data.
/// To maintain encapsulation of user preferences data, only this class should be
/// used to get user preferences data.
/// </summary>
public final class AppPreferences {

    /**
     * Read only by getDefaultString.
     */
    private static SharedPreferences defaultPreferences;
    /**
     * The "_sys" file behind every other accessor in this class.
     */
    private static SharedPreferences sysPreferences;
    private static boolean initialized = false;

    /**
     * Only the first call binds the stores; later calls, even with another Context, change
     * nothing.
     */
    public static void initialize(Context c) {
        if (!initialized) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(c);
            sysPreferences = c.getSharedPreferences("_sys", Context.MODE_PRIVATE);
            initialized = true;
        }
    }

    public static boolean isInitialized() { return initialized; }

    public static Set<String> getStringSet(String key) {
        // The empty HashSet default makes a missing key come back as a new empty set.
        Set<String> set = sysPreferences.getStringSet(key, new HashSet<String>());
        // The caller gets a copy, so changing it does not touch the stored set; a stored set that
        // is not a HashSet gives an empty set.
        if (set instanceof HashSet) {
            return new HashSet<>(set);
        }
        else {
            return new HashSet<>();
        }
    }

    public static void setStringSet(String key, Set<String> set) {
        // commit returns whether the write succeeded, but that result is dropped here.
        sysPreferences.edit().putStringSet(key, set).commit();
    }

    public static boolean getBooleanPref(String prefKey) {
        return getBooleanOrDefault(prefKey, false);
    }

    public static boolean getBooleanOrDefault(String prefKey, boolean def) {
        return sysPreferences.getBoolean(prefKey, def);
    }

    /**
     * Returns "" when the key has no value.
     */
    public static String getDefaultString(String pref) {
        return defaultPreferences.getString(pref, "");
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sysPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = sysPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void removeSysKey(String key) {
        SharedPreferences.Editor editor = sysPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public static String getStringOrDefault(String key, String defaultVal) {
        return sysPreferences.getString(key, defaultVal);
    }

    public static void setLong(String key, long value) {
        SharedPreferences.Editor editor = sysPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLongOrDefault(String key, long defaultVal) {
        return sysPreferences.getLong(key, defaultVal);
    }

    /**
     * Each part ends with "^"; for example, branding key "B", user account "U" and no selected
     * patient give "B^U^^", since Session returns "" for a missing account.
     */
    public static String buildSessionKeyPrefix() {
        StringBuilder keyPrefixBuilder = new StringBuilder();
        // Branding
        keyPrefixBuilder.append(BrandingStrings.getCurrentKey()).append("^");
        // User Account
        keyPrefixBuilder.append(Session.getUserAccountId()).append("^");
        // Patient Account
        keyPrefixBuilder.append(Session.getCurrentAccountId()).append("^");

        return keyPrefixBuilder.toString();
    }

    // INT
    public static void setInt(String key, int value) {
        SharedPreferences.Editor editor = sysPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getIntOrDefault(String key, int defaultVal) {
        return sysPreferences.getInt(key, defaultVal);
    }

    /**
     * Works the same as removeSysKey.
     */
    public static void removeSysPreference(String key) {
        SharedPreferences.Editor editor = sysPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public static boolean containsSysKey(String key) {
        return sysPreferences.contains(key);
    }

    public static void clearPhonebookPreferences() {
        removeSysPreference("Preference_Phonebook_Inst");
        removeSysPreference("Preference_Phonebook_URL");
        removeSysPreference("Preference_Phonebook_XML");
    }

    /**
     * Returns null if the files directory is unavailable or WPTemp cannot be created.
     */
    private static File getTempDirectory(Context c) {
        File dir = c.getFilesDir();
        if (dir == null) { return null; }

        String path = dir.getAbsolutePath().concat("/WPTemp/");
        dir = new File(path);

        // mkdir creates only the last folder, which is enough because the files directory already
        // exists.
        if (!dir.exists() && !dir.mkdir()) {
            return null;
        }
        return dir;
    }

    public static void clearTempDirectory(Context c) {
        File dir = getTempDirectory(c);
        if (dir != null) {
            File[] files = dir.listFiles();
            // Deletes only the direct children, and each delete result is ignored.
            for (File f : files) {
                f.delete();
            }
        }
    }
}
