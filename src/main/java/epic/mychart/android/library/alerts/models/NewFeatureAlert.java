package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert model that advertises a new feature. The caller supplies the text, icon, intent and
 * feature key directly.
 */
public class NewFeatureAlert extends BaseAlert implements IWPNewFeatureAlert {
    private String text;
    private int iconResource;
    private Intent intent;
    private WPNewFeatureKey featureKey;

    @Override
    public IWPPatient getPatient() {
        return getPatientAccess();
    }

    /**
     * @param text             A <code>String</code> that represents the text to display in the alert.
     * @param newFeatureKey    New Feature key that identifies this feature
     * @param iconResource     The resource id of the icon to display in the Alert's view.
     * @param patientIndex     An <code>int</code> that corresponds to the alert's associated
     *                         patient.
     */
    public NewFeatureAlert(String text, int iconResource, Intent intent, int patientIndex, WPNewFeatureKey newFeatureKey) {
        // There is no backing alert, so count, type, patient index and priority are set by hand
        // below.
        super(null);

        count = 1; // This type of alert doesn't actually have a count; set the count to 1.
        alertType = AlertType.NEW_FEATURE;

        this.patientIndex = patientIndex;
        // With the lowest possible priority, this alert sorts after all others when alerts are
        // ordered by priority.
        priority = Integer.MIN_VALUE;

        this.text = text;
        this.iconResource = iconResource;
        this.intent = intent;
        this.featureKey = newFeatureKey;
    }

    /**
     * Returns a <code>String</code> that represents a formatted message for the alert.
     * @param context The calling <code>Context</code>, from which string resources can be
     *                obtained.
     * @return A <code>String</code> that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {
        return text;
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context) {
        // Returns the intent passed to the constructor, which may be null.
        return intent;
    }

    /**
     * Returns the Icon for this alert
     * @return Drawable Icon
     */
    @Override
    public int getIconResId() {
        return iconResource;
    }

    /**
     * Get the patient access for that alert
     *
     * @return The patient of the alert
     */
    @Override
    public PatientAccess getPatientAccess() {
        // The patient is always the one at index 0, regardless of the patientIndex passed in.
        return Session.getPatientAccess(0);
    }

    /**
     * Returns the New Feature Key that identifies this Feature Alert
     * @return Enum the Feature Key that identifies this Alert
     */
    @Override
    public WPNewFeatureKey getNewFeatureKey() {
        return featureKey;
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
    protected boolean isSpringboardHidden(){ return false; }

    /**
     * Returns a value that indicates whether the alert can be removed or dismissed.
     * @return True if the alert can be removed or dismissed; otherwise, false.
     */
    @Override
    public boolean isRemovable(){ return false; }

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
