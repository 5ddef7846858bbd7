/*
 * Builds the row view for one alert in the alert list. The constructor inflates the item layout,
 * looks up the color bar, icon, secondary icon and title views, and fills them from the alert. The
 * color and icons depend on the alert's patient index: an index of zero or more uses that
 * account's color, and when more than one patient access exists it shows the patient's avatar with
 * the alert image as a small circular badge; a negative index uses the server accent color and the
 * alert's own icon. The alert is always stored on the row as a tag, but the click listener is
 * attached only when isClickable allows it. Callers add getView() to their container themselves.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.customobjects.CircularAvatarDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * Creates and handles presentation information for individual {@link BaseAlert} views
 */
class AlertItemView {
    /**
     * Tag key that carries the BaseAlert on each row; AlertDialogFragment.onClick reads the alert
     * back with this same key, so both sides must use it.
     */
    static int alertTagKey = R.id.wp_key_tag_alert;
    private ImageView colorBar;
    private ImageView iconView;
    private ImageView secondaryIconView;
    private TextView titleView;
    private View rootView;

    AlertItemView(Context context, LayoutInflater inflater, ViewGroup container, BaseAlert baseAlert, View.OnClickListener onClickListener) {
        // attachToRoot is false, so the container only supplies layout params; the row is not
        // added here and the caller must add getView() itself.
        View view = inflater.inflate(R.layout.wp_spr_main_alert_item_fragment, container, false);
        bindViews(view);
        bindAlert(context, baseAlert);

        // Rows that are not clickable get no listener, so tapping them does nothing, yet they
        // still carry the tag below.
        if (isClickable(baseAlert)) {
            view.setOnClickListener(onClickListener);
        }
        view.setTag(alertTagKey, baseAlert);
    }

    public View getView() {
        return this.rootView;
    }

    /**
     * The four views must exist in the inflated layout; rootView is kept so getView returns this
     * inflated row.
     */
    private void bindViews(View v) {
        colorBar = v.findViewById(R.id.wp_fragment_main_alert_item_colorbar);
        iconView = v.findViewById(R.id.wp_fragment_main_alert_item_icon);
        secondaryIconView = v.findViewById(R.id.wp_fragment_main_alert_item_secondaryicon);
        titleView = v.findViewById(R.id.wp_fragment_main_alert_item_title);

        this.rootView = v;
    }

    private void bindAlert(Context context, BaseAlert baseAlert) {
        int colorBarColor;
        Drawable iconDrawable = null;
        Drawable secondaryIconDrawable = null;

        int patientIndex = baseAlert.getPatientIndex();
        if (patientIndex >= 0) {
            // The bar color is derived from the account id at that index, so every alert for the
            // same account shares one color.
            colorBarColor = ViewUtil.getColorForName(context, Session.getAccountIdForIndex(patientIndex));
            // With several patient accesses the main icon identifies the patient (avatar) and the
            // alert's own image moves to the secondary icon; with one patient only the alert icon
            // is shown and the secondary icon stays hidden.
            if (Session.getPatientAccessCount() > 1) {
                PatientAccess patientAccess = Session.getPatientAccess(patientIndex);
                iconDrawable = ViewUtil.createPatientAvatar(context, patientAccess);
                secondaryIconDrawable = loadAlertBitmapDrawable(context, baseAlert);
            } else {
                iconDrawable = loadIconDrawable(context, baseAlert);
            }
        } else { // patient index < 0 means it's a server level alert
            // Server-level alerts carry no patient, so the server accent color is used and there
            // is no secondary icon.
            colorBarColor = Session.getServerAccentColor();
            iconDrawable = loadIconDrawable(context, baseAlert);
        }

        setIcon(iconDrawable);
        setSecondaryIcon(secondaryIconDrawable);
        setColorBar(colorBarColor);
        titleView.setText(baseAlert.getDisplayString(context));

        // Handle RtL text alignment
        boolean isRtL = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        boolean isAtLeastLollipop = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // Right gravity is forced only for right-to-left layouts on versions below Lollipop; other
        // cases keep the layout's own alignment.
        if (isRtL && !isAtLeastLollipop) {
            titleView.setGravity(Gravity.RIGHT);
            titleView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Load bitmap from alert and make circular avatar drawable for it if bitmap load as expected
     * @param baseAlert {@link BaseAlert} for bitmap loading
     */
    private Drawable loadAlertBitmapDrawable(Context context, BaseAlert baseAlert) {
        // The alert's bitmap wins; the icon resource is decoded only when there is no bitmap, and
        // a resource id of 0 means there is none.
        Bitmap imageBitmap = baseAlert.getBitmap();
        if (imageBitmap == null) {
            int iconResId = baseAlert.getIconResId();
            if (iconResId != 0) {
                imageBitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
            }
        }

        CircularAvatarDrawable circularDrawable = null;
        if (imageBitmap != null) {
            int backgroundColor = Session.getServerAccentColor();
            int cutoutColor = UiUtil.getColorFromAttr(context, android.R.attr.windowBackground);
            // The circle is filled with the server accent color and its cutout matches the window
            // background, so the badge blends in over the avatar.
            circularDrawable = new CircularAvatarDrawable(context, backgroundColor, cutoutColor);
            circularDrawable.setThumbnail(imageBitmap);
        }

        // Null when neither a bitmap nor an icon resource exists; setSecondaryIcon then hides the
        // view.
        return circularDrawable;
    }

    /**
     * Load bitmap or icon resource from the alert
     * @param baseAlert {@link BaseAlert} for bitmap loading
     */
    private Drawable loadIconDrawable(Context context, BaseAlert baseAlert) {
        Drawable iconDrawable = null;
        // Unlike loadAlertBitmapDrawable, the image is used as is, with no circular crop.
        Bitmap iconBitmap = baseAlert.getBitmap();
        if (iconBitmap != null) {
            // load the bitmap directly
            iconDrawable = new BitmapDrawable(context.getResources(), iconBitmap);
        } else {
            int iconResId = baseAlert.getIconResId();
            if (iconResId != 0) {
                iconDrawable = UiCompat.getDrawableCompat(context, iconResId);
            }
        }

        return iconDrawable;
    }

    /**
     * Sets the main icon displayed for the alert
     * @param iconDrawable the main alert icon. If null, the icon will be hidden
     */
    private void setIcon(Drawable iconDrawable) {
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
            iconView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
            // rows with and without icons.
            iconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the icon displayed over the main icon
     * @param iconDrawable the secondary icon.If null, the icon will be hidden
     */
    private void setSecondaryIcon(Drawable iconDrawable) {
        if (iconDrawable != null) {
            secondaryIconView.setImageDrawable(iconDrawable);
            secondaryIconView.setVisibility(View.VISIBLE);
        } else {
            secondaryIconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the color bar displayed in a vertical bar on the side of the alert
     * @param colorInt the color to display. If 0, the colorbar will be hidden
     */
    private void setColorBar(int colorInt) {
        // A color of 0 is treated as no color and hides the bar.
        if (colorInt != 0) {
            ColorDrawable colorBarDrawable = new ColorDrawable(colorInt);
            colorBar.setImageDrawable(colorBarDrawable);
        } else {
            colorBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * WEB_ONLY rows depend on a server feature flag; PROXY_ACCESS_EXPIRATION rows are never
     * clickable; TELEMEDICINE rows are clickable unless the visit is cross-organization and
     * telehealth is disabled; every other type is clickable. The TELEMEDICINE branch casts, so
     * alerts of that type must be TelemedicineAlert instances.
     */
    private boolean isClickable(BaseAlert baseAlert) {
        AlertType type = baseAlert.getType();
        switch (type) {
            case WEB_ONLY:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.WEB_ONLY_ALERT_JUMP);
            case PROXY_ACCESS_EXPIRATION:
                return false;
            case TELEMEDICINE:
                TelemedicineAlert telemedicineAlert = (TelemedicineAlert) baseAlert;
                return !telemedicineAlert.isCrossOrg() || TelemedicineUtil.isTelehealthEnabled();
            default:
                return true;
        }
    }
}
