package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Calls that differ between Android versions, and the character sets of the web service
 * responses.
 */
public final class UiCompat
{
    /**
     * UTF_16 reads a leading byte order mark to pick the byte order and takes big-endian when
     * there is none.
     */
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    public static final Charset UTF16_CHARSET = StandardCharsets.UTF_16;

    private UiCompat()
    {
    }

    public static int getColorFromContext(Context context, int colorResId)
    {
        return ContextCompat.getColor(context, colorResId);
    }

    public static int getColorCompat(Resources resources, int colorResId)
    {
        // With no theme, theme attributes inside a color state list are not resolved.
        return ResourcesCompat.getColor(resources, colorResId, null);
    }

    public static Drawable getDrawableCompat(Context context, int drawableResId)
    {
        return ContextCompat.getDrawable(context, drawableResId);
    }

    /**
     * @return A view id that no other view uses.
     */
    public static int generateViewId(Context context)
    {
        // The context is not used here.
        return View.generateViewId();
    }

    /**
     * Formats the phone number in place in the style of the user's country, such as
     * (608) 555-1234 in the United States.
     *
     * @return The same text, formatted.
     */
    public static Editable formatPhoneNumber(Editable phoneNumber)
    {
        // The default locale picks the format, so the same digits can come out differently on
        // devices set to other countries.
        PhoneNumberUtils.formatNumber(phoneNumber, PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()));
        return phoneNumber;
    }

    public static void setTextAppearanceCompat(Context context, TextView textView, int styleResId)
    {
        // The context is not used; the style is applied through the text view alone.
        TextViewCompat.setTextAppearance(textView, styleResId);
    }

    public static int getTimePickerHour(TimePicker timePicker)
    {
        return timePicker.getHour();
    }

    public static int getTimePickerMinute(TimePicker timePicker)
    {
        return timePicker.getMinute();
    }

    public static void setTimePickerTime(TimePicker timePicker, int hour, int minute)
    {
        // The hour is 0 to 23 whether the picker shows a 12-hour or a 24-hour clock.
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }
}
