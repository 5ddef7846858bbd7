package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewLettersAlert;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert model for new letters.
 */
public class NewLettersAlert extends BaseAlert implements IWPNewLettersAlert {
    /**
     * @param alert {@link DummyAlert} used to populate fields for the {@link NewLettersAlert} object.
     */
    public NewLettersAlert(DummyAlert alert) {
        super(alert);
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.LETTERS.getBitmap();
    }

    /**
     * Returns the default icon for the alert.
     *
     * @return The icon for the alert
     */
    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_letters;
    }

    /**
     * Returns a {@link String} that represents a formatted message for the alert.
     * @param context The calling <code>Context</code>, from which string resources can be
     *                obtained.
     * @return A {@link String} that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {
        // The self form is used only when the user is self and the alert is for patient index 0.
        // Every other case names the patient by nickname.
        if (getPatientIndex() == 0 && Session.getUser().isPatient()) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newletter, getCount(), getCount());
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newletter_pt, getCount(), getPatientAccess().getNickname(), getCount());
        }
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context) {
        return WebLettersActivity.createIntent(context, this);
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        // Hidden whenever the server does not support letters.
        return !SpringboardFeature.LETTERS.isServerSupported();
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
