/*
 * Static helpers for a server date and test-library notices. getServerDate parses a date only when
 * isServerDateAvailable reports true, and returns null otherwise.
 */
package epic.mychart.android.library.utilities;

import androidx.annotation.Nullable;

import java.util.Date;

@SuppressWarnings("unused")
public final class ExpirationInfo {

    @Nullable
    public static Date getServerDate() {
        return isServerDateAvailable()
                ? DateUtil.parse("", DateUtil.DateStyle.SERVER_DATE)
                : null;
    }

    public static boolean isServerDateAvailable() {
        String serverDate = "";
        return !isNullOrBlank(serverDate);
    }

    /**
     * Treats null, empty and whitespace-only text as blank by trimming its toString() form.
     */
    public static boolean isNullOrBlank(@Nullable CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /**
     * Builds the notice text around the version reported by BuildInfo.getVersion().
     */
    public static String getTestLibraryExpiringMessage() {
        return "This is a MyChart test library (version " + BuildInfo.getVersion() + "). It will expire on .";
    }

    public static String getTestLibraryExpiredMessage() {
        return "This is a MyChart test library (version " + BuildInfo.getVersion() + "). It expired on .";
    }
}
