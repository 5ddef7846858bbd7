/*
 * Describes one launchable feature, parsed by Gson from JSON and passed between components as a
 * Parcelable. Its activity type drives the fallback display name, the icons, and which encounter
 * alerts count toward its badge. isAvailable decides whether a custom feature has a usable launch
 * target. Enum fields are parceled as ordinals, with -1 for null.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model class for a feature that can be launched.
 */

@SuppressWarnings("unused")
public class Feature implements Parcelable, ICacheableImageDataSource, IImageDataSource {

    /**
     * Through the annotations, Gson maps the JSON strings "2" and "3" to these constants rather
     * than matching by constant name.
     */
    public enum FeatureType {

        @SerializedName("2")
        EPIC_RELEASED,

        @SerializedName("3")
        CUSTOM
    }
    @SerializedName("Name")
    private String name;

    @SerializedName("Type")
    private FeatureType type;

    @SerializedName("Activity")
    private NowActivityType activity;

    @SerializedName("ImageURL")
    private String imageUrl;

    @SerializedName("LaunchURI")
    private String launchUri;

    /**
     * Because it is transient, Gson neither reads nor writes it, and writeToParcel leaves it out.
     * When it is set, both drawable getters return it before looking up resources.
     */
    transient private BitmapDrawable cachedDrawable;

    // Empty constructor needed for GSON
    Feature() {

    }

    /**
     * Must read in exactly the order writeToParcel writes: name, type ordinal, activity ordinal,
     * image URL, launch URI.
     */
    private Feature(Parcel in) {
        name = in.readString();

        int typeOrdinal = in.readInt();
        type = typeOrdinal == -1 ? null : FeatureType.values()[typeOrdinal];

        int activityOrdinal = in.readInt();
        activity = activityOrdinal != -1 ? NowActivityType.values()[activityOrdinal] : null;

        imageUrl = in.readString();
        launchUri = in.readString();
    }

    public NowActivityType getActivity() {
        return activity;
    }

    public String getDisplayName(Context context, PatientContext patientContext) {
        // An empty or null name falls back to the activity's default name. With a null context the
        // raw name is returned, even if it is empty.
        if(context != null && StringUtils.isNullOrEmpty(name)) {
            return activity.getDefaultName(context, patientContext);
        }
        return name;
    }

    /*
    This returns the classic icon from the app's resources.
     */
    public Drawable getClassicDrawable(Context context) {
        if (cachedDrawable != null) {
            return cachedDrawable;
        }

        if (context != null) {
            return context.getDrawable(getClassicIcon());
        }

        return null;
    }

    public Drawable getDrawable(Context context) {
        if (cachedDrawable != null) {
            return cachedDrawable;
        }

        if (context != null) {
            return context.getDrawable(getIcon());
        }

        return null;
    }

    /**
     * A feature without an activity type shows the missing-icon drawable instead of failing.
     */
    public int getIcon() {
        if (activity != null) {
            return activity.getIcon();
        }
        return R.drawable.wp_now_icon_missing;
    }

    private int getClassicIcon() {
        if (activity != null) {
            return activity.getClassicIcon();
        }
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Counts the encounter's alerts whose types are among this activity's encounter-specific alert
     * types. Returns 0 when the activity, the context or the encounter is missing.
     */
    public int getBadgeCount(EncounterContext encounterContext) {
        if (activity == null || encounterContext == null || encounterContext.getEncounter() == null) {
            return 0;
        }

        List<IPEEncounterAlert> encounterAlerts = encounterContext.getEncounter().getEncounterAlerts(encounterContext.getPatient());
        return IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(encounterAlerts, activity.getEncounterSpecificAlertTypes());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(activity != null ? activity.ordinal() : -1);
        dest.writeString(imageUrl);
        dest.writeString(launchUri);
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            return new Feature(in);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    @Override
    public String getImageURL() {
        return imageUrl;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    /**
     * Only a CUSTOM feature with the Custom activity is checked. Every other combination,
     * including a null type or activity, counts as available.
     */
    public boolean isAvailable() {
        if (this.type == FeatureType.CUSTOM && this.activity == NowActivityType.Custom) {
            return isCustomUriValid();
        }
        return true;
    }

    /**
     * Needs a non-empty launch URI carrying a non-empty webid or androidid query parameter. A URI
     * whose query is webid=7 passes, while one with only webid= or with no query fails.
     */
    private boolean isCustomUriValid() {
        if (!StringUtils.isNullOrEmpty(this.launchUri)) {
            Uri uri = Uri.parse(this.launchUri);
            // A custom launch URI needs a web or Android target
            return !StringUtils.isNullOrEmpty(uri.getQueryParameter("webid"))
                    || !StringUtils.isNullOrEmpty(uri.getQueryParameter("androidid"));
        }
        return false;
    }
}
