/*
 * Keeps one Google Fit page token per data type in app preferences, under a key built from a
 * caller-supplied prefix and the type number, and also gives the current time cut down to the
 * minute as millisecond text. Saving and loading share the key format from pageTokenKey, so a
 * token saved for a type is found when that type is among the rows passed in.
 */
package epic.mychart.android.library.googlefit;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.AppPreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper for page tokens for health and fitness data.
 */
final class GoogleFitPageTokens {

    /**
     * Rows with a missing or empty stored token are left out, so an empty row array gives an empty
     * map.
     */
    static Map<Integer, String> loadPageTokens(String key, final int[] enabledPageRows) {
        Map<Integer, String> pageTokens = new HashMap<>();
        for (int row : enabledPageRows) {
            String pageToken = AppPreferences.getStringOrDefault(pageTokenKey(key, row), "");
            // An empty string is the same as no page token.
            if (!StringUtils.isNullOrEmpty(pageToken)) {
                pageTokens.put(row, pageToken);
            }
        }
        return pageTokens;
    }

    static void savePageToken(String key, int dataType, String pageToken) {
        AppPreferences.setString(pageTokenKey(key, dataType), pageToken);
    }

    static String getNormalizedTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // Zeroing seconds and milliseconds rounds down to the minute: 10:15:42.318 becomes
        // 10:15:00.000.
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
        return Long.toString(calendar.getTimeInMillis());
    }

    private static String pageTokenKey(String prefix, int dataType) {
        // For prefix "abc" and data type 3 this gives "abcPageToken3".
        return prefix + "PageToken" + dataType;
    }

}
