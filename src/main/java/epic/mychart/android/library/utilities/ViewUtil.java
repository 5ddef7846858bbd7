package epic.mychart.android.library.utilities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.CharacterStyle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.customobjects.CircularAvatarDrawable;
import epic.mychart.android.library.general.BrandingTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A utility class for specifically dealing with views in an application.
 */

public final class ViewUtil {

    /**
     * Creates an anti-aliased {@link Paint} object.
     * @param context The context.
     * @param colorResId The id of color resource.
     * @return An anti-aliased paint object.
     */
    public static Paint createAntiAliasPaint(final Context context, int colorResId) {
        // The color is resolved through ContextCompat, so colorResId must be a color resource id,
        // not a packed ARGB value.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(context, colorResId));
        return paint;
    }

    /**
     * Creates an anti-aliased {@link TextPaint} object with style.
     * @param context The context.
     * @param styleResId The id of the style resource.
     * @return An anitaliased paint object.
     */
    public static TextPaint createTextPaint(final Context context, int styleResId) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // The indices 0, 1 and 2 used below follow the order of this attribute array; reorder them
        // together or the wrong attribute is read.
        final TypedArray ta = context.obtainStyledAttributes(styleResId,
                new int[] { android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor });
        // A style without textSize yields a size of 0, so nothing visible is drawn.
        textPaint.setTextSize(ta.getDimensionPixelSize(0, 0));
        // textStyle is a bit set (bold, italic), passed straight to Typeface.create; a missing
        // value gives the normal style.
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, ta.getInt(1, 0)));
        textPaint.setColor(ta.getColor(2, Color.BLACK));

        return textPaint;
    }

    /**
     * Returns the icon of the app that the user has specified as the default app for the intent. If there is none,
     * returns the icon of the app with the highest preferred order, or else the one with the highest priority.
     * @param packageManager The package manager used to query the activities.
     * @param queryIntent The intent to resolve.
     * @return The icon of the selected app, or null if no app was found.
     * @see PackageManager#queryIntentActivities(Intent, int)
     * @see PackageManager#getApplicationIcon(android.content.pm.ApplicationInfo)
     */
    public static Drawable getPreferredAppIcon(PackageManager packageManager, Intent queryIntent) {
        // An empty result leaves every index at -1, so the method returns null.
        List<ResolveInfo> resolves = packageManager.queryIntentActivities(queryIntent, PackageManager.GET_ACTIVITIES);

        // Find the user's default if possible, and if not, highest-priority app.
        int highestPriorityIndex = -1, highestPreferredIndex = -1, highestPriorityDefaultIndex = -1,
                highestPreferredScore = Integer.MIN_VALUE, highestPriorityScore = Integer.MIN_VALUE,
                i = 0;
        ResolveInfo rslv;
        // i must advance for every entry, including skipped ones, so that it stays a valid index
        // into resolves.
        for (ResolveInfo resolve : resolves) {
            // Entries without application info are ignored because the icon is looked up from
            // applicationInfo at the end.
            if (resolve.activityInfo != null && resolve.activityInfo.applicationInfo != null) {
                // The first default entry wins at once; later entries are not examined.
                if (resolve.isDefault) {
                    highestPriorityDefaultIndex = i;
                    break;
                }
                // The priority branch runs only when preferredOrder did not improve, so an entry
                // that sets a new preferred score never updates the priority score.
                if (resolve.preferredOrder > highestPreferredScore) {
                    highestPreferredScore = resolve.preferredOrder;
                    highestPreferredIndex = i;
                }
                else if (resolve.priority > highestPriorityScore) {
                    highestPriorityScore = resolve.priority;
                    highestPriorityIndex = i;
                }
            }
            i++;
        }

        // Precedence is default, then highest preferredOrder, then highest priority.
        if (highestPriorityDefaultIndex >= 0) {
            rslv = resolves.get(highestPriorityDefaultIndex);
        } else if (highestPreferredIndex >= 0) {
            rslv = resolves.get(highestPreferredIndex);
        } else if (highestPriorityIndex >= 0) {
            rslv = resolves.get(highestPriorityIndex);
        } else {
            rslv = null;
        }

        return rslv != null ? packageManager.getApplicationIcon(rslv.activityInfo.applicationInfo) : null;
    }

    /**
     * Converts a dp value to pixels.
     * @param context The context.
     * @param dpValue The dp value.
     * @return The dp value as pixels.
     */
    public static float dpToPx(final Context context, float dpValue) {
        if (context != null) {
            // For example, 16 dp on a density of 3.0 gives 48 px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());

        } else {
            // Use a default value if we don't have a context.  Assume screen density is about 2.0.
            return dpValue * 2;
        }
    }

    /**
     * Using a simple heuristic based on the perceived brightness of the color, returns white or black, whichever
     * provides more contrast to the given color.
     *
     * @param color The color to get the contrast of.
     * @return White (#FFFFFFFF) or black (#FF000000), whichever has more contrast to the given color.
     */
    public static int getContrastingTextColor(int color) {
        // Weighted luminance on the 0 to 255 scale; for example pure yellow (255, 255, 0) gives
        // about 226, above 128, so black text is chosen. Alpha is ignored.
        return (((Color.red(color) * 0.299) + ((Color.green(color) * 0.587) + (Color.blue(color) * 0.114))) > 128) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Creates an avatar for a particular person using their name and photo. Displays their photo if possible, and a
     * letter representation of their first name if not.
     * @param context Context to use for this creation.
     * @param person The person to create the avatar for.
     * @return An avatar drawable, configured to represent that person.
     * @see CircularAvatarDrawable
     */
    public static CircularAvatarDrawable createPersonAvatar(Context context, IWPPerson person) {
        Bitmap image = person.getPhoto(context, true);
        int avatarColor = person.getColor(context);

        // The nickname must be non-empty whenever the person has no photo, because createAvatar
        // then reads its first character.
        return createAvatar(context, image, avatarColor, person.getNickname());
    }

    /**
     * Create an avatar drawable that displays an image (if one can be found) or the first letter of the patient. The
     * colors of the circle container are derived from the patient.
     * @param context The application or activity context.
     * @param patient The patient to use.
     * @return An avatar drawable.
     */
    public static CircularAvatarDrawable createPatientAvatar(Context context, IWPPatient patient) {
        // The photo is looked up by the patient's index in the session, so a patient not in the
        // session list may get no photo.
        Bitmap image = Session.getPhoto(context, Session.indexOfPatient(patient));
        int portraitColor = patient.getColor(context);

        return createAvatar(context, image, portraitColor, patient.getNickname());
    }

    /**
     * Create an avatar drawable that displays an image (if one is given) or the first letter of the Epic person.
     * The colors of the circle container can be specified.
     * @param context The application or activity context.
     * @param thumbnail A thumbnail image for the drawable. May be null.
     * @param backgroundColor The background color for the drawable.
     * @param name The name of the person.
     * @return An avatar drawable.
     */
    public static CircularAvatarDrawable createAvatar(Context context, Bitmap thumbnail, int backgroundColor, CharSequence name) {
        Bitmap image = thumbnail;

        // Create the avatar drawable.
        CircularAvatarDrawable drawable = new CircularAvatarDrawable(context, backgroundColor, backgroundColor);

        // A thumbnail takes precedence over the letter; name is read only when there is no image.
        if (image != null) {
            drawable.setThumbnail(image);
        } else {
            // Create a letter placeholder based on the person's first name.
            drawable.setLetter(name.charAt(0));
        }

        return drawable;
    }

    /**
     * creates an avatar bitmap that displays an image if it is not null, or the first letter of the person.
     * The colors of the circle container can be specified.
     *
     * @param context The application or activity context.
     * @param image The bitmap image to create the avatar for.  ONLY SET THIS OR NAME, NOT BOTH.
     * @param backgroundColor The background color for the drawable.
     * @param name The name of the person.  ONLY SET THIS OR IMAGE, NOT BOTH.
     * @param size The dimension of the avatar.
     * @return An avatar bitmap.
     */
    public static Bitmap createAvatarBitmap(
            Context context,
            Bitmap image,
            int backgroundColor,
            CharSequence name,
            int size){
        // size must be positive or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // default text drawing variables for name/letter
        final int letterLightColor = 0xEEFFFFFF;
        Rect textBounds = new Rect();

        Canvas canvas = new Canvas(bitmap);
        // The background fills the whole square; any circular clipping is left to whatever
        // displays the bitmap.
        canvas.drawColor(backgroundColor);
        // When both image and name are null or empty, only the background color is drawn.
        if(image != null){
            RectF dstRect = new RectF(0, 0, size, size);

            // crop the bitmap so we can draw it as a square in the circle
            int shorterSide = Math.min(image.getWidth(), image.getHeight());
            // Centers a square crop; for a 200x100 image the shorter side is 100, so left is 50
            // and the source rect is (50, 0, 150, 100).
            int left = (image.getWidth() - shorterSide)/2;
            int top = (image.getHeight() - shorterSide)/2;
            canvas.drawBitmap(image,
                new Rect(left, top, image.getWidth() - left, image.getHeight() - top),
                dstRect, null);
        } else if(!StringUtils.isNullOrEmpty(name)){
            Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            txtPaint.setTextAlign(Paint.Align.CENTER);
            txtPaint.setColor(letterLightColor);
            // The letter is half the avatar height; for a 96 px avatar the text size is 48.
            txtPaint.setTextSize(bitmap.getHeight() / 2);

            String letter = name.charAt(0) + "";

            // This gets the height of the text.
            txtPaint.getTextBounds(letter, 0, 1, textBounds);
            int textHeight = textBounds.height();

            // drawText takes a baseline, so adding half the glyph height moves the letter's visual
            // center to the bitmap center.
            canvas.drawText(letter, 0, 1, bitmap.getWidth() / 2, (bitmap.getHeight() / 2) + (textHeight / 2f), txtPaint);
        }

        return bitmap;
    }

    /**
     * Formats a string (using Android String.format) but applies the resulting formatting to the arguments embedded in
     * the string at the indices given. For example, if we had the following format string:
     * <code>Marvel movies are %1$s and DC movies are %2$s</code>
     * and passed in <code>awesome</code> and <code>lame</code> as the format arguments, as well as
     * <code>new UnderlineSpan()</code> at index 0, this method would produce:
     * <code>Marvel movies are <u>awesome</u> and DC movies are lame</code>
     *
     * Provided Spannables are guaranteed to applied to the text in the resulting string, but they are not guaranteed to
     * appear on exactly what is passed in as the format argument. Alignment is not guaranteed. For example, if
     * you apply an alignment to one of the elements in the format, it might actually apply to the surrounding text.
     *
     * @param context The context.
     * @param args The arguments that should appear in the String format.
     * @param resId The resource id of the format.
     * @param stylesPerArg The styles that should be applied to each index of each arg. The first array refers to index of
     *                     the arg it will be applied to, and any array values at that index refer to the style elements
     *                     to apply to that specific offset.
     * @return A Spannable representing the result of a formatted string.
     */
    public static CharSequence formatWithStyledArgs(Context context, String[] args, int resId, CharacterStyle[][] stylesPerArg) {
        final int ARG_LEN = args.length;
        final char[] flags = new char[ARG_LEN];
        final String[] flaggedArgs = new String[ARG_LEN];
        for(int i = 0; i < ARG_LEN; i++) {
            String arg = args[i];
            // Null or empty args keep a flag of 0 and a null formatted value, and applyStyleSpans
            // skips them when no 0 character is present.
            if(!TextHelper.isNullOrEmpty(arg)) {
                flags[i] = (char)(i + 1);
                flaggedArgs[i] = (Character.toString(flags[i]) + arg + Character.toString(flags[i]));
            }
        }

        // The marker characters are control codes that are assumed not to occur in the format
        // string itself; a collision would misplace the spans.
        return applyStyleSpans(flags, context.getString(resId, (Object[]) flaggedArgs), stylesPerArg);
    }

    /**
     * Formats the string by keeping track of flags and regenerating a Spannable by applying the spans to the indices
     * contained by the flags.
     *
     * @param flags The flags used to signify arguments.
     * @param formattedString The string to remove the flags from.
     * @param stylesPerArg The styles that should be applied to each index of each arg. The first array refers to index of
     *                     the arg it will be applied to, and any array values at that index refer to the style elements
     *                     to apply to that specific offset.
     * @return A SpannableStringBuilder representing the result of a formatted string, free from any flags.
     */
    public static CharSequence applyStyleSpans(char[] flags, CharSequence formattedString,
                                               CharacterStyle[][] stylesPerArg) {
        final int ARG_LEN = flags.length;
        SpannableStringBuilder builder = new SpannableStringBuilder(formattedString);
        String flaggedStringAsString = formattedString.toString();
        ArrayList<Pair<Integer, Integer>> argIndices = new ArrayList<>(ARG_LEN);
        for (int i = 0; i < ARG_LEN; i++) {
            char flag = flags[i];
            // The span first covers the opening marker through the text before the closing marker;
            // removing the markers afterwards lets the span shift onto the argument text.
            int start = flaggedStringAsString.indexOf(flag);
            int end = flaggedStringAsString.indexOf(flag, start + 1);
            // An argument absent from the format string, or whose markers are not both present,
            // gets no span and is not deleted.
            if (start >= 0 && end >= 0) {
                argIndices.add(new Pair<>(start, end));

                // Now apply the span.
                if (stylesPerArg != null && i < stylesPerArg.length && stylesPerArg[i] != null) {
                    for (CharacterStyle span: stylesPerArg[i]) {
                        // The same span instance is reused as given; setting one object at two
                        // places moves it rather than copying it.
                        builder.setSpan(span, start, end, 0);
                    }
                }
            }
        }

        // Now we need to sort this list. We can sort descending based on the second number so we can delete them all
        // in the order we find them.
        Collections.sort(argIndices, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
                return comparePairs(lhs, rhs);
            }

            public int comparePairs(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
                if (lhs.equals(rhs)) {
                    return 0;
                }

                // Sorting by end marker descending means each deletion happens to the right of all
                // remaining markers, so their stored offsets stay valid.
                return lhs.second > rhs.second ? -1 : 1;
            }
        });

        for (Pair<Integer, Integer> argBounds : argIndices) {
            // The closing marker is deleted before the opening one so the opening index is not
            // shifted.
            builder.delete(argBounds.second, argBounds.second + 1);
            builder.delete(argBounds.first, argBounds.first + 1);
        }

        return builder;
    }

    /**
     * Get a default portrait color. This will be selected from the array resource colors represented by your style with
     * name: <code>Branding_PortraitColors</code>.
     * @param context The context.
     * @return A color defined by your app.
     * @see #getBrandColor(Context, int) to select a brand color based on its index.
     */
    public static int getDefaultColor(Context context) {
        return getColorForName(context, Session.getCurrentAccountId());
    }

    public static int getBrandColor(Context context, int index) {
        return getColorForName(context, Session.getAccountIdForIndex(index));
    }

    public static int getColorForName(Context context, String name) {
        int color = findOrAssignColor(context, name);
        // Stored values without an alpha byte are portrait color indices; values with full alpha,
        // as written by storeColor, are actual colors.
        if ((color & 0xFF000000) != Color.BLACK) {
            // This is a color index, so find that color.
            color = getPortraitColor(context, color);
        }

        // Make sure we have a full alpha level now. If we don't, something is not correct.
        return color | 0xFF000000;
    }

    /**
     * Find which portrait color index is defined at a certain color value.
     * @param context The context.
     * @param color The color that was found in the portrait colors list. If it cannot be found, then 0 is returned.
     * @return An index in the portrait colors array, or 0 if color is not found.
     */
    public static int findColorIndex(Context context, int color) {
        int colorIndex = 0;
        TypedArray portraitColors = getPortraitColors(context);
        for (int i = 0; i < portraitColors.length(); i++) {
            // Resource colors are compared with alpha forced to full, so color must also carry
            // full alpha to match.
            if ((portraitColors.getColor(i, Color.TRANSPARENT) | 0xFF000000) == color) {
                colorIndex = i;
                break;
            }
        }

        return colorIndex;
    }

    /**
     * Find the color value stored for a name. If no color is stored yet, portrait colors are assigned and the stored
     * value is read again.
     * @param context The context.
     * @param name The name_root of the patient.
     * @return The stored color or color index. Returns 0 if none could be found after assigning colors.
     */
    private static int findOrAssignColor(Context context, String name) {
        String colorKey = CurrencyFormatter.buildColorKey(name);

        // First search for an existing color, if none are found, assign colors and look again.
        int color = AppPreferences.getIntOrDefault(colorKey, -1);
        if (color < 0) {
            CurrencyFormatter.assignPortraitColors(Session.getPatientAccessList(), getPortraitColors(context).length());
            color = AppPreferences.getIntOrDefault(colorKey, 0);
        }
        return color;
    }

    /**
     * Get a portrait color at the given index. If you supply an index that is larger than the number of existing
     * portrait colors, this will automatically loop using modulus to find the right index.
     * @param context The context.
     * @param index The index to search for.
     * @return An int in the form <code>#AARRGGBB</code> representing a color.
     */
    public static int getPortraitColor(Context context, int index) {
        TypedArray portraitColors = getPortraitColors(context);
        // Wraps large indices; with 8 colors, index 10 maps to 2. A negative index would stay
        // negative here.
        int safeIndex = index % portraitColors.length();
        return portraitColors.getColor(safeIndex, 0);
    }

    /**
     * Reads the array defined by the resource name value <code>Branding_PortraitColors</code>.
     * @param context The context.
     * @return An array of colors defined by the application style. These colors will be ints in the form
     * <code>#AARRGGBB</code>.
     */
    public static TypedArray getPortraitColors( final Context context) {
        TypedArray portraitColors = context.getResources().obtainTypedArray(R.array.Branding_PortraitColors);
        // An empty array would make the modulus in getPortraitColor divide by zero, so it is
        // rejected up front.
        if (portraitColors.length() == 0) {
            throw new AssertionError("You must specify colors in Branding_PortraitColors.");
        }

        return portraitColors;
    }

    public static float getDimensionValue(Context context, int resId) {
        TypedValue value = UiUtil.resolveAttribute(context, resId);

        switch (value.type) {
            case TypedValue.TYPE_ATTRIBUTE:
                // Attributes that point at other attributes are followed recursively until a
                // dimension is reached.
                return getDimensionValue(context, value.resourceId);

            case TypedValue.TYPE_DIMENSION:
                return context.getResources().getDimension(value.resourceId);

            default:
                // Any unresolved or non-dimension value yields 0.
                return 0;
        }
    }

    /**
     * Associate the URI for a patient with a storage key
     *
     * @return false if the storage key is null or empty.  True if we successfully associated it
     */
    public static boolean storeUri(Uri uri, String storageKey, int accountIndex) {
        if(TextHelper.isNullOrEmpty(storageKey)) {
            return false;
        } else {
            // The URI is saved both in preferences and in the session, and the cached photo is
            // reset so the new one is loaded.
            AppPreferences.setString(CurrencyFormatter.buildPhotoKey(storageKey), uri.toString());
            Session.setPhotoUri(accountIndex, uri);

            Session.getPatientAccess(accountIndex).clearPhotoCache();

            return true;
        }
    }

    /**
     * Clear a stored Uri based on the given storage key and account index
     *
     * @return true if we successfully cleared the value, false otherwise
     */
    public static boolean clearStoredValue(String storageKey, int patientIndex) {
        if(TextHelper.isNullOrEmpty(storageKey)) {
            return false;
        } else {
            AppPreferences.removeSysPreference(CurrencyFormatter.buildPhotoKey(storageKey));

            Session.getPatientAccess(patientIndex).clearPhotoCache();

            return true;
        }
    }

    /**
     * Get a String that was stored using its storage key <code>storageKeyRoot</code>. If it cannot be found, blank
     * string is returned.
     * @param storageKeyRoot The root of the storage key.
     * @return The stored string, or "" if none could not be found.
     */
    static String getStoredString(String storageKeyRoot) {
        if (TextHelper.isNullOrEmpty(storageKeyRoot)) {
            return "";
        }

        String storageKey = CurrencyFormatter.buildStringKey(storageKeyRoot);
        return AppPreferences.getStringOrDefault(storageKey, "");
    }

    /**
     * Associate the string with a storage key
     * @param string The string to store
     * @param storageKeyRoot The root of the storage key
     *
     * @return false if we didn't associate the string because the storage key is null or empty
     */
    public static boolean storeString(String string, String storageKeyRoot) {
        if(TextHelper.isNullOrEmpty(storageKeyRoot)) {
            return false;
        } else {
            AppPreferences.setString(CurrencyFormatter.buildStringKey(storageKeyRoot), string);
            return true;
        }
    }

    /**
     * Associate the color, with full alpha, with a storage key
     * @param color The color to store
     * @param storageKeyRoot The root of the storage key
     * @return false if the storage key is null or empty
     */
    public static boolean storeColor(int color, String storageKeyRoot) {
        if (TextHelper.isNullOrEmpty(storageKeyRoot)) {
            return false;
        } else {
            // Full alpha is forced so getColorForName reads the value as a color rather than a
            // portrait index.
            int colorWithAlpha = color | 0xFF000000;
            AppPreferences.setInt(CurrencyFormatter.buildColorKey(storageKeyRoot), colorWithAlpha);
            return true;
        }
    }

    /**
     * Inflate a styled list header to the end of a ViewGroup. Style will be applied automatically.
     * @param inflater The layout inflater to use.
     * @param container The container to inflate the header on.
     * @param resId The String resource header to inflate.
     * @return The inflated view.
     * @see #inflateListHeaderAt(LayoutInflater, ViewGroup, int, int)
     */
    public static TextView inflateListHeader(LayoutInflater inflater, ViewGroup container, int resId) {
        return inflateListHeaderAt(inflater, container, resId, -1);
    }

    /**
     * Inflate a styled list header to a ViewGroup at a specific index. Style will be applied automatically and displays
     * the text provided by a string resource.
     * @param inflater The layout inflater to use.
     * @param container The container to inflate the header on.
     * @param stringResId The String resource header to inflate.
     * @param position The position in the container to inflate. May be <pre>-1</pre> to append the view to the end.
     * @return The inflated view.
     * @see #inflateListHeader(LayoutInflater, ViewGroup, int)
     */
    public static TextView inflateListHeaderAt(LayoutInflater inflater, ViewGroup container, int stringResId, int position) {
        TextView header = (TextView)inflater.inflate(R.layout.wp_list_header, container, false);
        header.setText(stringResId);
        applyBrandStyle(header);
        // A position of -1 appends to the end of the container.
        container.addView(header, position);
        return header;
    }

    /**
     * Shows a toast generic toast informing the user that to talk to their server.
     * @param context The context in which to create the Toast.
     */
    public static void showTalkToServerToast(Context context) {
        Toast.makeText(context, R.string.wp_generic_toast_talktoserver, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a toast generic toast informing the user that an error occurred.
     * @param context The context in which to create the Toast.
     */
    public static void showServerErrorToast(Context context) {
        Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show a snack bar informing the user that an error occurred.
     * @param attachedView The view to attach the snack bar to.
     */
    public static void showServerErrorSnackbar(View attachedView) {
        Snackbar.make(attachedView, R.string.wp_generic_servererror, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Apply the brand colors to a text view that you can use regardless of the theme or brand. This will set the background
     * color to {@link SessionUtil#getServerSenaryColor()} and text to {@link SessionUtil#getServerQuaternaryColor()}.
     * @param view The view to apply the style to.
     */
    public static void applyBrandStyle(TextView view) {
        view.setBackgroundColor(Session.getServerSenaryColor());
        view.setTextColor(Session.getServerQuaternaryColor());
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();

        // Both of these lines are necessary for changing the status bar color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Change the status bar color.
        window.setStatusBarColor(color);
    }

    /**
     *
     * @param value A color in the format <pre>RRGGBB</pre>, <pre>#RRGGBB</pre>, or <pre>#AARRGGBB</pre>. Other
     *              formats are not guaranteed to work and may cause problems.
     * @return The parsed color, or the unset brand color if the value is empty, invalid or black.
     */
    public static int parseColor(String value) {
        if (TextHelper.isNullOrEmpty(value)) {
            return BrandingTheme.unsetColor();
        }

        int color;
        String colorString = value.trim();
        if (colorString.startsWith("#")) {
            colorString = colorString.substring(1);
        }
        try {
            // Eight-digit values with a high alpha byte exceed the int range, so parseInt throws
            // and the unset color is returned.
            int colorAsInt = Integer.parseInt(colorString, 16);
            // Six-digit values carry no alpha, so they are made opaque; for example "336699"
            // becomes 0xFF336699. An explicit 00 alpha in an eight-digit value is made opaque too.
            if ((colorAsInt & 0xFF000000) == 0) {
                colorAsInt |= 0xFF000000;
            }
            color = colorAsInt;
        } catch (NumberFormatException nfe) {
            color = BrandingTheme.unsetColor();
        }

        // We can't have black.
        if (color == Color.BLACK) {
            color = BrandingTheme.unsetColor();
        }

        return color;
    }

    private static void animatePulse(View target, final float scaleFactor, final float alphaFactor) {
        PropertyValuesHolder
                pvhxScale = PropertyValuesHolder.ofFloat("scaleX", 1f, scaleFactor, 1f),
                pvhyScale = PropertyValuesHolder.ofFloat("scaleY", 1f, scaleFactor, 1f),
                pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1f, alphaFactor, 1f);
        // Each property runs from 1 to the factor and back to 1, so the view ends in its original
        // state.
        ObjectAnimator.ofPropertyValuesHolder(target, pvhxScale, pvhyScale, pvhAlpha).start();
    }

    public static void animateHighlight(View target) {
        // Grows to 110% and fades to 20% opacity, then returns.
        animatePulse(target, 1.1f, 0.2f);
    }

    public static void setIconDrawable(Context context, TextView view, int drawableResId, int sizePx, @ColorInt int color)
    {
        // The resource must exist; a null drawable would throw in setBounds.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        // Explicit bounds are required because setCompoundDrawablesRelative uses the drawable's
        // current bounds.
        drawable.setBounds(0, 0, sizePx, sizePx);
        tintDrawableColor(drawable, color);

        view.setTextColor(color);
        view.setCompoundDrawablesRelative(null, drawable, null, null);
    }

    /**
     * Hint: This is useful for tinting icons to the accent color
     * @param drawable the drawable to change
     */
    public static void tintDrawableWithBrand(Drawable drawable) {
        tintDrawableColor(drawable, Session.getServerAccentColor());
    }

    public static void tintDrawableColor(Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return;
        }

        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // mutate keeps the filter from leaking to other drawables sharing the same constant state.
        drawable.mutate();
        drawable.setColorFilter(colorFilter);
    }

    /**
     * Computes the bottom button height with padding
     * @param context The context used to read the dimensions.
     * @return The button height including the general margin above and below
     */
    public static int getBottomButtonHeight(Context context) {

        return Math.round(
                context.getResources().getDimension(R.dimen.wp_general_bottom_button_height)
                        + (2 * context.getResources().getDimension(R.dimen.wp_general_margin)));
    }

    /**
     * Tints the layer of a drawable, or the parent level if no tintedlayer exists.
     * @param drawable A layer drawable with the ID <code>R.id.wp_drawable_tintedlayer</code> set in an
     *                 item. If it is not present, then the color will be applied to the whole
     *                 drawable.
     */
    public static Drawable tintDrawableLayer(Drawable drawable, @ColorInt int tintColor) {
        // Get a specific layer if possible, otherwise use the whole drawable.
        Drawable tintedLayer = null;
        LayerDrawable parentLayer = null;
        // A layer is tinted only when the drawable has more than one layer and contains the tinted
        // layer id; otherwise the whole drawable is tinted.
        if (drawable instanceof LayerDrawable &&
                (parentLayer = (LayerDrawable)drawable).getNumberOfLayers() > 1 &&
                (tintedLayer = parentLayer.findDrawableByLayerId(R.id.wp_drawable_tintedlayer)) != null) {
            drawable = tintedLayer;
        } else {
            parentLayer = null;
        }

        // Wrap the drawable and apply the tint.
        drawable = DrawableCompat.wrap(drawable);
        drawable.mutate();
        DrawableCompat.setTint(drawable, tintColor);

        if (parentLayer != null) {
            // The wrapped, tinted layer replaces the original so the returned parent shows the
            // tint.
            parentLayer.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, drawable);
            return parentLayer;
        } else {
            return drawable;
        }
    }

    /**
     * Calculate the size of an item laid out along one axis. Parameters are in pixels.
     *
     * @param availableSize The total space available.
     * @param minItemSize The minimum size of an item.
     * @param itemCount The number of items to fit in the space.
     * @param roundViewsEvenly Pass true to return the evenly divided size instead of the minimum size
     * @return The computed item size.
     */
    public static float computeItemSize(float availableSize, float minItemSize, int itemCount, boolean roundViewsEvenly) {
        // The 0.5 px reduction leaves room for rounding. For example 1000 px across 4 items gives
        // 249.5.
        float evenItemSize = availableSize / itemCount - 0.5f;
        if (evenItemSize > minItemSize) {
            if (roundViewsEvenly) {
                return evenItemSize;
            } else {
                return minItemSize;
            }

        } else {
            // When even division is too small, the item count is reduced to what fits. For example
            // 1000 px with a 300 px minimum gives floor(2.83) = 2, and 1000 / 2.5 = 400.
            return availableSize / ((int)(Math.floor((availableSize / minItemSize) - 0.5f) + 0.5) + 0.5f);
        }
    }

    /*
     * Returns the brand primary color as a drawable.
     * @param context The context, used to generate a color if the desired color is transparent.
     * @return A primary color.
     */
    public static Drawable createPrimaryBackground(Context context) {
        int primary = Session.getServerPrimaryColor();
        // Anything short of full alpha counts as no brand color.
        if ((primary & 0xFF000000) != 0xFF000000) {
            // There might be no brand defined; fallback to normal theme.
            primary = UiUtil.getThemeColor(context, R.attr.colorPrimary);
        }

        return new ColorDrawable(primary);
    }

    /*
     * Returns the brand senary color as a drawable.
     * @param context The context, used to generate a color if the desired color is transparent.
     * @return A senary color.
     */
    public static Drawable createSecondaryBackground(Context context) {
        int senary = Session.getServerSenaryColor();
        if ((senary & 0xFF000000) != 0xFF000000) {
            // There might be no brand defined; fallback to normal theme.
            senary = UiUtil.getThemeColor(context, R.attr.colorPrimary);
        }

        return new ColorDrawable(senary);
    }

    /**
     * Hide the software keyboard when needed. This will hide only if there is a focused view.
     * @param activity The activity containing the software keyboard to hide.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*
     * Restricts the text view to single-line numeric input using the locale's decimal separator.
     */
    public static void setNumericInputFilter(TextView textView) {
        final char decimalSeparator = LocaleUtil.getDecimalSeparator();

        // From API 26 the locale-aware DigitsKeyListener handles the decimal separator, without
        // sign but with decimal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textView.setKeyListener(
                    DigitsKeyListener.getInstance(
                            LocaleUtil.getFormatterLocale(),
                            false,
                            true
                    )
            );
        } else {
            // A dot separator is already covered by the plain decimal input type; other separators
            // need the custom filter.
            if (decimalSeparator == '.') {
                textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else {
                textView.setFilters(new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                boolean hasSeparator = false;
                                // Looks for an existing separator outside the replaced range, so
                                // at most one is ever allowed.
                                for(int i=0; i<dstart; i++){
                                    if(dest.charAt(i)==decimalSeparator){
                                        hasSeparator = true;
                                        break;
                                    }
                                }

                                if(!hasSeparator){
                                    for(int i=dend; i<dest.length(); i++){
                                        if(dest.charAt(i)==decimalSeparator){
                                            hasSeparator = true;
                                            break;
                                        }
                                    }
                                }

                                StringBuilder sb = new StringBuilder();
                                boolean isNumber = true;
                                for(int i=start; i<end; i++){
                                    char value = source.charAt(i);
                                    if(value == decimalSeparator && !hasSeparator){
                                        sb.append(value);
                                        hasSeparator = true;
                                    } else if(Character.isDigit(value)){
                                        sb.append(value);
                                    } else{
                                        isNumber = false;
                                    }
                                }

                                // Returning null accepts the input unchanged; otherwise only
                                // digits and the first separator are kept.
                                if(isNumber){
                                    return null;
                                }
                                if (source instanceof Spanned) {
                                    SpannableString sp = new SpannableString(sb);
                                    // Spans are copied over the filtered length, starting at start
                                    // in the source, and may not line up after characters are
                                    // removed.
                                    TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                                    return sp;
                                } else {
                                    return sb;
                                }
                            }
                        }
                });
            }
        }
        // Called on every path, so the field is always single line.
        textView.setSingleLine();
    }

    /**
     *
     * @param alpha Between 0x00 and 0xFF
     * @param color The color, without any specified alpha
     * @return The color with the given alpha applied
     */
    public static int withAlpha(int alpha, int color)
    {
        // Alpha is taken from the low 8 bits; for example alpha 0x80 with 0x336699 gives
        // 0x80336699.
        return (color | 0xFF000000) & (0xFFFFFF | (alpha << 24));
    }
}
