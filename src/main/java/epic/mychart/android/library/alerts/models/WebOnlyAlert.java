package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.general.AuthenticateResponse.MyChartFeatureFlags;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert model for alerts that can only be acted on in the web app. It is built from explicit
 * values rather than from a DummyAlert.
 */
public class WebOnlyAlert extends BaseAlert implements IWPAlert {
    private String alertText;
    private int jumpCount;

    /**
     * @param alertText        A {@link String} that represents the text to display in the alert.
     * @param jumpCount        An <code>int</code> that indicates the number of jumps that this alert has.
     * @param patientIndex     An <code>int</code> that corresponds to the alert's associated
     *                         patient.
     */
    public WebOnlyAlert(String alertText, int jumpCount, int patientIndex) {
        // No backing alert exists, so the fields the base class would normally populate are
        // assigned directly below.
        super(null);

        this.patientIndex = patientIndex;
        count = 1; // This type of alert doesn't actually have a count; set the count to 1.
        alertType = AlertType.WEB_ONLY;
        // With the lowest possible priority, this alert sorts after all others when alerts are
        // ordered by priority.
        priority = Integer.MIN_VALUE;

        this.alertText = alertText;
        this.jumpCount = jumpCount;
    }

    /**
     * Returns a {@link String} that represents the text to display in the alert.
     * @return A {@link String} that represents the text to display in the alert.
     */
    public String getAlertText() { return alertText; }

    /**
     * Returns the number of jumps that this alert has.
     * @return The number of jumps that this alert has.
     */
    public int getJumpCount() { return jumpCount; }

    /**
     * Returns a <code>String</code> that represents a formatted message for the alert.
     * @param context The calling <code>Context</code>, from which string resources can be
     *                obtained.
     * @return A <code>String</code> that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {

        // Determine whether the jump variant of the message is shown
        boolean isJumpEnabled = Session.hasFeature2018(MyChartFeatureFlags.WEB_ONLY_ALERT_JUMP);

        // Only single patient without proxy patient
        if (Session.getPatientAccessCount() <= 1
                && !Session.isUserProxy()) {
            // With one or no patient and a non-proxy user there is no need to say whose alert it
            // is, so the plain string is used without the alert text.
            return context.getResources().getString(
                    isJumpEnabled ? R.string.wp_alert_webonly_jump : R.string.wp_alert_webonly);
        }
        // Otherwise use the plural form that includes the alert text
        else {

            // In the multi-patient form the plural is chosen by the jump count, not by getCount(),
            // which is always 1 here.
            int count = getJumpCount();
            String alertText = getAlertText();

            return context.getResources().getQuantityString(
                    isJumpEnabled ? R.plurals.wp_alert_webonly_pt_jump : R.plurals.wp_alert_webonly_pt,
                    count,
                    alertText);
        }
    }

    /**
     * Returns the default icon for the alert.
     *
     * @return The icon for the alert
     */
    @Override
    public int getIconResId() {
        return R.drawable.wp_alert_jump;
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context) {
        // No in-app destination exists for this alert type.
        return null;
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return null;
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    /**
     * Returns a value that indicates whether the alert can be removed or dismissed.
     * @return True if the alert can be removed or dismissed; otherwise, false.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    /**
     * Determines whether or not this alert's view row should be clickable or not.
     *
     * @return
     *      True if the view row should be clickable.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
