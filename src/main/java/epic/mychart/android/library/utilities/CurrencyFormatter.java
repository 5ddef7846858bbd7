package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.Refreshable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuditEntry;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.idletimer.ChartCache;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServerListActivity;
import epic.mychart.android.library.springboard.CustomFeature;

/**
 * Formats amounts and numbers for display, and holds the small jobs that screens share: filling
 * text views, opening other apps, the keys of stored preferences, the session's state and logging
 * out.
 */
public final class CurrencyFormatter
{
    /**
     * The currency format of the user's locale, made on first use.
     */
    private static NumberFormat sCurrencyFormat;

    /**
     * The side of an attachment's thumbnail, in dp.
     */
    private static final int THUMBNAIL_SIZE_DP = 64;

    private CurrencyFormatter()
    {
    }

    //region Amounts and numbers

    /**
     * @return The amount in the user's currency format, such as $1,234.50, or an empty string for
     * null.
     */
    public static String format(BigDecimal amount)
    {
        if (amount == null)
        {
            return "";
        }
        // One format is shared until clearCache, so a locale change shows only after that.
        return getCurrencyFormat().format(amount);
    }

    /**
     * Formats an amount the server sent as text.
     *
     * @return The amount in the user's currency format, or the text as it is when it is not a
     * number.
     */
    public static String formatCurrencyString(String amount)
    {
        if (TextHelper.isNullOrEmpty(amount))
        {
            return "";
        }
        try
        {
            // Trimmed so " 12.5 " parses; BigDecimal keeps the decimal exact, so "0.10" shows as
            // $0.10.
            return format(new BigDecimal(amount.trim()));
        }
        catch (NumberFormatException e)
        {
            // The text comes back untrimmed, as the server sent it.
            return amount;
        }
    }

    /**
     * Formats the value with the number of decimals, with a point and no grouping, as the web
     * services read numbers: 1234.50.
     */
    public static String format(double value, int decimals)
    {
        // US symbols fix the point as separator in every locale: 1234.5 with 2 decimals gives
        // "1234.50". Rounding is half-even: 0.125 with 2 gives "0.12".
        DecimalFormat format = new DecimalFormat(decimalPattern(decimals), DecimalFormatSymbols.getInstance(Locale.US));
        format.setGroupingUsed(false);
        return format.format(value);
    }

    /**
     * Formats the value with the number of decimals in the user's locale: 1.234,50 in Germany.
     */
    public static String formatLocalized(Double value, int decimals)
    {
        NumberFormat format = NumberFormat.getNumberInstance(LocaleUtil.getFormatterLocale());
        // Negative decimals count as zero. A null value reaches format(Object), which throws
        // IllegalArgumentException.
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(value);
    }

    /**
     * Formats the value in the user's locale with exactly the number of decimals.
     */
    public static String formatNumberLong(Double value, int decimals)
    {
        return formatLocalized(value, decimals);
    }

    /**
     * Formats the value in the user's locale with at most the number of decimals, dropping
     * trailing zeros: 12.5 rather than 12.50.
     */
    public static String formatNumberShort(double value, int decimals)
    {
        NumberFormat format = NumberFormat.getNumberInstance(LocaleUtil.getFormatterLocale());
        // With no minimum, 12.50 with 2 decimals gives "12.5", and 12.0 gives "12".
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(value);
    }

    private static String decimalPattern(int decimals)
    {
        // The leading 0 keeps a zero before the point: 0.5 with 2 decimals gives "0.50". Zero or
        // negative decimals leave "0", a whole number; 3 gives "0.000".
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0)
        {
            pattern.append('.');
            for (int i = 0; i < decimals; i++)
            {
                pattern.append('0');
            }
        }
        return pattern.toString();
    }

    private static synchronized NumberFormat getCurrencyFormat()
    {
        // Synchronized, so the format is built once even when two threads ask first.
        if (sCurrencyFormat == null)
        {
            sCurrencyFormat = NumberFormat.getCurrencyInstance(LocaleUtil.getFormatterLocale());
        }
        return sCurrencyFormat;
    }

    /**
     * Drops the cached currency format, so the next amount is formatted for the locale in force
     * then.
     */
    public static synchronized void clearCache(Context context)
    {
        sCurrencyFormat = null;
    }

    //endregion

    //region Base64

    /**
     * @return The bytes of the Base64 text the web services send, or null for empty or bad text.
     */
    public static byte[] decodeBytes(String base64)
    {
        if (TextHelper.isNullOrEmpty(base64))
        {
            return null;
        }
        try
        {
            // DEFAULT decoding skips line breaks, so wrapped and one-line text both decode.
            return Base64.decode(base64, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * @return The Base64 text of the first bytes, on one line.
     */
    public static String toEncodedString(byte[] bytes, int length)
    {
        // Only the first length bytes are encoded: 3 bytes give 4 characters.
        return Base64.encodeToString(bytes, 0, length, Base64.NO_WRAP);
    }

    /**
     * @return The Base64 text of the first bytes of a buffer, for writing a stream in chunks.
     */
    public static String chunkToString(byte[] buffer, int length)
    {
        // Joined chunks decode as one only when every chunk but the last is a multiple of 3 bytes;
        // otherwise "=" padding lands inside the text.
        return Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP);
    }

    /**
     * @return The Base64 text of the bytes from the offset, for writing a byte array in chunks.
     */
    public static String chunkToString(byte[] bytes, int length, int offset)
    {
        // Length comes before offset here, the reverse of encodeToString's order.
        return Base64.encodeToString(bytes, offset, length, Base64.NO_WRAP);
    }

    //endregion

    //region Text views

    /**
     * Shows the text, or nothing for null.
     */
    public static void setText(TextView view, CharSequence text)
    {
        // Null shows as empty, which also clears the text a reused view had.
        view.setText(text == null ? "" : text);
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    public static void setTextOrHide(TextView view, CharSequence text)
    {
        // Empty text counts as none; GONE takes no space, and the old text stays in the hidden
        // view.
        if (TextHelper.isNullOrEmpty(text == null ? null : text.toString()))
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the text and the view when there is text; otherwise hides the view.
     *
     * @return Whether there was text to show.
     */
    public static boolean setTextIfNotEmpty(TextView view, String text)
    {
        // Worked out from the text itself, not from the view's state afterwards.
        boolean hasText = !TextHelper.isNullOrEmpty(text);
        setTextOrHide(view, text);
        return hasText;
    }

    /**
     * Shows the labeled text, such as "Rx #: 123", when the value is there; otherwise hides the
     * view.
     */
    public static void setLabeledText(TextView view, String value, String labeledText)
    {
        // Only the value decides; a null labeledText also hides the view.
        setTextOrHide(view, TextHelper.isNullOrEmpty(value) ? null : labeledText);
    }

    /**
     * Shows the instructions in the view and shows their card, or hides the card when there are
     * none.
     */
    public static void setInstructionsText(View card, TextView view, String instructions)
    {
        if (TextHelper.isNullOrEmpty(instructions))
        {
            card.setVisibility(View.GONE);
        }
        else
        {
            view.setText(instructions);
            card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return The parts of the text between the separators; empty for empty text.
     */
    public static List<String> splitToList(String text, char separator)
    {
        List<String> parts = new ArrayList<>();
        if (TextHelper.isNullOrEmpty(text))
        {
            return parts;
        }
        int start = 0;
        // Empty parts are kept: "a,,b" gives "a", "", "b"; "a," gives "a", ""; text without the
        // separator gives itself.
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == separator)
            {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    //endregion

    //region Patients

    /**
     * @return Whether the access is to another person's record, not the user's own.
     */
    public static boolean isProxy(PatientAccess access)
    {
        // A null access counts as the user's own.
        return access != null && Session.isProxyIndex(access.getIndex());
    }

    /**
     * @return The service areas the patient's record may be seen in, as a list.
     */
    public static String formatAllowedServiceAreas(Context context, PatientAccess access)
    {
        // The access must not be null.
        return TextHelper.joinWithListSeparator(context, access.getAllowedServiceAreas());
    }

    /**
     * @return The text saying which parts of the patient's record the user may not see, with the
     * patient's nickname; empty when there is no such limit.
     */
    public static String getRefusalText(Context context, PatientAccess access)
    {
        return PatientNames.getRefusalText(context, access, true);
    }

    /**
     * Gives each patient without a stored portrait color the next one of the colors, in turn.
     *
     * @param accesses   The patients.
     * @param colorCount The number of portrait colors.
     */
    public static void assignPortraitColors(List<PatientAccess> accesses, int colorCount)
    {
        if (accesses == null || colorCount <= 0)
        {
            return;
        }
        // The color follows the list position: with 5 colors the patient at 7 gets 2. A stored
        // color is kept, so a patient keeps its color when the order changes.
        for (int i = 0; i < accesses.size(); i++)
        {
            String colorKey = buildColorKey(accesses.get(i).getAccountId());
            // -1 marks "no color stored", as stored colors run from 0 to colorCount - 1.
            if (AppPreferences.getIntOrDefault(colorKey, -1) < 0)
            {
                AppPreferences.setInt(colorKey, i % colorCount);
            }
        }
    }

    //endregion

    //region Preference keys

    public static String buildColorKey(String name)
    {
        // The prefix and "^" make the stored key; changing either leaves values under the old key
        // unread.
        return "portraitcolor^" + name;
    }

    public static String buildPhotoKey(String storageKey)
    {
        return "portraitphoto^" + storageKey;
    }

    public static String buildStringKey(String storageKeyRoot)
    {
        return "storedstring^" + storageKeyRoot;
    }

    /**
     * @return The key of whether arrival notifications are on for the user account.
     */
    public static String getGeofenceEnabledKey(String userAccountId)
    {
        // Kept per user account; the opt-in below is one for the device.
        return "geofenceenabled^" + userAccountId;
    }

    /**
     * @return The key of whether the user has agreed to arrival notifications on this device.
     */
    public static String getGeofenceOptInKey()
    {
        return "geofenceoptin";
    }

    /**
     * @return The key of whether the device has been set up for the current organization and user.
     */
    public static String getInitialSetupKey()
    {
        // The session prefix ties the flag to the current organization and user.
        return AppPreferences.buildSessionKeyPrefix() + "initialsetup";
    }

    /**
     * @return The key of whether the introduction to switching organizations has been shown.
     */
    public static String getSwitchOrganizationsOnboardingKey()
    {
        return "switchorganizationsonboarding";
    }

    //endregion

    //region Session

    /**
     * @return Whether a user is logged in: there is a user and an authentication ticket.
     */
    public static boolean isLoggedIn()
    {
        // Both are needed; a user without a ticket is not logged in.
        return Session.getUser() != null && !TextHelper.isNullOrEmpty(Session.getTicket());
    }

    /**
     * @return Whether a login token for the web pages can be asked for, which needs a logged-in
     * user.
     */
    public static boolean canRequestLoginToken()
    {
        return isLoggedIn();
    }

    /**
     * @return Whether a pending deep link should open straight from the splash screen, which needs
     * a logged-in user.
     */
    public static boolean shouldLaunchDeepLinkFromSplash()
    {
        return DeepLinkManager.isDeepLinkAvailable() && isLoggedIn();
    }

    /**
     * @return Whether the organization's branding colors are there to paint a custom action bar.
     */
    public static boolean shouldShowCustomActionBar()
    {
        return Session.getServerColors() != null;
    }

    /**
     * @return Whether a custom server address may not be set, which only apps built for testing
     * allow.
     */
    public static boolean isCustomUrlDisabled()
    {
        // Always the opposite of isServerErrorToastEnabled.
        return !MyChartManager.isSelfSubmittedApp();
    }

    /**
     * @return Whether background server errors are shown as toasts, which only apps built for
     * testing do.
     */
    public static boolean isServerErrorToastEnabled()
    {
        return MyChartManager.isSelfSubmittedApp();
    }

    /**
     * Keeps the screen out of screenshots and the recent apps view unless screenshots are allowed.
     */
    public static void setScreenshotAllowed(Activity activity, boolean allowed)
    {
        if (allowed)
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        else
        {
            // FLAG_SECURE blocks screenshots and blanks this window in the recent apps view.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * @return Whether the activity is being recreated from saved state.
     */
    public static boolean isRestoringFromBundle(Bundle savedInstanceState, Activity activity)
    {
        // A finishing activity with a bundle counts as not restoring.
        return savedInstanceState != null && !activity.isFinishing();
    }

    /**
     * Adds the entry to the session's audit log, which is sent to the server.
     */
    public static void recordAudit(AuditEntry entry)
    {
        // Without an audit log the entry is dropped and nothing is reported.
        if (Session.getAuditLog() != null)
        {
            Session.getAuditLog().addEntry(entry);
        }
    }

    /**
     * Records in the audit log that the user saved a file.
     *
     * @param fileId The id of the file.
     */
    public static void recordDownload(String fileId)
    {
        recordAudit(new AuditEntry(AuditEntry.AuditType.DownloadCCD, AuditEntry.AuditAction.Get, "Downloaded file " + fileId));
    }

    /**
     * Records in the audit log that the user logged out.
     */
    public static void trackLogout()
    {
        recordAudit(new AuditEntry(AuditEntry.AuditType.Logout, AuditEntry.AuditAction.Put, "Logout"));
    }

    /**
     * Ends the session on the device: the timers stop and the session's data is dropped.
     */
    public static void clearState()
    {
        IdleTimerManager.stopTimer();
        ChartCache.stopTimer();
        Session.clear();
    }

    /**
     * Logs the user out on the device, and removes the notifications about the user's records.
     */
    public static void logoutUser(Activity activity)
    {
        clearState();
        // Removes every notification this app has posted, not only those about records.
        NotificationManagerCompat.from(activity).cancelAll();
    }

    /**
     * Starts logging out.
     *
     * @param fromIdleTimeout Whether the user is logged out for being idle.
     * @param isSwitchAccount Whether the user then picks another organization.
     */
    public static void logout(Activity activity, boolean fromIdleTimeout, boolean isSwitchAccount)
    {
        activity.startActivity(LogoutActivity.createIntent(activity, fromIdleTimeout, isSwitchAccount));
    }

    /**
     * Opens the screen that follows a logout: the app's idle timeout screen, the organization
     * list, or the app's start.
     */
    public static void navigateToLogin(Activity activity, boolean fromIdleTimeout, boolean toServerSelection)
    {
        Intent intent;
        Class<? extends Activity> idleClass = MyChartManager.getIdleTimeoutActivityClassInternal();
        // The default idle screen, the sign-in, needs the organizations, which the app's start loads.
        if (fromIdleTimeout && idleClass != null && idleClass != LoginActivity.class)
        {
            // A custom idle screen opens only when it is not the sign-in screen.
            intent = new Intent(activity, idleClass);
        }
        else if (toServerSelection)
        {
            intent = new Intent(activity, WebServerListActivity.class);
        }
        else
        {
            intent = MyChartManager.getLaunchIntent(activity);
        }
        // Only the launch intent can be null; then nothing opens.
        if (intent == null)
        {
            return;
        }
        // CLEAR_TASK drops every screen of the old session, so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * @return The User-Agent of the app's web service requests: the app, its version and the
     * device.
     */
    public static String getUserAgent()
    {
        // For example "<app id>/10.4.2 (Android 13; <model>)"; the version is "0" before setup.
        return MyChartManager.getAppId() + "/" + BuildInfo.getVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    //endregion

    //region Other apps

    /**
     * @return The intent that opens the app, at the class when one is given, or null when the app
     * is not installed.
     */
    public static Intent getAppLaunchIntent(Context context, String packageName, String className)
    {
        if (TextHelper.isNullOrEmpty(packageName))
        {
            return null;
        }
        if (!TextHelper.isNullOrEmpty(className))
        {
            // Built without checking that the app is installed; a missing app shows up as
            // ActivityNotFoundException when started.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(packageName, className));
            return intent;
        }
        // Null when the package is not installed or has no launcher screen.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * @return The intent that shows the app in the Play Store, with where the link came from as
     * the referrer.
     */
    public static Intent createPlayStoreIntent(Context context, String packageName, String referrer)
    {
        // appendQueryParameter encodes the id and referrer.
        Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
        if (!TextHelper.isNullOrEmpty(referrer))
        {
            uri.appendQueryParameter("referrer", referrer);
        }
        return new Intent(Intent.ACTION_VIEW, uri.build());
    }

    /**
     * Opens a feature in this app or another one.
     */
    public static void launchFeatureIntent(Activity activity, Intent intent, String featureName, boolean finishActivity,
                                           int requestCode, CustomFeature.FeatureType featureType)
    {
        launchFeatureIntent(activity, intent, featureName, finishActivity, requestCode, featureType, false);
    }

    /**
     * Opens a feature in this app or another one.
     *
     * @param featureName     The feature's name, for the log.
     * @param finishActivity  Whether the calling screen closes once the feature is open.
     * @param requestCode     The request code the result comes back with.
     * @param featureType     What kind of feature it is; another app opens in its own task.
     * @param waitsForResult  Whether the caller waits for the feature's result, such as a saved
     *                        file.
     */
    public static void launchFeatureIntent(Activity activity, Intent intent, String featureName, boolean finishActivity,
                                           int requestCode, CustomFeature.FeatureType featureType, boolean waitsForResult)
    {
        if (intent == null)
        {
            Toast.makeText(activity, R.string.wp_deeplink_notsupported, Toast.LENGTH_SHORT).show();
            return;
        }
        // Not when a result is awaited: an activity started in a new task for a result cancels at
        // once.
        if (featureType == CustomFeature.FeatureType.APP && !waitsForResult)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            // A negative request code starts the intent without a result, even when one is
            // awaited.
            if (waitsForResult && requestCode >= 0)
            {
                activity.startActivityForResult(intent, requestCode);
            }
            else
            {
                activity.startActivity(intent);
            }
        }
        catch (ActivityNotFoundException e)
        {
            DebugLogger.getInstance().log("No activity opens " + featureName + ": " + e);
            Toast.makeText(activity, R.string.wp_deeplink_notsupported, Toast.LENGTH_SHORT).show();
            // The caller stays open and is not refreshed.
            return;
        }
        // A screen that only hands over, such as the FDI launcher, closes once the user comes back.
        if (activity instanceof Refreshable)
        {
            ((Refreshable) activity).refresh();
        }
        // Finishing comes after the start, so the feature opens from this screen's task.
        if (finishActivity)
        {
            activity.finish();
        }
    }

    /**
     * Opens the dialer with the number.
     */
    public static void dialPhone(Activity activity, String phoneNumber)
    {
        if (TextHelper.isNullOrEmpty(phoneNumber))
        {
            return;
        }
        // Uri.encode escapes "+", "#" and spaces, so they stay part of the number.
        startOrTell(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber))), null);
    }

    /**
     * Opens a maps app at the address.
     *
     * @param purpose What the map is opened for, for the log.
     * @param anchor  The view that was tapped, which tells the user when no app can open it.
     */
    public static void openMap(Activity activity, String address, String purpose, View anchor)
    {
        openMap(activity, address, purpose, anchor, null, null);
    }

    /**
     * Opens a maps app at the coordinates when they are known, else at the address.
     */
    public static void openMap(Activity activity, String address, String purpose, View anchor, Double latitude, Double longitude)
    {
        Uri uri;
        if (latitude != null && longitude != null)
        {
            // The address is the pin's label: "lat,long(address)".
            String query = latitude + "," + longitude + (TextHelper.isNullOrEmpty(address) ? "" : "(" + address + ")");
            uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(query));
        }
        else if (!TextHelper.isNullOrEmpty(address))
        {
            // 0,0 with a query asks the maps app to search for the address.
            uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        }
        else
        {
            return;
        }
        DebugLogger.getInstance().log("Opening a map " + purpose);
        startOrTell(activity, new Intent(Intent.ACTION_VIEW, uri), anchor);
    }

    /**
     * Opens the address in the browser or the app that handles it.
     *
     * @param purpose What it is opened for, for the log.
     * @param title   The name of what is opened, for the log.
     */
    public static void openExternal(Activity activity, String url, String purpose, String title)
    {
        if (TextHelper.isNullOrEmpty(url))
        {
            return;
        }
        DebugLogger.getInstance().log("Opening " + title + " " + purpose);
        startOrTell(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null);
    }

    private static void startOrTell(Activity activity, Intent intent, View anchor)
    {
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // The toast uses the tapped view's context when there is one.
            Toast.makeText(anchor != null ? anchor.getContext() : activity, R.string.wp_deeplink_notsupported, Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Images

    /**
     * @return The image at the URI, or null when it cannot be read.
     */
    public static Bitmap loadBitmap(Context context, Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        InputStream input = null;
        try
        {
            input = context.getContentResolver().openInputStream(uri);
            // openInputStream may give null, and decodeStream gives null for data that is not an
            // image.
            return input == null ? null : BitmapFactory.decodeStream(input);
        }
        catch (IOException | SecurityException e)
        {
            // SecurityException covers a URI whose read permission is gone.
            return null;
        }
        finally
        {
            // Closes the stream on every path, including when opening failed.
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * @return A small image of the picture file, or null when it cannot be read.
     */
    public static Bitmap loadImageThumbnail(Context context, String path)
    {
        if (TextHelper.isNullOrEmpty(path))
        {
            return null;
        }
        // 64 dp at density 2.0 is 128 px; the cast truncates, so 1.5 gives 96.
        int size = (int)(THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);
        // A file that does not decode gives null, which extractThumbnail passes back as null.
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), size, size);
    }

    /**
     * @return A small image of the video file's first frame, or null when it cannot be read.
     */
    public static Bitmap loadVideoThumbnail(String path)
    {
        if (TextHelper.isNullOrEmpty(path))
        {
            return null;
        }
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * @return The URI of the file, or null for no path.
     */
    public static Uri getFileUri(String path)
    {
        return TextHelper.isNullOrEmpty(path) ? null : Uri.fromFile(new File(path));
    }

    //endregion
}
