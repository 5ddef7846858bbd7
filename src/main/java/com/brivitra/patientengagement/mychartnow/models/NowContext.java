package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The kinds of stay a bedside (now) encounter can be, each with the wording, colors, icons and
 * animations its screens use. None stands for the patient as a whole, outside any stay.
 */
public enum NowContext {
    /**
     * Constructor arguments in order: the server key, five string resources, the header color
     * resource and the icon.
     */
    None(null,
            R.string.wp_now_context_none_short_description,
            R.string.wp_now_context_none_activity_header,
            R.string.wp_now_context_none_generic_error,
            R.string.wp_now_context_none_welcome_header,
            R.string.wp_now_context_none_tab_name,
            R.color.wp_now_context_none_header_background,
            R.drawable.wp_now_context_none_icon),

    /**
     * Gson reads "1" as Inpatient through this annotation, while getValueFromString matches the
     * key argument. Both must hold the same value.
     */
    @SerializedName("1")
    Inpatient("1",
            R.string.wp_now_context_inpatient_short_description,
            R.string.wp_now_context_inpatient_activity_header,
            R.string.wp_now_context_inpatient_generic_error,
            R.string.wp_now_context_inpatient_welcome_header,
            R.string.wp_now_context_inpatient_tab_name,
            R.color.wp_now_context_inpatient_header_background,
            R.drawable.wp_now_context_inpatient_icon),

    /**
     * As with Inpatient, the annotation and the key must agree.
     */
    @SerializedName("2")
    Emergency("2",
            R.string.wp_now_context_emergency_short_description,
            R.string.wp_now_context_emergency_activity_header,
            R.string.wp_now_context_emergency_generic_error,
            R.string.wp_now_context_emergency_welcome_header,
            R.string.wp_now_context_emergency_tab_name,
            R.color.wp_now_context_emergency_header_background,
            R.drawable.wp_now_context_emergency_icon);

    /**
     * The value the server sends for this context; None has no value of its own.
     */
    private final String key;
    /**
     * Resource IDs, resolved against a Context only when read.
     */
    private final int shortDescriptionRes;
    private final int activityHeaderRes;
    private final int genericErrorRes;
    private final int welcomeHeaderRes;
    private final int tabNameRes;
    private final int headerBackgroundColorRes;
    private final int iconRes;

    NowContext(String key, int shortDescriptionRes, int activityHeaderRes, int genericErrorRes, int welcomeHeaderRes,
               int tabNameRes, int headerBackgroundColorRes, int iconRes) {
        this.key = key;
        this.shortDescriptionRes = shortDescriptionRes;
        this.activityHeaderRes = activityHeaderRes;
        this.genericErrorRes = genericErrorRes;
        this.welcomeHeaderRes = welcomeHeaderRes;
        this.tabNameRes = tabNameRes;
        this.headerBackgroundColorRes = headerBackgroundColorRes;
        this.iconRes = iconRes;
    }

    /**
     * Matches a server value to its context, ignoring case and surrounding spaces. Null, empty or
     * unknown values give null; None is never returned, since it has no server value.
     */
    @Nullable
    public static NowContext getValueFromString(@Nullable String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        // Trimmed so that " 2 " still gives Emergency.
        String trimmed = value.trim();
        for (NowContext nowContext : values()) {
            // The null check skips None, so it never matches.
            if (nowContext.key != null && nowContext.key.equalsIgnoreCase(trimmed)) {
                return nowContext;
            }
        }
        return null;
    }

    /**
     * The server value for the context, or null for a null context and for None.
     */
    @Nullable
    public static String getStringFromValue(@Nullable NowContext nowContext) {
        return nowContext == null ? null : nowContext.key;
    }

    /**
     * A stable name for this context, used in keys of stored settings.
     */
    public String uniqueIdentifier() {
        // The constant's name, so renaming a constant changes the keys of settings already stored.
        return name();
    }

    //region Wording

    public CharSequence getShortDescription(Context context, @Nullable PatientContext patientContext) {
        return context.getString(shortDescriptionRes);
    }

    /**
     * The title over the list of activities. For someone viewing another patient's record the
     * patient's nickname leads the title.
     */
    public CharSequence getActivityHeader(Context context, @Nullable PatientContext patientContext) {
        String header = context.getString(activityHeaderRes);
        // The nickname leads only when the patient is switched and has a non-empty nickname. In
        // every other case the plain header is returned.
        if (patientContext != null && patientContext.isPatientSwitched() && patientContext.getPatient() != null
                && !StringUtils.isNullOrEmpty(patientContext.getPatient().getNickname())) {
            return context.getString(R.string.wp_now_context_activity_header_proxy, patientContext.getPatient().getNickname(), header);
        }
        return header;
    }

    public CharSequence getOtherActivityListTitle(Context context) {
        return context.getString(shortDescriptionRes);
    }

    /**
     * @return The string resource of the message shown when this context's information can't be
     * loaded.
     */
    public int getGenericErrorMessage() {
        return genericErrorRes;
    }

    /**
     * Greets the patient by nickname, or without a name when there is none.
     */
    public CharSequence getWelcomeGreeting(Context context, @Nullable PatientContext patientContext, NowEncounter encounter) {
        // A null patient context, a null patient or an empty nickname all give the greeting
        // without a name.
        String nickname = patientContext != null && patientContext.getPatient() != null ? patientContext.getPatient().getNickname() : null;
        if (StringUtils.isNullOrEmpty(nickname)) {
            return context.getString(R.string.wp_now_context_welcome_greeting_no_name);
        }
        return context.getString(R.string.wp_now_context_welcome_greeting, nickname);
    }

    /**
     * Names the place of the stay when the encounter has one.
     */
    public CharSequence getWelcomeHeader(Context context, @Nullable PatientContext patientContext, NowEncounter encounter) {
        // A null encounter or an empty location name gives the plain header.
        String location = encounter != null ? encounter.getLocationName() : null;
        if (StringUtils.isNullOrEmpty(location)) {
            return context.getString(welcomeHeaderRes);
        }
        // The format receives the header first, then the location.
        return context.getString(R.string.wp_now_context_welcome_header_location, context.getString(welcomeHeaderRes), location);
    }

    /**
     * The label over the start date; the accessible form is read by screen readers.
     */
    public CharSequence getStartDateLabel(Context context, boolean accessible) {
        return context.getString(accessible ? R.string.wp_now_context_start_date_label_accessible : R.string.wp_now_context_start_date_label);
    }

    /**
     * The label over the end date; the accessible form is read by screen readers.
     */
    public CharSequence getEndDateLabel(Context context, boolean accessible) {
        return context.getString(accessible ? R.string.wp_now_context_end_date_label_accessible : R.string.wp_now_context_end_date_label);
    }

    public CharSequence getStartDateString(Context context, Date startInstant) {
        return formatDate(context, startInstant);
    }

    public CharSequence getEndDateString(Context context, Date endInstant) {
        return formatDate(context, endInstant);
    }

    private static CharSequence formatDate(Context context, Date date) {
        // Date and time follow the device's locale and 12 or 24 hour setting, joined by one space.
        return DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * @return The string resource naming the switcher tab that shows this context.
     */
    public int getTabName(@Nullable NowActivityType featureType) {
        // The same name whatever the activity type.
        return tabNameRes;
    }

    //endregion

    //region Colors and images

    public int getHeaderBackgroundColor(Context context) {
        // Resolved on each call, so it follows the given context's configuration.
        return ContextCompat.getColor(context, headerBackgroundColorRes);
    }

    public int getItemFeedHeaderTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.wp_now_context_header_text);
    }

    /**
     * A gradient from the header color to a lighter tint of it, laid behind the header images.
     */
    public Drawable getItemFeedHeaderBackgroundImage(Context context) {
        int color = getHeaderBackgroundColor(context);
        // Each channel is moved halfway to 255, giving an opaque tint halfway to white. For
        // example, a color of (200, 0, 0) becomes (227, 127, 127).
        int lighter = Color.rgb((Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
        // Top to bottom: the header color at the top, the lighter tint at the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, lighter});
    }

    public int getIcon() {
        return iconRes;
    }

    /**
     * The same icon as getIcon.
     */
    public int getHeaderIcon() {
        return iconRes;
    }

    /**
     * @return The icon shown on the switcher tab of this context, whichever activity the switcher
     * belongs to.
     */
    public int getTabIcon(@Nullable NowActivityType featureType) {
        return iconRes;
    }

    /**
     * This and the date, location, header, footer and animation resources below are the same for
     * every context.
     */
    public int getStartDateIcon() {
        return R.drawable.wp_now_context_start_date;
    }

    public int getEndDateIcon() {
        return R.drawable.wp_now_context_end_date;
    }

    public int getItemFeedLocationIcon() {
        return R.drawable.wp_now_context_location;
    }

    public int getItemFeedStartBackgroundImage() {
        return R.drawable.wp_now_context_header_start;
    }

    public int getItemFeedEndBackgroundImage() {
        return R.drawable.wp_now_context_header_end;
    }

    public int getFooterImageLeft() {
        return R.drawable.wp_now_context_footer_left;
    }

    public int getFooterImageRight() {
        return R.drawable.wp_now_context_footer_right;
    }

    /**
     * @return The raw GIF resource played behind the header.
     */
    public int getHeaderBackgroundAnimation() {
        return R.raw.wp_now_context_header_animation;
    }

    /**
     * @return The raw GIF resource played when the welcome message appears.
     */
    public int getWelcomeHeaderAnimation() {
        return R.raw.wp_now_context_welcome_animation;
    }

    //endregion
}
