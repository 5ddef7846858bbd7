package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewCommunityConnectionAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Alert model for connecting community accounts. It is not tied to a single patient.
 */
public class NewCommunityConnectionAlert extends BaseAlert implements IWPNewCommunityConnectionAlert {
    @Override
    public IWPPatient getPatient() {
        return getPatientAccess();
    }

    /**
     * @param alert {@link DummyAlert} used to populate fields for the {@link NewCommunityConnectionAlert} object.
     */
    public NewCommunityConnectionAlert(Context context, DummyAlert alert) {
        super(alert);
        // Set to -1 after the base constructor, overriding whatever index the backing alert
        // supplied.
        patientIndex = -1;
    }

    /**
     * Returns a {@link String} that represents a formatted message for the alert.
     *
     * @param context The calling <code>Context</code>, from which string resources can be obtained.
     * @return A {@link String} that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {
        // Falls back to the app name when the session has no brand name or it is empty.
        String brandName = !TextHelper.isNullOrEmpty(Session.getBrandName()) ? Session.getBrandName() : context.getString(R.string.app_name);
        return context.getString(R.string.wp_alert_happy_together_onboarding, brandName);
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     *
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return null;
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     *
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context) {
        return WebCommunityManageMyAccountsActivity.createIntentWithCloseToast(context, true);
    }

    /**
     * Returns the default icon for the alert.
     *
     * @return Default icon image
     */
    @Override
    public int getIconResId() {
        return R.drawable.wp_colored_external_data_icon;
    }

    /**
     * Get the patient access for that alert
     *
     * @return The patient of the alert
     */
    @Override
    public PatientAccess getPatientAccess() {
        // The patient is always the one at index 0, whatever patientIndex holds.
        return Session.getPatientAccess(0);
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
