package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewEstimatesAlert;
import epic.mychart.android.library.api.billing.WPAPIBilling;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Alert model for new billing estimates.
 */
public class NewEstimatesAlert extends BaseAlert implements IWPNewEstimatesAlert {
    /**
     * @param alert {@link DummyAlert} used to populate fields for the {@link NewEstimatesAlert} object.
     */
    public NewEstimatesAlert(DummyAlert alert) {
        super(alert);
    }

    /**
     * Returns a {@link String} that represents a formatted message for the alert.
     *
     * @param context The calling <code>Context</code>, from which string resources can be obtained.
     * @return A {@link String} that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {
        int count = getCount();

        // Proxy patients get the variant that includes the patient's nickname before the count.
        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_estimates_pt, count, getPatientAccess().getNickname(), count);
        }
        else {

            return context.getResources().getQuantityString(R.plurals.wp_alerts_estimates, count, count);
        }
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     *
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.PATIENT_ESTIMATES.getBitmap();
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     *
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context){
        // The destination is the billing estimates screen and does not depend on the patient
        // index.
        return WPAPIBilling.makeBillingEstimatesIntent(context);
    }

    /**
     * Returns the resource ID of the default icon for the alert.
     *
     * @return The drawable resource ID of the alert's icon.
     */
    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_estimates;
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     *
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    /**
     * Returns a value that indicates whether the alert can be removed or dismissed.
     *
     * @return True if the alert can be removed or dismissed; otherwise, false.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    /**
     * Determines whether or not this alert's view row should be clickable or not.
     *
     * @return True if the view row should be clickable.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
